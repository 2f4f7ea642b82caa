/*
 * Parses the playing song's artist, title and image from JSON, with missing keys as empty strings,
 * and compares songs by value.
 */
package com.sollavo.core.models;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The song playing now. Two models of the same song are equal.
 */
public class SongModel {

    private String artist;
    private String title;
    private String imageUrl;

    public SongModel(JSONObject json) {
        artist = json.optString("artist");
        title = json.optString("title");
        imageUrl = json.optString("imageUrl");
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SongModel)) {
            return false;
        }
        SongModel other = (SongModel) o;
        // All three fields must match by value; TextUtils.equals also counts two nulls as equal.
        return TextUtils.equals(artist, other.artist) && TextUtils.equals(title, other.title)
                && TextUtils.equals(imageUrl, other.imageUrl);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal songs always hash alike; the "|"
        // keeps artist "ab" with title "c" apart from artist "a" with title "bc".
        return (artist + "|" + title + "|" + imageUrl).hashCode();
    }
}
