package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's features: how the home feed is laid out and which pages the app has.
 */
public class PageFeatureModel {

    private int numOfColumns;
    private boolean useTileMargin;
    private List<PageModel> pages = new ArrayList<>();

    public PageFeatureModel(JSONObject json) {
        numOfColumns = json.optInt("numOfColumns", 1);
        useTileMargin = json.optBoolean("useTileMargin");
        JSONArray pagesJson = json.optJSONArray("pages");
        for (int i = 0; pagesJson != null && i < pagesJson.length(); i++) {
            pages.add(new PageModel(pagesJson.optJSONObject(i)));
        }
    }

    public int getNumOfColumns() {
        return numOfColumns;
    }

    public boolean getUseTileMargin() {
        return useTileMargin;
    }

    /**
     * The first page of the given type, or null when the app has none.
     */
    public PageModel getPageModel(PageModel.Type type) {
        for (PageModel page : pages) {
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }
}
