/*
 * Builds one station of the station row from JSON; optString turns a missing "id", "name" or
 * "logo" key into an empty string.
 */
package com.sollavo.core.models;

import org.json.JSONObject;

public class ListStationModel extends Model {

    private String name;
    private String stationLogo;

    public ListStationModel(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        stationLogo = json.optString("logo");
    }

    public String getName() {
        return name;
    }

    public String getStationLogo() {
        return stationLogo;
    }
}
