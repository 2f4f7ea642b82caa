package com.sollavo.core.models;

/**
 * Base of the items the lists show; every item has an id.
 */
public abstract class Model {

    protected String id;

    public String getId() {
        return id;
    }
}
