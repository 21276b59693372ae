/*
 * The bottom sheet that Peelr's prompts and menus are drawn on, built in code. overlay lays it over
 * an activity's content from show until dismiss; window makes it the whole content of a
 * see-through activity at once. A sheet is one column: eyebrow, title, site, small line, error
 * line, the caller's body, a note, then the buttons: primary, any added ones, and the quiet one,
 * which starts as "Cancel". The quiet button, a tap on the scrim (overlay only) and Back (overlay
 * only) run onCancel; dismiss and exit never do. success and reject only mark the sheet; a sheet
 * taken away right after success waits a moment so the mark is seen.
 */
package lol.peelr.browser.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import lol.peelr.browser.R;

/**
 * A bottom sheet: a header the caller fills, a free body, and a column of buttons.
 */
public final class Sheet {

    /** How a button looks: banana fill, a cream outline, or bare dim text. */
    public enum Style { PRIMARY, OUTLINE, QUIET }

    static final int INK = 0xFF13110C;
    static final int CREAM = 0xFFF4E7C6;
    static final int DIM = 0xA6F4E7C6;
    static final int LINE = 0xFF2E2A1C;
    static final int BANANA = 0xFFFFD23F;
    static final int WARM = 0xFFE0571F;
    static final int GREEN = 0xFF3CBA6B;
    /** The panel, a shade above the ink that cards and rows are drawn in. */
    static final int SURFACE = 0xFF1C1A13;
    static final int SCRIM = 0x99000000;
    /** Panels stop growing at this width (dp) and sit centred. */
    static final int MAX_WIDTH_DP = 560;

    private final Activity activity;
    private final Runnable onCancel;
    /** The window form: the sheet is the activity's whole content and the scrim takes no taps. */
    private final boolean window;
    private final FrameLayout root;
    private final ScrollView panel;
    private final LinearLayout column, site, body, note, actions;
    private final TextView eyebrow, title, siteLabel, siteLine, small, error, noteText, primary, quiet;
    private final ImageView mark, noteIcon;
    /** What the primary button runs; null makes it a disabled status label. */
    private Runnable primaryAction;
    /** Back closes an overlay while it shows; removed again when it goes. */
    private OnBackPressedCallback back;
    private boolean showing;
    /** How long (ms) leaving waits, so a success mark is seen first. */
    private long hold;

