/*
 * Builds the hero row in code as four stacked layers: a full-size blurred background, the main
 * image centered, a translucent text band at the bottom and a like badge at the top end. setImage,
 * setShow and setSong each set the band's texts, then load one image URL through Fresco into the
 * main image. When blur is on, they also load a blurred copy into the background.
 * setBlurBackground must be called before these setters, since loadImage checks the flag at load
 * time.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.bralevio.v2.rc.R;

/**
 * The hero row of the home feed: the show on air or the song playing, or a plain image. The image
 * keeps the given ratio; with blur on, a blurred copy of it fills the space behind.
 */
public class HeroView extends FrameLayout {

    private static final int BLUR_ITERATIONS = 3;
    private static final int BLUR_RADIUS = 20;

    private SimpleDraweeView blurView;
    private SimpleDraweeView imageView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView likeView;
    private boolean useMeasuredDimm;
    private boolean blurBackground;
    private float imageRatio;

    public HeroView(Context context) {
        super(context);
        blurView = new SimpleDraweeView(context);
        // Center crop lets the blurred copy cover the whole view whatever its shape.
        blurView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        addView(blurView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView = new SimpleDraweeView(context);
        imageView.getHierarchy().setPlaceholderImage(R.drawable.album_cover_placeholder);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // ARGB color: black at alpha 0x99, about 60% opaque, so the texts stay readable over any
        // image.
        texts.setBackgroundColor(0x99000000);
        // Converts 8 dp to pixels; at density 2.0 the padding is 16 px.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        texts.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        // The size is in sp, the default unit of setTextSize(float).
        titleView.setTextSize(20);
        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.WHITE);
        texts.addView(titleView);
        texts.addView(subtitleView);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        likeView = new TextView(context);
        likeView.setText("LIKE");
        likeView.setTextColor(Color.WHITE);
        likeView.setBackgroundResource(R.color.accent);
        likeView.setPadding(padding, padding, padding, padding);
        // Gravity.END puts the badge at the top right in left-to-right layouts and at the top left
        // in right-to-left ones.
        addView(likeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /**
     * With true, the view's own height follows its measured width and the image ratio.
     */
    public void needToUseMeasuredDimm(boolean useMeasuredDimm) {
        this.useMeasuredDimm = useMeasuredDimm;
        requestLayout();
    }

    public void setBlurBackground(boolean blurBackground) {
        this.blurBackground = blurBackground;
        // Only shows or hides the layer; an image loaded before the flag was set gets no blurred
        // copy until the next load.
        blurView.setVisibility(blurBackground ? View.VISIBLE : View.GONE);
    }

    /**
     * Width divided by height; 0 or less leaves the image at its own size.
     */
    public void setImageRatio(float ratio) {
        imageRatio = ratio;
        // A ratio of 0 or less is still stored, and onMeasure then leaves the height to the
        // parent's spec.
        if (ratio > 0) {
            imageView.setAspectRatio(ratio);
        }
        requestLayout();
    }

    public void showLikeView() {
        likeView.setVisibility(View.VISIBLE);
    }

    public void hideLikeView() {
        likeView.setVisibility(View.GONE);
    }

    public void setImage(String url) {
        setTexts(null, null);
        loadImage(url);
    }

    public void setShow(ShowModel show) {
        setTexts(show.getName(), null);
        loadImage(show.getImageUrl());
    }

    public void setSong(SongModel song) {
        setTexts(song.getArtist(), song.getTitle());
        loadImage(song.getImageUrl());
    }

    private void setTexts(String title, String subtitle) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        ((View) titleView.getParent()).setVisibility(TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }

    private void loadImage(String url) {
        if (TextUtils.isEmpty(url)) {
            // Clears both layers, leaving the placeholder image on the main view.
            imageView.setImageURI((Uri) null);
            blurView.setImageURI((Uri) null);
            return;
        }
        Uri uri = Uri.parse(url);
        imageView.setImageURI(uri);
        if (blurBackground) {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setPostprocessor(new IterativeBoxBlurPostProcessor(BLUR_ITERATIONS, BLUR_RADIUS))
                    .build();
            // Passing the old controller lets Fresco reuse it for the new request.
            blurView.setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(blurView.getController())
                    .setImageRequest(request)
                    .build());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (useMeasuredDimm && imageRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: a width of 1080 px and a ratio of 1.5 give an exact height of round(1080 /
            // 1.5) = 720 px, and the children are then measured inside that height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(width / imageRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
