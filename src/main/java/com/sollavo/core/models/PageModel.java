/*
 * One app page read from JSON; "type" must spell RECORD exactly, since any other or missing value
 * makes valueOf throw IllegalArgumentException, while "title" defaults to empty.
 */
package com.sollavo.core.models;

import android.content.Context;

import org.json.JSONObject;

public class PageModel {

    public enum Type {
        RECORD
    }

    private Type type;
    private String title;

    public PageModel(JSONObject json) {
        type = Type.valueOf(json.optString("type"));
        title = json.optString("title");
    }

    public Type getType() {
        return type;
    }

    public String getTitle(Context context) {
        return title;
    }
}
