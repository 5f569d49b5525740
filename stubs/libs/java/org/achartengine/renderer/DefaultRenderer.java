// Stand-in for achartengine's DefaultRenderer (org.achartengine.renderer), which no registry serves: the
// slice renderers of a pie and its scale. The stand-in's pie has no title, legend, labels or values and
// never pans or zooms, so the setters for those change nothing.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private float scale = 1;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public float getScale() {
        return scale;
    }

    /** Scales the pie's radius. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setDisplayValues(boolean display) {
    }

    public void setExternalZoomEnabled(boolean enabled) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setPanEnabled(boolean enabled) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setChartTitleTextSize(float textSize) {
    }

    public void setInScroll(boolean inScroll) {
    }

    public void setShowLabels(boolean show) {
    }
}
