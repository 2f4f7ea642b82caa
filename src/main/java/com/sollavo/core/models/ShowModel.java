/*
 * Parses a show's name, image and link from JSON, with missing keys as empty strings, and compares
 * shows by value.
 */
package com.sollavo.core.models;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A show on air. Two models of the same show are equal.
 */
public class ShowModel {

    private String name;
    private String imageUrl;
    private String url;

    public ShowModel(JSONObject json) {
        name = json.optString("name");
        imageUrl = json.optString("imageUrl");
        url = json.optString("url");
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShowModel)) {
            return false;
        }
        ShowModel other = (ShowModel) o;
        // TextUtils.equals compares the strings by value and treats two nulls as equal.
        return TextUtils.equals(name, other.name) && TextUtils.equals(imageUrl, other.imageUrl) && TextUtils.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        // Equal models join to the same string and so share a hash; the "|" separator keeps, for
        // example, name "ab" with image "c" apart from name "a" with image "bc".
        return (name + "|" + imageUrl + "|" + url).hashCode();
    }
}
