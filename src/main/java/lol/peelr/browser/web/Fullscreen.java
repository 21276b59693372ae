/*
 * Puts a page's custom view, usually a video, in a black frame over android.R.id.content, with the
 * system bars hidden and the screen kept on, and undoes all of it in hide(). The frame field is
 * the mode: it is non-null only between show() and hide(), which is what active() reports.
 * onChange runs after each switch.
 */
package lol.peelr.browser.web;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Shows a page's fullscreen view (usually a video) over the Activity's
 * content, with the system bars hidden.
 */
public final class Fullscreen {

    private final Activity activity;
    private FrameLayout frame;
    private WebChromeClient.CustomViewCallback callback;
    private Runnable onChange;

    public Fullscreen(Activity activity) {
        this.activity = activity;
    }

    /** Runs when the mode turns on or off, so the chrome can get out of the
     *  way and put itself back. */
    public void onChange(Runnable r) { onChange = r; }

    public boolean active() { return frame != null; }

    public void show(View view, WebChromeClient.CustomViewCallback cb) {
        if (frame != null) {
            // A second request is answered at once or the page waits on it
            // forever.
            cb.onCustomViewHidden();
            return;
        }
        callback = cb;
        frame = new FrameLayout(activity);
        frame.setBackgroundColor(0xFF000000);
        // The view and the frame fill their parents.
        frame.addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) activity.findViewById(android.R.id.content))
            .addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowInsetsControllerCompat c =
            WindowCompat.getInsetsController(activity.getWindow(), frame);
        // A swipe brings the bars back for a moment, then they hide again.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
        // Keep the screen on while fullscreen.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (onChange != null) onChange.run();
    }

    public void hide() {
        // Does nothing when not fullscreen, so exit() and the page's own hide may both call it.
        if (frame == null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        WindowCompat.getInsetsController(activity.getWindow(), content)
            .show(WindowInsetsCompat.Type.systemBars());
        content.removeView(frame);
        // Detaching the page's view lets the WebView take it back, since a View can have only one
        // parent.
        frame.removeAllViews();
        frame = null;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // frame is already null and callback is cleared before the page is told, so a hide()
        // reached from that call returns at once.
        WebChromeClient.CustomViewCallback cb = callback;
        callback = null;
        if (cb != null) cb.onCustomViewHidden();
        if (onChange != null) onChange.run();
    }

    /** Leaves fullscreen, as the page's own controls would. */
    public void exit() { hide(); }
}
