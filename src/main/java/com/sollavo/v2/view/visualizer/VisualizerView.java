/*
 * Draws a scrolling waveform of columns placed LINE_WIDTH pixels apart, each a bar above the
 * vertical center and a shorter translucent bar below it. receive posts each value to the main
 * thread, where it becomes a column colored by the recording flag. The column is appended to a
 * list that drops its oldest entry once the columns fill the width. leftOffset and rightOffset are
 * column indexes derived from pixel positions, and columns outside that range are drawn in the
 * render color instead of their own colors.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends FrameLayout {

    /**
     * Keeps one column's value and the colors chosen when it arrived, so later changes to the
     * recording flag do not recolor it.
     */
    private class Amplitude {
        private int amplitude;
        private int upColor;
        private int downColor;

        public void setAmplitude(int val){
           amplitude = val;
        }

        public int getAmplitude(){
            return amplitude;
        }


        public void setUpColor(int val){
            upColor = val;
        }

        public int getUpColor(){
            return upColor;
        }

        public void setDownColor(int val){
            downColor = val;
        }

        public int getDownColor(){
            return downColor;
        }

    }
    private static final int DEFAULT_NUM_COLUMNS = 20;
    private static final int RENDAR_RANGE_TOP = 0;
    private static final int RENDAR_RANGE_BOTTOM = 1;
    private static final int RENDAR_RANGE_TOP_BOTTOM = 2;

    private static final int LINE_WIDTH = 5;
    private static final int MIN_LINE_HEIGHT = 100;
    private static final int LINE_SCALE = 15;

    private Rect mRect = new Rect();
    private Paint mPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint mFadePaint = new Paint();
    private int mBaseY;
    private float mColumnWidth;

    private Bitmap mCanvasBitmap;
    private Canvas mCanvas;
    private float mSpace;

    private int mRenderColor;
    private int mRenderRange;
    private int height, width;
    float  curX=0;

    private List<Amplitude> amplitudes;
    boolean isRecording = false;

    private int leftOffset = 0;
    private int rightOffset = 0;

    private int amplitudeListSize;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);

        mPaint.setColor(mRenderColor);
        mPaint.setStrokeWidth(LINE_WIDTH);
        linePaint.setStrokeWidth(LINE_WIDTH);

        linePaint.setColor(Color.argb(110, Color.red(mRenderColor), Color.green(mRenderColor), Color.blue(mRenderColor)));

        leftOffset = 0;
        rightOffset = 0;
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VisualizerView);
        mRenderColor = typedArray.getColor(R.styleable.VisualizerView_renderColor, Color.WHITE);
        mRenderRange = typedArray.getInteger(R.styleable.VisualizerView_renderRange, RENDAR_RANGE_TOP);

        typedArray.recycle();
    }

    public void setLeftOffset(int x){
        // Converts a pixel x to a column index: x as a whole percent of width, then that percent
        // of the list size. For example, x 250 on width 1000 is 25%, which with 200 columns gives
        // 50. The width must be non-zero.
        leftOffset = Math.round((float) ((x * 100) / width) * amplitudes.size() / 100.0F);
        callInvalidate();
    }

    public void setRightOffset(int x){
        // Mirrors setLeftOffset from the right edge. For example, x 750 on width 1000 is 25% from
        // the right, so with 200 columns rightOffset is 200 - 50 = 150.
        int curPercent = (((width- x) * 100) / width) ;
        int min = Math.round((float) curPercent * amplitudes.size() / 100.0F);
        rightOffset = amplitudes.size() - min;
        callInvalidate();
    }

    public void clearOffsets(){
        // rightOffset is reset to the pixel width, and since the list always holds fewer entries
        // than that, no column falls past it. Nothing is redrawn here.
        rightOffset = width;
        leftOffset = 0;
    }

    public void setBaseY(int y){
        mBaseY = y;
    }


    public void callInvalidate(){
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float centerHeight = height / 2;
        float x = 0;
        for(Amplitude amplitude : amplitudes) {

            int upColor = amplitude.getUpColor();
            int downColor = amplitude.getDownColor();
            // Each Amplitude is a separate object without an equals override, so indexOf returns
            // its own position. Both bounds are inclusive, and the left bound is ignored while
            // leftOffset is 0.
            if(((leftOffset > 0) && (amplitudes.indexOf(amplitude) <= leftOffset)) || (amplitudes.indexOf(amplitude) >= rightOffset)) {
                upColor = mRenderColor;
                downColor = Color.argb(110, Color.red(mRenderColor), Color.green(mRenderColor), Color.blue(mRenderColor));
            }

            // Integer division by LINE_SCALE plus MIN_LINE_HEIGHT: for example, 1500 gives 100 +
            // 100 = 200. On a 400-pixel-high view (center 200), any range above 300 is cut to 300.
            float amplitudeRange = (amplitude.getAmplitude() / LINE_SCALE) + MIN_LINE_HEIGHT;

            if(amplitudeRange / 2 > centerHeight - 50) {
                amplitudeRange = (centerHeight - 50) * 2;
            }

            // x advances before drawing, so the first column sits at LINE_WIDTH rather than at 0.
            x += LINE_WIDTH;
            mPaint.setColor(upColor);
            linePaint.setColor(downColor);

            canvas.drawLine(x, centerHeight, x, centerHeight - (amplitudeRange / 2), mPaint);
            // The lower bar is a fifth of the range, while the upper bar is half of it.
            canvas.drawLine(x, centerHeight + (amplitudeRange/5), x, centerHeight, linePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Size is captured only the first time, so later resizes keep the original width, height
        // and column count. Amplitudes that arrived before the first layout captured a width of 0,
        // which holds no column, so the real size replaces it.
        if(amplitudes == null || width == 0) {
            width = w;
            height = h;
            rightOffset = width;
            // For example, width 1080 gives 216 columns, and addAmplitude keeps at most 215 of
            // them.
            amplitudeListSize = width / LINE_WIDTH;
            amplitudes = new ArrayList<>(amplitudeListSize);
        }
    }

    public int getAmplitydeListSize(){
        return amplitudeListSize;
    }

    /**
     * The list must already exist, created by a size change or an earlier amplitude; this does not
     * redraw.
     */
    public void clear() {
        amplitudes.clear();
    }

    public void addAmplitude(Amplitude amplitude) {

        if(amplitudes == null) {
            amplitudes = new ArrayList<>();
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            rightOffset = width;
            amplitudeListSize = width / LINE_WIDTH;
        }

        amplitudes.add(amplitude);

        // With width 0, each added column is removed at once, so the list stays empty until a real
        // size arrives.
        if (amplitudes.size() * LINE_WIDTH >= width) {
            amplitudes.remove(0);
        }
    }


    protected void receive(final int volume) {

        // Posting to the main looper lets the Timer and reader threads call this, while the list
        // is changed and drawn only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                Amplitude amplitude = new Amplitude();
                amplitude.setAmplitude(volume);

                if(isRecording) {
                    // The recording flag is read when the posted task runs, not when receive was
                    // called.
                    int color = ContextCompat.getColor(getContext(), R.color.accent);
                    amplitude.setUpColor(color);
                    amplitude.setDownColor(Color.argb(110, Color.red(color), Color.green(color), Color.blue(color)));
                } else {
                    amplitude.setUpColor(mRenderColor);
                    amplitude.setDownColor(Color.argb(110, Color.red(mRenderColor), Color.green(mRenderColor), Color.blue(mRenderColor)));
                }
                VisualizerView.this.addAmplitude(amplitude);
                VisualizerView.this.callInvalidate();
            }
        });
    }

    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth() ,getMeasuredHeight()  );
    }
}
