/*
 * Reads one home-feed tile from JSON: its kind, texts, image with thumbnail size and the link it
 * opens. Every key is optional; strings default to empty and sizes to 0.
 */
package com.sollavo.core.models;

import android.content.Context;

import org.json.JSONObject;

/**
 * One tile of the home feed. A type the app does not know is shown as an article.
 */
public class TileModel {

    public enum Type {
        ARTICLE,
        WEB,
        TWITTER,
        STREAM,
        LISTEN_AGAIN,
        FACEBOOK,
        VIDEO,
        PODCAST,
        PRIVATE_COLLECTION,
        PAGE_LINK,
        INSTAGRAM
    }

    private Type type;
    private String title;
    private String tileTitle;
    private String tileSubtitle;
    private String imageUrl;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private String sourceUrl;

    public TileModel(JSONObject json) {
        try {
            // A missing "type" reaches valueOf as an empty string, which throws
            // IllegalArgumentException like any name not in Type; the catch turns both into
            // ARTICLE, so the type is never null.
            type = Type.valueOf(json.optString("type"));
        } catch (IllegalArgumentException e) {
            type = Type.ARTICLE;
        }
        title = json.optString("title");
        tileTitle = json.optString("tileTitle");
        tileSubtitle = json.optString("tileSubtitle");
        imageUrl = json.optString("imageUrl");
        // optInt gives 0 for a missing or non-numeric size, so a tile without sizes reports 0 by
        // 0.
        thumbnailWidth = json.optInt("thumbnailWidth");
        thumbnailHeight = json.optInt("thumbnailHeight");
        sourceUrl = json.optString("sourceUrl");
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getTileTitle(Context context) {
        return tileTitle;
    }

    public String getTileSubtitle() {
        return tileSubtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int get_thumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }
}
