// Stand-in for achartengine's CategorySeries (org.achartengine.model), which no registry serves: a list of
// values, one pie slice each. The stand-in's pie draws no title or labels, so title and names aren't kept.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

    private final List<Double> values = new ArrayList<Double>();

    public CategorySeries(String title) {
    }

    public void add(String category, double value) {
        values.add(value);
    }

    public int getItemCount() {
        return values.size();
    }

    public double getValue(int index) {
        return values.get(index);
    }
}
