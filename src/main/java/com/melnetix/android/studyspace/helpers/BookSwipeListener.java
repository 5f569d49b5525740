/*
 * Callbacks for book page turns, scroll start and taps; single taps carry the touch coordinates.
 */
package com.melnetix.android.studyspace.helpers;

public interface BookSwipeListener {

    public void onBeginScroll();

    public void goToNextPage();

    public void goToPrevPage();

    public void onDoubleTap();

    public void onSingleTap(float x, float y);

}
