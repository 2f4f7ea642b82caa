package com.sollavo.v2.adapter;

import com.sollavo.core.models.ListStationModel;

/**
 * Holds the click listener that the station lists report to.
 */
public class BrowseListAdapterV2 {

    public interface OnClickListener {
        void onStationClickListener(ListStationModel station);
    }
}
