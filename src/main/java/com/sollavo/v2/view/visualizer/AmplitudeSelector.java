/*
 * Shades up to two vertical bands of the view with a translucent dark paint: a left band from 0 to
 * a given x, and a right band from a given x to getRight(). setDrawRect stores one band's corners
 * and redraws, clear collapses both to zero size, and onDraw paints both rectangles as they stand.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class AmplitudeSelector extends View {

    Paint shadow;
    float rightStart, rightEnd, rightTop, rightBottom;
    float leftStart, leftEnd, leftTop, leftBottom;

    public static final int LEFT = 1;
    public static final int RIGHT = 2;


    public AmplitudeSelector(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        shadow = new Paint();
        shadow.setColor(0x33070707);
        leftBottom = 0;
        leftTop = 0;
        leftEnd = 0;
        leftStart = 0;
        rightBottom = 0;
        rightTop = 0;
        rightEnd = 0;
        rightStart = 0;
    }

    /**
     * Any side other than LEFT, not only RIGHT, sets the right band. Both bands run from 0 down to
     * getBottom(), which is in the parent's coordinates, so it equals the view height only when
     * the view's top is at 0.
     */
    public void setDrawRect(float x, int side) {
        if (side == LEFT) {
            leftStart = 0;
            leftTop = 0;
            leftEnd = x;
            leftBottom = getBottom();
        } else {
            rightStart = x;
            rightTop = 0;
            rightEnd = getRight();
            rightBottom = getBottom();
        }

        this.invalidate();
    }

    public void clear() {
        leftBottom = 0;
        leftTop = 0;
        leftEnd = 0;
        leftStart = 0;
        rightBottom = 0;
        rightTop = 0;
        rightEnd = 0;
        rightStart = 0;

        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A zero-size rectangle draws nothing, so a band that was never set or was cleared stays
        // invisible.
        canvas.drawRect(leftStart, leftTop, leftEnd, leftBottom, shadow);
        canvas.drawRect(rightStart, rightTop, rightEnd, rightBottom, shadow);
    }
}
