// Stand-in for achartengine's ChartFactory (org.achartengine), a chart renderer that no registry serves.
// Its pie view draws one slice per series value, sized by the value's share of the total, in the colour of
// the renderer at the same index.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public final class ChartFactory {

    private ChartFactory() {
    }

    /**
     * It returns a plain View and checks nothing. achartengine returns a GraphicalView, and it
     * throws IllegalArgumentException when the dataset or renderer is null or their counts differ.
     * With fewer renderers than values, onDraw here reuses their colours in turn, and with none it
     * draws nothing.
     */
    public static View getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        return new PieView(context, dataset, renderer);
    }

    private static class PieView extends View {

        private final CategorySeries dataset;
        private final DefaultRenderer renderer;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        PieView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
            super(context);
            this.dataset = dataset;
            this.renderer = renderer;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            double total = 0;
            for (int i = 0; i < dataset.getItemCount(); i++) {
                total += dataset.getValue(i);
            }
            if (total <= 0 || renderer.getSeriesRendererCount() == 0) {
                return;
            }
            float radius = Math.min(Math.min(getWidth(), getHeight()) * 0.35f * renderer.getScale(),
                    Math.min(getWidth(), getHeight()) / 2f);
            oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius,
                    getWidth() / 2f + radius, getHeight() / 2f + radius);
            float start = -90;
            for (int i = 0; i < dataset.getItemCount(); i++) {
                float sweep = (float) (dataset.getValue(i) / total * 360);
                paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
                canvas.drawArc(oval, start, sweep, true, paint);
                start += sweep;
            }
        }
    }
}
