/*
 * Static pixel conversions that use the display metrics of a context stored once by init.
 */
package com.melnetix.android.studyspace.helpers;

import android.content.Context;

public class MetricsConverter {

    private static Context mContext;

    /**
     * Must run before any conversion, or mContext is null.
     */
    public static void init(Context context) {
        mContext = context;
    }

    public static float getDpFromPx(int size) {
        // For example, at density 2.0, 100 px gives 50 dp.
        return size / mContext.getResources().getDisplayMetrics().density;
    }

    public static float getPxFromDp(int size) {
        return size * mContext.getResources().getDisplayMetrics().density;
    }

    public static float getSpFromPx(int size) {
        // scaledDensity also reflects the user's font scale, unlike density.
        float density = mContext.getResources().getDisplayMetrics().scaledDensity;
        return size / density;
    }

    public static float getPxFromSp(int size) {
        float density = mContext.getResources().getDisplayMetrics().scaledDensity;
        return size * density;
    }

}
