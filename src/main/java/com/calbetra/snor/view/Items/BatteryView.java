/*
 * Draws a battery outline, a cap on the right and a fill whose width follows the level set, all
 * sized from the view's current width and height.
 */
package com.calbetra.snor.view.Items;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery indicator: an outline with a cap, filled in proportion to the level (0..100), red
 * below 20.
 */
public class BatteryView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mLevel;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmLevel(int level) {
        // Clamps the level into 0..100, for example 150 becomes 100 and -5 becomes 0, then
        // redraws.
        mLevel = Math.max(0, Math.min(100, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float cap = width / 10;
        // The cap takes a tenth of the width, and the stroke is a twelfth of the height but never
        // less than 2 px.
        float stroke = Math.max(2, height / 12);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // Insetting by half a stroke keeps the outline inside the view's bounds.
        canvas.drawRect(stroke / 2, stroke / 2, width - cap - stroke / 2, height - stroke / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(width - cap, height / 3, width, height * 2 / 3, paint);
        paint.setColor(mLevel < 20 ? Color.RED : Color.rgb(0, 160, 0));
        // The fill sits two strokes in from the outline; with width 100, height 48 and level 50,
        // cap is 10 and stroke is 4, so the fill runs from x = 8 to 8 + 74 × 0.5 = 45.
        canvas.drawRect(stroke * 2, stroke * 2,
                stroke * 2 + (width - cap - stroke * 4) * mLevel / 100, height - stroke * 2, paint);
    }
}
