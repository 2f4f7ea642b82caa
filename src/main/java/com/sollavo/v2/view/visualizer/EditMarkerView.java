/*
 * Passes the drag gestures on a cut marker to one listener as start, move and end callbacks. Each
 * x is converted from the view's own frame to the parent's by adding getX(). Nothing here moves
 * the view, so positioning the marker is left to the listener.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A cut marker the user drags along the waveform. Touches are reported to the listener with x in
 * the parent's frame, the same frame as getX().
 */
public class EditMarkerView extends View {

    private EditMarkerListener markerListener;

    public EditMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The parameter type differs from View.setOnTouchListener, so this overloads it; a plain
     * OnTouchListener set through View is kept separately.
     */
    public void setOnTouchListener(EditMarkerListener listener) {
        markerListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener the touch falls back to the default View handling.
        if (markerListener == null) {
            return super.onTouchEvent(event);
        }
        // Example: a marker at getX() 100 touched 4 px into its width reports x = 104.
        float x = getX() + event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                markerListener.markerTouchStart(this, x);
                break;
            case MotionEvent.ACTION_MOVE:
                markerListener.markerTouchMove(this, x);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                markerListener.markerTouchEnd(this);
                break;
        }
        // Every action is consumed while a listener is set, including ACTION_DOWN, so the marker
        // keeps receiving the rest of the gesture.
        return true;
    }

    public interface EditMarkerListener {
        void markerTouchStart(EditMarkerView editMarkerView, float x);

        void markerTouchMove(EditMarkerView editMarkerView, float x);

        void markerTouchEnd(EditMarkerView editMarkerView);
    }
}
