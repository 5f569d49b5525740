/*
 * Hosts chapter pages in a script-enabled web view and routes what the page does back into the
 * app. init runs from every constructor. It binds a JSInterface to this view under the script name
 * JSInterface and installs a WebViewClient that sorts each link into a call on that interface, a
 * browser intent or an in-place load, by its scheme or a #question fragment. Touches go first to a
 * GestureDetector, whose listener turns taps, scrolls, double taps and fast horizontal flings into
 * calls on the BookSwipeListener. That listener may be unset, so every call checks it for null.
 */
package com.melnetix.android.studyspace.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnetix.android.studyspace.helpers.BookSwipeListener;
import com.melnetix.android.studyspace.helpers.JSInterface;

/**
 * WebView that shows chapters in the study section, passes video, audio,
 * selection and question links to the JSInterface, opens outside web pages in
 * the browser and reports swipes and taps to the BookSwipeListener
 */
public class HTML5WebView extends WebView {

    private Context mContext;
    private BookSwipeListener swipeListener;
    private GestureDetector gestureDetector;
    private JSInterface jsInterface;


    /**
     * Must run once from each constructor after super, because the link handler and touch routing
     * rely on jsInterface, gestureDetector and mContext being set here.
     */
    private void init(Context context) {
        mContext = context;
        jsInterface = new JSInterface(this);
        gestureDetector = new GestureDetector(context, new CustomGestureDetector());

        // Plugin state is only set on releases below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        // Page scripts reach jsInterface by the name given here, so renaming it breaks those
        // scripts.
        addJavascriptInterface(jsInterface, "JSInterface");

        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  //Disabling web cache

        {
            // Software layers exist from API 11; older releases get a high render priority
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else {
                getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            }
        }

        setWebChromeClient(new WebChromeClient());

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("videolink")) {
                    jsInterface.onVideoClick(url.replaceFirst("videolink", "rtmp"));
                } else if (url.startsWith("audiolink")) {
                    jsInterface.onAudioClick(url.replaceFirst("audiolink", "http"));
                } else if (url.startsWith("selection")) {
                    String selection = null;
                    try {
                        selection = url.split("selection://")[1];
                    } catch (Exception e) {
                    }
                    jsInterface.onSelectionClick(selection);
                } else if (url.matches(".*/#question.*$")) {
                    jsInterface.onQuestionClick(url);
                } else if (url.startsWith("http")) {
                    // An outside web page opens in the browser, away from the script bridge.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    view.loadUrl(url);
                }
                // Returning true on every branch stops the WebView's own navigation, so only the
                // branches above decide what a link does.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After a load, a question URL reopens the question through jsInterface; any other
                // page triggers callWrapperScrollWidth.
                if(url.matches(".*/#question.*$")){
                    jsInterface.onQuestionClick(url);
                }else{
                    jsInterface.callWrapperScrollWidth();
                }

            }
        });
    }

    public HTML5WebView(Context context) {
        super(context);
        init(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Outside code gets the same JSInterface instance that page scripts call.
     */
    public JSInterface getJsInterface() {
        return jsInterface;
    }




    /*
        Dealing with gestures
         */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event first; the WebView handles the event itself only when the
        // detector did not consume it, for example when a horizontal fling turned a page.
        boolean answer = gestureDetector.onTouchEvent(ev);
        return answer || super.onTouchEvent(ev);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY,
                                int scrollX, int scrollY,
                                int scrollRangeX, int scrollRangeY,
                                int maxOverScrollX, int maxOverScrollY,
                                boolean isTouchEvent) {

        // Skips View's over-scroll handling entirely and reports no clamping.
        return false;
    }

    /**
     * May be left unset or set to null; every gesture callback checks for null first.
     */
    public void setSwipeListener(BookSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    /**
     * Its return values decide, through onTouchEvent, whether the WebView also receives an event:
     * true keeps the event from it.
     */
    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (swipeListener != null) {
                swipeListener.onSingleTap(e.getX(), e.getY());
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (swipeListener != null) {
                swipeListener.onBeginScroll();
            }
            // Every scroll step calls onBeginScroll and returns true, which keeps that move event
            // from the WebView's own touch handling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event can be null, in which case the fling is ignored.
            if (e1 == null || e2 == null)
                return false;

            // Flings with more than one pointer, such as the end of a pinch, are ignored.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            else {
                try { // right to left swipe .. go to next page
                    // A page turn needs more than 100 pixels of travel and more than 800 pixels
                    // per second: a drag from x=500 to x=350 at -1200 px/s goes to the next page,
                    // and the mirror gesture goes back. True is returned even with no listener
                    // set.
                    if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
                        if (swipeListener != null) {
                            swipeListener.goToNextPage();
                        }
                        return true;
                    } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
                        if (swipeListener != null) {
                            swipeListener.goToPrevPage();
                        }
                        return true;
                    } else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800) {
                        // An upward fling is consumed only at the bottom of the page; with scale
                        // 2, content height 1000 and view height 800, that means scrollY of 400 or
                        // more. Otherwise it falls through to false.
                        if (getScrollY() >= getScale() * (getContentHeight() - getHeight()))
                            return true;
                    } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800) {
                        // A downward fling is always consumed.
                        return true;
                    }
                } catch (Exception e) {
                }
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // This callback fires for the down, move and up events of the second tap; checking
            // ACTION_UP makes the listener run once per double tap.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (swipeListener != null) {
                    swipeListener.onDoubleTap();
                }
            }
            return true;
        }
    }
}
