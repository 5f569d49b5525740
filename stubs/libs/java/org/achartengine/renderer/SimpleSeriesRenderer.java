// Stand-in for achartengine's SimpleSeriesRenderer (org.achartengine.renderer), which no registry serves:
// the colour of one pie slice.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

    private int color = Color.BLUE;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