    private Sheet(Activity activity, Runnable onCancel, boolean window) {
        this.activity = activity;
        this.onCancel = onCancel;
        this.window = window;

        root = new FrameLayout(activity);
        root.setBackgroundColor(SCRIM);
        // The scrim swallows every touch so nothing reaches the page below; only an overlay's
        // scrim counts a tap as a cancel.
        root.setClickable(true);
        if (!window) {
            root.setOnClickListener(tap(onCancel));
            root.setContentDescription("Close");
        }

        panel = new ScrollView(activity);
        GradientDrawable bg = round(SURFACE, 0, LINE, dp(1));
        float r = dp(24);
        bg.setCornerRadii(new float[] {r, r, r, r, 0, 0, 0, 0});
        panel.setBackground(bg);
        int width = activity.getResources().getDisplayMetrics().widthPixels > dp(MAX_WIDTH_DP)
                ? dp(MAX_WIDTH_DP) : ViewGroup.LayoutParams.MATCH_PARENT;
        root.addView(panel, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20), dp(18), dp(20), dp(16));
        panel.addView(column, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Eyebrow, with the success tick at its end.
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        eyebrow = text(11, BANANA, Typeface.DEFAULT_BOLD, 1);
        eyebrow.setLetterSpacing(0.14f);
        head.addView(eyebrow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mark = new ImageView(activity);
        mark.setImageResource(R.drawable.ic_check);
        mark.setColorFilter(GREEN);
        mark.setVisibility(View.GONE);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(mark, new LinearLayout.LayoutParams(dp(22), dp(22)));
        column.addView(head, margins(0, 0, 0, 0));

        title = text(22, CREAM, Typeface.DEFAULT_BOLD, 3);
        ViewCompat.setAccessibilityHeading(title, true);
        column.addView(title, margins(0, dp(6), 0, 0));

        site = new LinearLayout(activity);
        site.setOrientation(LinearLayout.VERTICAL);
        site.setVisibility(View.GONE);
        siteLabel = text(15, CREAM, Typeface.DEFAULT_BOLD, 1);
        site.addView(siteLabel);
        siteLine = text(12, DIM, Typeface.MONOSPACE, 1);
        siteLine.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        site.addView(siteLine);
        column.addView(site, margins(0, dp(10), 0, 0));

        small = text(13, DIM, Typeface.DEFAULT, 3);
        small.setVisibility(View.GONE);
        column.addView(small, margins(0, dp(6), 0, 0));

        error = text(14, WARM, Typeface.DEFAULT, 0);
        error.setVisibility(View.GONE);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        column.addView(error, margins(0, dp(10), 0, 0));

        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        column.addView(body, margins(0, dp(16), 0, 0));

        note = new LinearLayout(activity);
        note.setOrientation(LinearLayout.HORIZONTAL);
        note.setVisibility(View.GONE);
        noteIcon = new ImageView(activity);
        noteIcon.setAlpha(0.65f);
        noteIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(16), dp(16));
        iconLp.setMargins(0, dp(2), dp(10), 0);
        note.addView(noteIcon, iconLp);
        noteText = text(13, DIM, Typeface.DEFAULT, 0);
        note.addView(noteText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        column.addView(note, margins(0, dp(14), 0, 0));

        actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        primary = button(null, Style.PRIMARY, () -> {
            if (primaryAction != null) primaryAction.run();
        });
        primary.setVisibility(View.GONE);
        actions.addView(primary, margins(0, 0, 0, 0));
        quiet = button("Cancel", Style.QUIET, onCancel);
        actions.addView(quiet, margins(0, dp(6), 0, 0));
        column.addView(actions, margins(0, dp(16), 0, 0));

        // The panel keeps clear of the system bars, the cutout and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            inset(insets);
            return insets;
        });
    }

    /** A sheet laid over the activity's content once {@link #show} is called. */
    public static Sheet overlay(Activity activity, Runnable onCancel) {
        return new Sheet(activity, onCancel, false);
    }

    /**
     * A sheet that is the whole content of a see-through activity, shown at once. Its scrim
     * ignores taps; the activity handles Back itself.
     */
    public static Sheet window(Activity activity, Runnable onCancel) {
        Sheet s = new Sheet(activity, onCancel, true);
        Window w = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(w, false);
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
        }
        activity.setContentView(s.root);
        s.enter();
        return s;
    }

    // ---- showing and leaving ----------------------------------------------------------------

    /** Lays the overlay over the activity's content; the window form is already shown. */
    public void show() {
        if (showing) return;
        if (!window) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (root.getParent() == null) {
                content.addView(root, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            if (activity instanceof ComponentActivity) {
                back = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (onCancel != null) onCancel.run();
                    }
                };
                ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(back);
            }
        }
        enter();
    }

    /** Whether the sheet is up and not yet leaving. */
    public boolean showing() {
        return showing;
    }

    /** Takes the sheet away without running onCancel. Calling it again does nothing. */
    public void dismiss() {
        exit(null);
    }

    /**
     * Slides the sheet out, then runs {@code after} (the window form's activity finishes there).
     * A sheet already gone runs {@code after} at once.
     */
    public void exit(Runnable after) {
        if (!showing) {
            if (after != null) after.run();
            return;
        }
        showing = false;
        if (back != null) {
            back.remove();
            back = null;
        }
        panel.animate().cancel();
        panel.animate().translationY(Math.max(panel.getHeight(), dp(200))).setStartDelay(hold)
                .setDuration(180).setInterpolator(new AccelerateInterpolator()).start();
        root.animate().cancel();
        root.animate().alpha(0f).setStartDelay(hold).setDuration(180).withEndAction(() -> {
            if (!window && root.getParent() != null) ((ViewGroup) root.getParent()).removeView(root);
            if (after != null) after.run();
            // The sheet already played the way out; the activity needs no closing animation.
            if (window && activity.isFinishing()) activity.overridePendingTransition(0, 0);
        }).start();
    }

    /** Marks the request as done: a green tick, a confirming buzz, no more button taps. */
    public void success() {
        hold = 450;
        eyebrow.setTextColor(GREEN);
        mark.setVisibility(View.VISIBLE);
        mark.setScaleX(0.4f);
        mark.setScaleY(0.4f);
        mark.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        for (int i = 0; i < actions.getChildCount(); i++) actions.getChildAt(i).setEnabled(false);
        panel.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY);
        panel.announceForAccessibility("Done");
    }

    /** Marks the request as refused: a warm eyebrow, a shake and a rejecting buzz. */
    public void reject() {
        eyebrow.setTextColor(WARM);
        ObjectAnimator.ofFloat(panel, View.TRANSLATION_X, 0, dp(10), -dp(8), dp(5), -dp(2), 0)
                .setDuration(320).start();
        panel.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS);
    }

    // ---- the header ---------------------------------------------------------------------------

    public void eyebrow(String text) {
        eyebrow.setText(text);
    }

    public void title(String text) {
        title.setText(text);
        ViewCompat.setAccessibilityPaneTitle(root, text);
    }

    /** The site acted on, and an optional second line under it (an address, or who asked). */
    public void site(String label, String line) {
        site.setVisibility(View.VISIBLE);
        siteLabel.setText(label);
        siteLine.setText(line);
        siteLine.setVisibility(line == null ? View.GONE : View.VISIBLE);
    }

    /** A small dim line under the site; null hides it. */
    public void small(String text) {
        small.setText(text);
        small.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** The line under the header, in {@code color}; null hides it. */
    public void error(String text, int color) {
        error.setText(text);
        error.setTextColor(color);
        error.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** The body the caller fills; the header, note and buttons are not in it. */
    public LinearLayout body() {
        return body;
    }

    /** A dim note under the body, with an optional icon (0 for none); null hides it. */
    public void note(String text, int icon) {
        note.setVisibility(text == null ? View.GONE : View.VISIBLE);
        noteText.setText(text);
        noteIcon.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
        if (icon != 0) noteIcon.setImageResource(icon);
    }

    // ---- rows and cards -----------------------------------------------------------------------

    /**
     * A row: icon (0 for none), title, optional detail, optional state word at the end in
     * {@code stateColor}. With an action the row is a button that runs it; without, it only says.
     */
    public View row(int icon, String title, String detail, String state, int stateColor,
                    Runnable action) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(dp(56));
        r.setPadding(dp(14), dp(10), dp(14), dp(10));
        if (icon != 0) {
            ImageView i = new ImageView(activity);
            i.setImageResource(icon);
            i.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(24), dp(24));
            lp.setMarginEnd(dp(14));
            r.addView(i, lp);
        }
        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        // The row speaks for itself (its content description), so its parts stay silent.
        words.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        TextView t = text(16, CREAM, Typeface.DEFAULT, 2);
        t.setText(title);
        words.addView(t);
        if (detail != null) {
            TextView d = text(13, DIM, Typeface.DEFAULT, 3);
            d.setText(detail);
            words.addView(d);
        }
        r.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (state != null) {
            TextView s = text(11, stateColor, Typeface.DEFAULT_BOLD, 1);
            s.setLetterSpacing(0.1f);
            s.setText(state);
            s.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(dp(10));
            r.addView(s, lp);
        }
        r.setContentDescription(title + (detail != null ? ", " + detail : "")
                + (state != null ? ", " + state : ""));
        r.setScreenReaderFocusable(true);
        if (action != null) {
            r.setForeground(ripple(0));
            r.setOnClickListener(tap(action));
            asButton(r);
        }
        return r;
    }

    /** Rows stacked in one rounded card, a hairline between each two. */
    public View card(List<View> rows) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(round(INK, dp(16), LINE, dp(1)));
        c.setPadding(dp(1), dp(1), dp(1), dp(1));
        c.setClipToOutline(true);
        GradientDrawable hairline = round(LINE, 0, 0, 0);
        hairline.setSize(1, Math.max(1, dp(1)));
        c.setDividerDrawable(hairline);
        c.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        for (View r : rows) c.addView(r, margins(0, 0, 0, 0));
        return c;
    }

    // ---- buttons ------------------------------------------------------------------------------

    /** Shows the primary button; a null action, or enabled false, leaves it as a disabled label. */
    public void primary(String label, Runnable action, boolean enabled) {
        primaryAction = action;
        primary.setText(label);
        primary.setVisibility(View.VISIBLE);
        enablePrimary(enabled);
    }

    public void enablePrimary(boolean enabled) {
        boolean on = enabled && primaryAction != null;
        primary.setEnabled(on);
        primary.setAlpha(on ? 1f : 0.5f);
    }

    public void hidePrimary() {
        primary.setVisibility(View.GONE);
    }

    /**
     * Relabels the quiet button, which runs onCancel. {@code outlined} draws it as an outline
     * button, for when it is the sheet's own way out rather than a side exit.
     */
    public void quiet(String label, boolean outlined) {
        quiet.setText(label);
        style(quiet, outlined ? Style.OUTLINE : Style.QUIET);
        quiet.setVisibility(View.VISIBLE);
        quiet.setEnabled(true);
    }

    /** Removes the quiet button, for sheets whose own buttons cover every answer. */
    public void noQuiet() {
        quiet.setVisibility(View.GONE);
    }

    /** Adds a button after the primary one and before the quiet one. */
    public TextView add(String label, Style style, Runnable action) {
        TextView b = button(label, style, action);
        actions.addView(b, actions.indexOfChild(quiet), margins(0, dp(8), 0, 0));
        return b;
    }

    // ---- helpers ------------------------------------------------------------------------------

    public Activity activity() {
        return activity;
    }

    public int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Full width, wrapped height, with the given margins in pixels. */
    public LinearLayout.LayoutParams margins(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(left, top, right, bottom);
        return lp;
    }

    /** A text view at {@code sp}, in {@code color}; {@code lines} above 0 caps the lines. */
    public TextView text(int sp, int color, Typeface face, int lines) {
        TextView t = new TextView(activity);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(face);
        if (lines > 0) {
            t.setMaxLines(lines);
            t.setEllipsize(TextUtils.TruncateAt.END);
        }
        return t;
    }

    /** A rounded rectangle: fill, corner radius and an optional stroke (width 0 for none). */
    public static GradientDrawable round(int fill, int radius, int stroke, int strokeWidth) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        if (strokeWidth > 0) g.setStroke(strokeWidth, stroke);
        return g;
    }

    /** Has screen readers call the view a button. */
    public static void asButton(View view) {
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
    }

    private TextView button(String label, Style style, Runnable action) {
        TextView b = text(15, CREAM, Typeface.DEFAULT_BOLD, 2);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(48));
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        b.setText(label);
        style(b, style);
        b.setOnClickListener(tap(action));
        asButton(b);
        return b;
    }

    private void style(TextView b, Style style) {
        b.setTextColor(style == Style.PRIMARY ? INK : style == Style.OUTLINE ? CREAM : DIM);
        b.setBackground(style == Style.PRIMARY ? round(BANANA, dp(14), 0, 0)
                : style == Style.OUTLINE ? round(Color.TRANSPARENT, dp(14), LINE, dp(1)) : null);
        b.setForeground(ripple(dp(14)));
    }

    /** A touch ripple, clipped to a rounded shape, or to the view's bounds for radius 0. */
    private Drawable ripple(int radius) {
        Drawable mask = radius > 0 ? round(Color.WHITE, radius, 0, 0) : new ColorDrawable(Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(0x33F4E7C6), null, mask);
    }

    /** A click that runs {@code action} only while the sheet shows, so a leaving sheet is inert. */
    private View.OnClickListener tap(Runnable action) {
        return v -> {
            if (showing && action != null) action.run();
        };
    }

    private void enter() {
        showing = true;
        WindowInsetsCompat now = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        if (now != null) inset(now);
        ViewCompat.requestApplyInsets(root);
        root.setAlpha(0f);
        root.animate().alpha(1f).setStartDelay(0).setDuration(180).start();
        // Starts below its own height once measured, then rises into place.
        OneShotPreDrawListener.add(panel, () -> {
            if (!showing) return; // already leaving
            panel.setTranslationY(panel.getHeight());
            panel.animate().translationY(0f).setStartDelay(0).setDuration(240)
                    .setInterpolator(new DecelerateInterpolator()).start();
        });
    }

    private void inset(WindowInsetsCompat insets) {
        Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
        root.setPadding(b.left, b.top, b.right, 0);
        column.setPadding(dp(20), dp(18), dp(20), dp(16) + b.bottom);
    }
}
