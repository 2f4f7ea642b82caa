/*
 * Shows up to ten station tiles, each with a logo and a name, and reports taps through the
 * listener passed to the constructor. The adapter works on its own copy of the model list. Each
 * StationHolder remembers the station it last bound, so its click handler can hand that station to
 * BrowseListAdapterV2.OnClickListener. Logos load through Fresco at a reduced decode size, with a
 * placeholder shown while loading and on failure.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.models.ListStationModel;
import com.sollavo.core.models.Model;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class ExpandedStationAdapter extends RecyclerView.Adapter {

  public  List<Model> stationsModels;
  private BrowseListAdapterV2.OnClickListener clickListener;
  Context context;

  public ExpandedStationAdapter(Context context, List<Model> models, BrowseListAdapterV2.OnClickListener clickListener) {
    // A copy of the caller's list, so later changes to that list do not reach this adapter.
    this.stationsModels = new ArrayList<>(models);
    this.clickListener = clickListener;
    this.context = context;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.browse_scroll_item, parent, false);

    return new StationHolder(v);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    ((StationHolder) holder).bind(stationsModels.get(position));
  }

  @Override
  public int getItemCount() {
    // Caps the row count. Lists of up to ten entries show in full, and longer lists show only
    // their first ten. A size of exactly 10 takes the first branch and gives 10 either way.
    if (stationsModels.size()<11)
      return stationsModels.size();
    else
      return 10;
  }

  private class StationHolder extends RecyclerView.ViewHolder {


    SimpleDraweeView stationLogo;
    TextView stationName;
    /**
     * Set by bind and read by the click listener. It stays null until a ListStationModel has been
     * bound to this holder.
     */
    ListStationModel stationItem;

    public StationHolder(View itemView) {
      super(itemView);
      stationLogo = itemView.findViewById(R.id.browseImageView);
      stationName = itemView.findViewById(R.id.browseTextView);

      // The listener is attached once per holder and reads stationItem at tap time. A recycled
      // holder therefore reports the station it currently shows.
      itemView.findViewById(R.id.station_info_container).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          clickListener.onStationClickListener(stationItem);
        }
      });

    }

    public void bind(Model model) {
      // Only ListStationModel entries are drawn. Any other Model type leaves the row's views as
      // they were.
      if(model instanceof ListStationModel){
        stationItem = (ListStationModel) model;
        stationName.setText(stationItem.getName());

        // ResizeOptions asks Fresco to decode the logo at about 100 by 100 pixels instead of its
        // full size.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(stationItem.getStationLogo()))
                .setResizeOptions( new ResizeOptions(100, 100))
                .build();

        // Passing the old controller lets Fresco reuse it when the holder is recycled.
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setOldController(stationLogo.getController());
        AbstractDraweeController controller = controllerBuilder
                .setImageRequest(request)
                .build();

        // A new hierarchy is built on every bind, with the same placeholder used while loading and
        // when the request fails.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setFailureImage(R.drawable.album_cover_placeholder)
                .setPlaceholderImage(R.drawable.album_cover_placeholder)
                .build();

        stationLogo.setHierarchy(hierarchy);
        stationLogo.setController(controller);

      }

    }
  }
}
