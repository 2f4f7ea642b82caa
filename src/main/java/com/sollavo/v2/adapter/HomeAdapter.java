/*
 * Drives a home feed made of an optional hero row at position 0 followed by feed tiles. Callers
 * push state through setters for the tiles, hero type, current show, playing song, hero image and
 * ratio. Most setters refresh the list only when their value actually changes. getItemViewType
 * decides from that state whether position 0 is a song hero, a show hero or an ordinary tile, and
 * getItemCount and getTilePosition reuse that test to shift tile indexes by one. Tile rows render
 * either an embedded WebView page or a native card with a title, subtitle, icon and Fresco image,
 * and taps go to OnItemClickListener.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = HomeAdapter.class.getSimpleName();

    /**
     * TYPE_SHOW and TYPE_SONG are only ever returned for position 0. Every other row is TYPE_FEED.
     */
    private static final int TYPE_SHOW = 0;
    private static final int TYPE_SONG = 1;
    private static final int TYPE_FEED = 2;

    /**
     * Filled only by setFeed, which replaces the contents instead of keeping the caller's list.
     */
    private final List<TileModel> mTiles = new ArrayList<>();
    private FeedModel.HeroType mHeroType;

    private OnItemClickListener mListener;
    private ShowModel mCurrentShow;
    private SongModel mPlayingSong;
    private float mHeroRatio;
    private Context context;
    /**
     * Chooses the tile layout and much of the tile styling. It is true only for three-column feeds
     * with tile margins enabled, or after the constructor catches a NullPointerException.
     */
    private boolean isTileHasMargins = false;
    private String mHeroImage;

    public HomeAdapter(Context context) {
        try {
            this.context = context;
            PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getFeaturesModel();
            if (pageFeatureModel == null) return;
            // Both conditions must hold, so a two-column feed with margins enabled still gets
            // false. A null features model returns early and keeps the default false.
            isTileHasMargins = pageFeatureModel.getNumOfColumns() == 3 && pageFeatureModel.getUseTileMargin();
        } catch (NullPointerException e) {
            e.printStackTrace();
            // If the data-store chain throws, margins are assumed.
            isTileHasMargins = true;
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setCurrentShow(ShowModel show) {
        Log.d(TAG, "setting current show");
        // equals is called on the argument, so show must be non-null. A null mCurrentShow just
        // compares unequal.
        boolean isThisShow = show.equals(mCurrentShow);
        if (!isThisShow) {
            mCurrentShow = show;
        }

        // A new show refreshes the list only when the hero type is not SONG. Under SONG the show
        // is stored, but no refresh is requested.
        if ((mHeroType == null || mHeroType != FeedModel.HeroType.SONG) && !isThisShow) {
            Log.d(TAG, "current show is set");
            notifyDataSetChanged();
        }
    }

    public void setPlayingSong(SongModel song) {
        Log.d(TAG, "setting current song");
        // This compares using the stored song, so a null argument is accepted and clears the
        // playing song.
        boolean isThisSong = mPlayingSong != null && mPlayingSong.equals(song);
        if (!isThisSong) {
            mPlayingSong = song;
        }

        // Song changes refresh the list only while the hero type is unset or SONG, the reverse of
        // the rule in setCurrentShow.
        if ((mHeroType == null || mHeroType == FeedModel.HeroType.SONG) && !isThisSong) {
            Log.d(TAG, "current song is set");
            notifyDataSetChanged();
        }
    }

    public void setHeroType(FeedModel.HeroType heroType) {
        // Setting the same type again is a no-op. Only an actual change rebinds the rows.
        if ((mHeroType == null) || (mHeroType != heroType)) {
            mHeroType = heroType;
            notifyDataSetChanged();
        }
    }

    public void setHeroImage(String heroImage) {
        if (mHeroImage == null || !mHeroImage.equals(heroImage)) {
            mHeroImage = heroImage;
            notifyDataSetChanged();
        }
    }

    /**
     * Always refreshes, even when the tiles are unchanged. A null list clears the feed.
     */
    public void setFeed (List<TileModel> tiles) {
        mTiles.clear();
        if (tiles != null) {
            mTiles.addAll(tiles);
        }

        notifyDataSetChanged();
    }

    public void setHeroRatio(float ratio) {
        // This is an exact float comparison, so any difference in ratio rebinds every row.
        if (mHeroRatio != ratio) {
            mHeroRatio = ratio;
            notifyDataSetChanged();
        }
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.e("Timing",  "onCreateViewHolder");
        // TYPE_SHOW and TYPE_SONG share one HeroView. bindHero decides what it shows.
        if (viewType != TYPE_FEED) {
            HeroView view = new HeroView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeroViewHolder(view);
        }
        // isTileHasMargins is fixed at construction, so every tile row in this adapter uses the
        // same layout.
        int layoutId = isTileHasMargins ? R.layout.item_home_tile : R.layout.item_home_tile_new;
        View view =  LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        Log.e("Timing",  "onCreateViewHolder. Created TileViewHolder");
        return new TileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.e("Timing",  "BindViewHolder with position - " + position );


        // Any non-feed type is a hero row, matching the split in onCreateViewHolder.
        if(holder.getItemViewType() == TYPE_FEED){
            ((TileViewHolder) holder).bindTile();
        }else{
            ((HeroViewHolder) holder).bindHero();
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row when position 0 resolves to a hero. Example: 5 tiles with a playing song
        // and a SONG hero type give 6 rows. With no hero type set, the same tiles give 5.
        return mTiles.size() + ((getItemViewType(0) != TYPE_FEED) ? 1 : 0);
    }

    private int getTilePosition(int adapterPosition) {
        // Maps an adapter position to an index in mTiles using the same hero test as getItemCount.
        // With a hero row, adapter position 3 is tile 2; without one, it is tile 3. Position 0
        // with a hero row maps to -1.
        return getItemViewType(0) != TYPE_FEED
                ? adapterPosition - 1
                : adapterPosition;
    }

    @Override
    public int getItemViewType(int position) {
        // The hero choice depends only on mHeroType, mPlayingSong and mCurrentShow. mHeroImage
        // plays no part here, even though bindHero can display it.
        if (position == 0 && (mHeroType != null)) {
            switch (mHeroType) {
                case SONG:
                    // SONG falls through into the SHOW case. With no playing song but a current
                    // show, position 0 becomes TYPE_SHOW. With neither, the break leaves position
                    // 0 as a tile.
                    if (mPlayingSong != null) return TYPE_SONG;
                    if (mCurrentShow == null) break;
                case SHOW:
                case IMAGE:
                    // SHOW and IMAGE both need a current show. Without one, position 0 is an
                    // ordinary tile.
                    if (mCurrentShow != null) return TYPE_SHOW;
                    break;
            }
        }
        return TYPE_FEED;
    }

    /**
     * Its rules differ from getItemViewType. Under SHOW or IMAGE, a non-empty mHeroImage alone
     * makes it true. Under SONG, either a playing song or a current show does.
     */
    public boolean isHeader(int position) {
        if (position == 0 && (mHeroType != null)) {
            switch (mHeroType) {
                case SONG:
                    return mPlayingSong != null || mCurrentShow != null;
                case SHOW:
                case IMAGE:
                    return mCurrentShow != null || !TextUtils.isEmpty(mHeroImage);
            }
        }
        return false;
    }

    public class HeroViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        HeroView heroView;

        HeroViewHolder(View itemView) {
            super(itemView);

            heroView = (HeroView) itemView;
            heroView.needToUseMeasuredDimm(false);
            // Blur starts on, and the check below turns it off when AppConfigDataStore reports the
            // full radio app.
            heroView.setBlurBackground(true);

            if(AppConfigDataStore.getInstance().isFullSollavoRadioApp()){
                heroView.setBlurBackground(false);
            }

            itemView.setOnClickListener(this);
        }

        void bindHero() {
            // The ratio is applied on every bind, so a setHeroRatio change reaches a hero that was
            // already created.
            heroView.setImageRatio(mHeroRatio);
            switch (getItemViewType()) {
                case TYPE_SHOW:
                    // Under an IMAGE hero type with a hero image set, the image replaces the show
                    // and the like control is hidden. Otherwise the current show is displayed
                    // along with the like control.
                    if (!TextUtils.isEmpty(mHeroImage) && mHeroType == FeedModel.HeroType.IMAGE) {
                        heroView.hideLikeView();
                        heroView.setImage(mHeroImage);
                    } else {
                        heroView.showLikeView();
                        heroView.setShow(mCurrentShow);
                    }
                    break;
                case TYPE_SONG:
                    heroView.setSong(mPlayingSong);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Hero taps are reported only when the hero type is SHOW and this row resolves to
            // TYPE_SHOW. Taps under SONG or IMAGE are ignored.
            if (mListener != null && mHeroType == FeedModel.HeroType.SHOW) {
                if(HomeAdapter.this.getItemViewType(getAdapterPosition()) == TYPE_SHOW){
                    mListener.onHeroClick(mCurrentShow, heroView);
                }
            }
        }
    }

    public class TileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvTitle;
        TwitterTextView tvSubtitle;
        SimpleDraweeView ivImage;
        RelativeLayout imagesContainer;
        CardView webTile;
        CardView originalTile;
        WebView tileWebView;
        int numOfColumns;

        TileViewHolder(View itemView) {
            super(itemView);
            try {
                tvTitle = (TextView) itemView.findViewById(R.id.home_tile_title);
                // Titles are right-aligned only in the margin layout, outside the isGalatzApp
                // configuration, and only when the locale reads right to left.
                if(isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp() && LocaleUtils.getInstance().isRtlLocale()) {
                    tvTitle.setGravity(Gravity.RIGHT);
                }
                tvSubtitle = (TwitterTextView) itemView.findViewById(R.id.home_tile_subtitle);
                ivImage = (SimpleDraweeView) itemView.findViewById(R.id.home_tile_image);
                imagesContainer = (RelativeLayout) itemView.findViewById(R.id.images_container);
                webTile = (CardView) itemView.findViewById(R.id.webTileHolder);
                originalTile = (CardView) itemView.findViewById(R.id.originalTileHolder);
                tileWebView = (WebView) itemView.findViewById(R.id.tileWebView);
                itemView.setOnClickListener(this);
                // Read once per holder and reused by bindTile. Later changes to the column count
                // reach only newly created holders.
                numOfColumns = SollavoDataStore.getInstance().getClientFeatures().getNumOfColumns();
                DisplayMetrics dMetrics = itemView.getContext().getResources().getDisplayMetrics();
                // With one or two columns, each row is a square one column wide: a 1080-pixel
                // screen with two columns gives 540 by 540. The division is between ints, so
                // Math.round has nothing left to round. With three or more columns, the inflated
                // layout keeps its own size.
                if (numOfColumns <= 2) {
                    int width = Math.round(dMetrics.widthPixels / numOfColumns);
                    int height = Math.round(dMetrics.widthPixels / numOfColumns);
                    itemView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                }
            } catch (NullPointerException e) {
                // A missing view or a null data-store result stops setup at that point and leaves
                // the later fields unset.
                e.printStackTrace();
            }

        }

        @Override public void onClick(View v) {
            if (mListener != null) {
                // getAdapterPosition gives -1 while the item is being removed, and a hero row
                // makes position 0 map to -1. Either negative result is logged instead of passed
                // to the listener.
                int position = getTilePosition(getAdapterPosition());
                if(position >=0) {
                    mListener.onTileClick(mTiles.get(position), position, itemView);
                }else{
                    Logger.logE("FATAL ERROR: Position less then 0");
                }
            }
        }

        public void bindTile() {
            // The tile is found through the current adapter position, not the position that
            // onBindViewHolder received.
            final TileModel tileModel = mTiles.get(getTilePosition(getAdapterPosition()));
            // WEB tiles show the WebView card and hide the native card, and every other type does
            // the reverse. Both visibilities are set on each bind because holders are recycled
            // across types.
            if (tileModel.getType() == TileModel.Type.WEB) {
                webTile.setVisibility(View.VISIBLE);
                originalTile.setVisibility(View.GONE);
                tileWebView.clearFocus();
                // Every touch is consumed, so the page inside never gets input. ACTION_UP is treated
                // as a tile click.
                tileWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            onClick(view);
                        }
                        return true;

                    }
                });
                // The page starts at 100 percent scale, zooming is off with the controls hidden,
                // and DOM storage, database and app cache are enabled.
                tileWebView.getSettings().setLoadWithOverviewMode(true);
                tileWebView.getSettings().setUseWideViewPort(false);
                tileWebView.setInitialScale(100);
                tileWebView.getSettings().setBuiltInZoomControls(true);
                tileWebView.getSettings().setDisplayZoomControls(false);
                tileWebView.getSettings().setSupportZoom(false);
                tileWebView.getSettings().setAppCacheEnabled(true);
                tileWebView.getSettings().setDatabaseEnabled(true);
                tileWebView.getSettings().setDomStorageEnabled(true);
                tileWebView.setHorizontalScrollBarEnabled(false);
                tileWebView.setVerticalScrollBarEnabled(false);
                tileWebView.setWebChromeClient(new WebChromeClient());
                tileWebView.setWebViewClient(new WebViewClient());
                String userAgent = tileWebView.getSettings().getUserAgentString();
                tileWebView.getSettings().setUserAgentString(userAgent);
                // The page is reloaded on every bind, including when a recycled holder gets the
                // same tile again.
                tileWebView.loadUrl(tileModel.getSourceUrl());
            } else {
                webTile.setVisibility(View.GONE);
                originalTile.setVisibility(View.VISIBLE);
                // Without margins, the card style follows the column count. One column gets no
                // compat padding, square corners and a bottom margin. Two or more columns get
                // padding, corners rounded by R.dimen.tab_indicator and no margin.
                if(!isTileHasMargins) {
                    originalTile.setUseCompatPadding(numOfColumns >= 2);
                    originalTile.setRadius(numOfColumns >= 2 ? context.getResources().getDimension(R.dimen.tab_indicator) : 0);
                    int bottomMargin = numOfColumns >= 2 ? 0 : context.getResources().getDimensionPixelOffset(R.dimen.tiles_card_bottom_margin);
                    // The card's parent must be a RelativeLayout for this cast to succeed.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) originalTile.getLayoutParams();
                    params.setMargins(0, 0, 0, bottomMargin);
                    originalTile.setLayoutParams(params);
                }
                // The title text is set only in the margin layout outside isGalatzApp. Other
                // layouts only receive the type icon below.
                if(isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()){
                    tvTitle.setText(tileModel.getTileTitle(tvTitle.getContext()));
                }
                int id = getDrawableResId(tileModel.getType());
                // The type icon goes on the reading-start side of the title: on the right for
                // right-to-left locales and on the left otherwise.
                if(LocaleUtils.getInstance().isRtlLocale()){
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, id, 0);
                }else{
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
                }
                // Only TWITTER subtitles keep TwitterTextView's formatting. All other types have
                // it suppressed.
                tvSubtitle.setSuppressFormatting(tileModel.getType() != TileModel.Type.TWITTER);

                if(isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) {
                    // In the margin layout, STREAM tiles use their title as the subtitle and other
                    // types use their tile subtitle. Every other layout always shows the title.
                    if (tileModel.getType() == TileModel.Type.STREAM) {
                        tvSubtitle.setText(tileModel.getTitle());
                    } else {
                        tvSubtitle.setText(tileModel.getTileSubtitle());
                    }
                }else{
                    tvSubtitle.setText(tileModel.getTitle());
                }
                if (!isTileHasMargins) {
                    // setTextSize takes scaled pixels: 18 for a single column and 12 for more than
                    // one.
                    float textSize = numOfColumns == 1 ? 18.0f : 12.0f;
                    tvSubtitle.setTextSize(textSize);
                }
                setImage(tileModel);
            }

        }

        /**
         * LISTEN_AGAIN and STREAM share one icon, and any type not listed gets the article icon.
         */
        @DrawableRes private int getDrawableResId(TileModel.Type type) {
            switch (type) {
                case LISTEN_AGAIN:
                case STREAM: return R.drawable.ic_tile_listen;
                case FACEBOOK: return R.drawable.ic_tile_facebook;
                case VIDEO: return R.drawable.ic_tile_video;
                case TWITTER:return R.drawable.ic_tile_twitter;
                case PODCAST: return R.drawable.ic_tile_podcast;
                case PRIVATE_COLLECTION: return R.drawable.ic_tile_private_collection;
                case PAGE_LINK: return R.drawable.link;
                case INSTAGRAM:return R.drawable.ic_tile_instagram;
                default: return R.drawable.ic_tile_article;
            }
        }

        public void setImage (TileModel tileModel) {
            final String imageUrl = tileModel.getImageUrl();
            // A tile with no image URL, or with either thumbnail dimension at zero, hides the
            // image and shrinks the image container to wrap its content.
            if (TextUtils.isEmpty(imageUrl) || tileModel.get_thumbnailWidth() == 0 || tileModel.getThumbnailHeight() == 0) {
                ivImage.setVisibility(View.GONE);
                changeImageContainerSize(true);
            } else {
                ivImage.setVisibility(View.VISIBLE);
                changeImageContainerSize(false);
                // Decodes the image at about 300 by 300 pixels, renders it progressively as data
                // arrives and allows local thumbnail previews.
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(imageUrl))
                        .setResizeOptions( new ResizeOptions(300, 300))
                        .setProgressiveRenderingEnabled(true)
                        .setLocalThumbnailPreviewsEnabled(true)
                        .build();

                // Reuses the recycled view's controller and plays animated images automatically.
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                        .setOldController(ivImage.getController())
                        .setAutoPlayAnimations(true);
                AbstractDraweeController controller = controllerBuilder
                        .setImageRequest(request)
                        .build();

                // Margin tiles fit the whole image inside the view. Other tiles crop the image to
                // fill it.
                ScalingUtils.ScaleType scaleType = isTileHasMargins ? ScalingUtils.ScaleType.FIT_CENTER : ScalingUtils.ScaleType.CENTER_CROP;

                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                        .setFailureImage(R.drawable.album_cover_placeholder)
                        .setPlaceholderImage(R.drawable.album_cover_placeholder)
                        .setActualImageScaleType(scaleType)
                        .build();

                ivImage.setHierarchy(hierarchy);
                ivImage.setController(controller);
            }
        }

        private void changeImageContainerSize (boolean full) {
            // The margin layout outside isGalatzApp keeps the container size from its layout file.
            if(isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()){
                return;
            }
            if (full) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imagesContainer.setLayoutParams(params);
            } else {
                // A height of 0 with weight 60 gives the container a weighted share of the parent
                // LinearLayout's height. The parent's other children and their weights decide the
                // actual split.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 60);
                imagesContainer.setLayoutParams(params);
            }
        }

    }

    /**
     * onTileClick receives the index into the tile list, not the adapter position.
     */
    public interface OnItemClickListener {
        void onHeroClick(ShowModel show, View heroView);
        void onTileClick(TileModel tileModel, int position, View view);
    }
}
