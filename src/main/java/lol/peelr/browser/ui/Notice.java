/*
 * A short word over the bottom of an activity's content, like a toast that belongs to the page:
 * it slides in, stays a few seconds (longer with an action, or as long as accessibility settings
 * ask), and slides out. A newer notice replaces the one showing. Tapping the action hides the
 * notice, then runs it. Safe to call from any thread; nothing shows once the activity is going.
 */
package lol.peelr.browser.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** A snackbar-like notice over the current activity, with at most one action. */
public final class Notice {

    /** Finds the notice now showing, so a new one can replace it. */
    private static final String TAG = "lol.peelr.browser.notice";
    private static final int PLAIN_MS = 3500;
    private static final int ACTION_MS = 6000;

    private Notice() {}

    public static void show(Activity activity, String text) {
        show(activity, text, null, null);
    }

    /** {@code action} labels a button that runs {@code run}; without both there is no button. */
    public static void show(Activity activity, String text, String action, Runnable run) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) return;
            View old = content.findViewWithTag(TAG);
            if (old != null) ((ViewGroup) old.getParent()).removeView(old);

            boolean withAction = action != null && run != null;
            LinearLayout box = new LinearLayout(activity);
            box.setTag(TAG);
            box.setOrientation(LinearLayout.HORIZONTAL);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setMinimumHeight(dp(activity, 48));
            box.setPadding(dp(activity, 16), dp(activity, 8),
                    dp(activity, withAction ? 6 : 16), dp(activity, 8));
            box.setBackground(Sheet.round(Sheet.INK, dp(activity, 12), Sheet.LINE, dp(activity, 1)));
            // Above any sheet that is up, so a notice about the sheet's own action is seen.
            box.setElevation(dp(activity, 8));
            // Taps on the notice itself stay off the page beneath.
            box.setClickable(true);

            TextView message = new TextView(activity);
            message.setText(text);
            message.setTextColor(Sheet.CREAM);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            message.setMaxLines(3);
            box.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            if (withAction) {
                TextView button = new TextView(activity);
                button.setText(action);
                button.setTextColor(Sheet.BANANA);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                button.setTypeface(Typeface.DEFAULT_BOLD);
                button.setGravity(Gravity.CENTER);
                button.setMinHeight(dp(activity, 40));
                button.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
                TypedValue ripple = new TypedValue();
                activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
                button.setBackgroundResource(ripple.resourceId);
                button.setOnClickListener(v -> {
                    hide(box);
                    run.run();
                });
                Sheet.asButton(button);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMarginStart(dp(activity, 8));
                box.addView(button, lp);
            }

            // Clear of the navigation bar and the keyboard, and no wider than a sheet.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(content);
            Insets bars = insets == null ? Insets.NONE : insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            int max = dp(activity, Sheet.MAX_WIDTH_DP);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    content.getWidth() > max ? max : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.setMargins(dp(activity, 12) + bars.left, 0, dp(activity, 12) + bars.right,
                    dp(activity, 16) + bars.bottom);
            content.addView(box, lp);

            box.setAlpha(0f);
            box.setTranslationY(dp(activity, 16));
            box.animate().alpha(1f).translationY(0f).setDuration(180).start();
            box.announceForAccessibility(text);

            int ms = withAction ? ACTION_MS : PLAIN_MS;
            AccessibilityManager am =
                    (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ms = am.getRecommendedTimeoutMillis(ms, AccessibilityManager.FLAG_CONTENT_TEXT
                        | (withAction ? AccessibilityManager.FLAG_CONTENT_CONTROLS : 0));
            }
            box.postDelayed(() -> hide(box), ms);
        });
    }

    /** Slides the notice out and removes it; a notice already hidden or replaced is left alone. */
    private static void hide(View box) {
        if (box.getParent() == null || box.getTag() == null) return;
        box.setTag(null); // no longer the one a new notice replaces; it is on its way out
        box.animate().alpha(0f).translationY(box.getHeight() / 2f).setDuration(160).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) box.getParent();
            if (parent != null) parent.removeView(box);
        }).start();
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
