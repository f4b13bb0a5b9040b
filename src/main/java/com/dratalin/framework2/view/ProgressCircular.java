/*
 * Draws progress as a ring with the percentage as the view's text. Setting current or total
 * recomputes the clamped ratio, writes it as a rounded percentage and invalidates the view. onDraw
 * then paints a full ring in one colour, an arc in another over it, and finally the text on top.
 */
package com.dratalin.framework2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 圆形进度：以圆环画出 current / total，中间文字为百分比。
 */
public class ProgressCircular extends TextView {

    private int current = 0;
    private int total = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ProgressCircular(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        update();
    }

    public void setCurrent(int current) {
        this.current = current;
        update();
    }

    public void setTotal(int total) {
        this.total = total;
        update();
    }

    /**
     * The share of total done, from 0 to 1; 0 when total is not positive.
     */
    private float ratio() {
        // Clamping keeps the arc within one turn: current 150 of total 100 gives 1, so 100% and a
        // full ring. A total of 0 or below gives 0 instead of dividing by it.
        return total > 0 ? Math.max(0, Math.min(1, (float) current / total)) : 0;
    }

    private void update() {
        setText(Math.round(ratio() * 100) + "%");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Taking off the stroke width keeps the half of the stroke lying outside the oval inside
        // the view; the oval is centred along the longer side.
        float size = Math.min(getWidth(), getHeight()) - paint.getStrokeWidth();
        oval.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        paint.setColor(0xFFE0E0E0);
        canvas.drawOval(oval, paint);
        paint.setColor(0xFF2196F3);
        // The start angle of -90 puts the arc's start at the top; the sweep is the ratio of a full
        // 360.
        canvas.drawArc(oval, -90, 360 * ratio(), false, paint);
        super.onDraw(canvas);
    }
}
