/*
 * Parses the "feed" object of the data file into the hero settings and the list of tiles; each key
 * is optional, and nested show, song and tile objects go to their own model constructors.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home feed: what the hero row shows and the tiles under it.
 */
public class FeedModel {

    public enum HeroType {
        SONG,
        SHOW,
        IMAGE
    }

    private HeroType heroType;
    private String heroImage;
    private float heroRatio;
    private ShowModel currentShow;
    private SongModel playingSong;
    private List<TileModel> tiles = new ArrayList<>();

    public FeedModel(JSONObject json) {
        String type = json.optString("heroType");
        // A missing or empty "heroType" gives null; a non-empty name that is not SONG, SHOW or
        // IMAGE makes valueOf throw IllegalArgumentException out of the constructor.
        heroType = type.isEmpty() ? null : HeroType.valueOf(type);
        heroImage = json.optString("heroImage");
        heroRatio = (float) json.optDouble("heroRatio", 0);
        JSONObject show = json.optJSONObject("currentShow");
        currentShow = show == null ? null : new ShowModel(show);
        JSONObject song = json.optJSONObject("playingSong");
        playingSong = song == null ? null : new SongModel(song);
        JSONArray tilesJson = json.optJSONArray("tiles");
        // A missing "tiles" array leaves the list empty, because the null check sits in the loop
        // condition and the loop never runs.
        for (int i = 0; tilesJson != null && i < tilesJson.length(); i++) {
            tiles.add(new TileModel(tilesJson.optJSONObject(i)));
        }
    }

    public HeroType getHeroType() {
        return heroType;
    }

    public String getHeroImage() {
        return heroImage;
    }

    public float getHeroRatio() {
        return heroRatio;
    }

    public ShowModel getCurrentShow() {
        return currentShow;
    }

    public SongModel getPlayingSong() {
        return playingSong;
    }

    public List<TileModel> getTiles() {
        return tiles;
    }
}
