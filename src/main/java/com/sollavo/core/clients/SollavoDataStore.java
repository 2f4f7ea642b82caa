/*
 * Loads the bundled JSON data file once into a process-wide singleton and serves it to the
 * screens. init parses the file, passes its "app" object to AppConfigDataStore and builds the
 * stations, feature settings and home feed. SollavoApplication runs init at start; before that,
 * the features and feed are null. The picked station is kept as an id and looked up in the station
 * list on each getCurrentStation call.
 */
package com.sollavo.core.clients;

import android.content.Context;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageFeatureModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The stations, features and home feed read from the app's data file at start, and the station
 * the listener has picked.
 */
public class SollavoDataStore {

    private static SollavoDataStore instance;
    private List<Model> stations = new ArrayList<>();
    private String currentStationId;
    private PageFeatureModel featuresModel;
    private FeedModel feed;

    public static synchronized SollavoDataStore getInstance() {
        if (instance == null) {
            instance = new SollavoDataStore();
        }
        return instance;
    }

    /**
     * Reads res/raw/app_data; the first station is the current one until another is picked.
     */
    public void init(Context context) throws IOException, JSONException {
        // getJSONObject and getJSONArray throw JSONException when "app", "stations", "features" or
        // "feed" is missing, so each of the four keys is required.
        JSONObject json = new JSONObject(readRaw(context, R.raw.app_data));
        AppConfigDataStore.getInstance().init(json.getJSONObject("app"));
        stations = new ArrayList<>();
        JSONArray stationsJson = json.getJSONArray("stations");
        for (int i = 0; i < stationsJson.length(); i++) {
            stations.add(new ListStationModel(stationsJson.getJSONObject(i)));
        }
        // An empty station array leaves no current station, and getCurrentStation then returns
        // null.
        currentStationId = stations.isEmpty() ? null : stations.get(0).getId();
        featuresModel = new PageFeatureModel(json.getJSONObject("features"));
        feed = new FeedModel(json.getJSONObject("feed"));
    }

    private static String readRaw(Context context, int resId) throws IOException {
        InputStream in = context.getResources().openRawResource(resId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Copies the resource into memory in 4096-byte chunks and decodes the whole text as UTF-8
        // only at the end, so a multi-byte character split across two chunks is still decoded
        // whole.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public List<Model> getStations() {
        return stations;
    }

    public ListStationModel getCurrentStation() {
        for (Model station : stations) {
            // A null currentStationId never equals an id, so the loop falls through to null; the
            // cast holds because init fills the list only with ListStationModel.
            if (station.getId().equals(currentStationId)) {
                return (ListStationModel) station;
            }
        }
        return null;
    }

    public String getCurrentStationId() {
        return currentStationId;
    }

    public void setCurrentStationId(String currentStationId) {
        this.currentStationId = currentStationId;
    }

    public PageFeatureModel getFeaturesModel() {
        return featuresModel;
    }

    public PageFeatureModel getClientFeatures() {
        return featuresModel;
    }

    public FeedModel getFeed() {
        return feed;
    }
}
