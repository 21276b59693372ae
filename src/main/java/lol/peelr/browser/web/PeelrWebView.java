/*
 * A WebView that calls an Overscroll listener when a vertical overscroll is clamped at the very
 * top of the page.
 */
package lol.peelr.browser.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that reports when vertical scrolling is clamped at the top edge.
 */
public final class PeelrWebView extends WebView {

    /** Notified when an overscroll is clamped at the top and the page cannot
     *  scroll up any further. */
    public interface Overscroll { void atTop(); }

    private Overscroll overscroll;

    public PeelrWebView(Context context) {
        super(context);
    }

    /** null detaches. */
    public void setOverscroll(Overscroll o) { overscroll = o; }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedY also fires at the bottom, so scrollY == 0 and no room left to scroll up are both
        // required.
        if (clampedY && scrollY == 0 && overscroll != null && !canScrollVertically(-1))
            overscroll.atTop();
    }
}
