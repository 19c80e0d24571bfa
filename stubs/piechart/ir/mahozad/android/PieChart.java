/*
 * Stand-in for the pie-chart library's PieChart view, which no registry here serves. It holds only
 * what the app calls: Slice(fraction, color) and setSlices, and draws each slice as an arc of its
 * fraction of the circle in its colour, one after another from the top.
 */
package ir.mahozad.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends View {

    public static class Slice {
        private final float fraction;
        private final int color;

        public Slice(float fraction, int color) {
            this.fraction = fraction;
            this.color = color;
        }
    }

    private final List<Slice> slices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlices(List<Slice> newSlices) {
        slices.clear();
        slices.addAll(newSlices);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        bounds.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + size, getPaddingTop() + size);
        float start = -90f;
        for (Slice slice : slices) {
            float sweep = slice.fraction * 360f;
            paint.setColor(slice.color);
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
    }
}
