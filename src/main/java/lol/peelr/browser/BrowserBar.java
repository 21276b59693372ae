/*
 * Builds the browser's top row in code: back, forward, an address pill, reload/stop, menu,
 * minimize and close, plus a find strip sharing the same row, with a thin load bar below. The
 * activity pushes page state in through update, progress and findResult, and taps flow back out
 * through Host or Finder. layoutChrome alone decides which row children are visible. It reads
 * three shared flags: address focus, whether a finder is set, and the compact width. wrap is
 * called once to stack the bar above the content and to apply the window insets.
 */
package lol.peelr.browser;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import lol.peelr.browser.web.FindCount;

/**
 * The address/navigation bar and its find-in-page strip, with a page-load bar under
 * it. The find-in-page strip swaps in for the whole bar while open. Pure UI:
 * navigation goes through {@link Host}, find-in-page through {@link Finder}, and
 * state is pushed in through {@link #update} / {@link #progress}.
 */
public final class BrowserBar {

    /** The bar's tap actions, supplied by the activity. */
    public interface Host {
        void back();

        void forward();

        void reload();

        void stop();

        /** Open the menu (find, share, site settings). */
        void menu();

        /** Minimize the app. */
        void minimize();

        /** Close the page. */
        void close();

        /** Submit the address field's (trimmed, non-empty) text. */
        void go(String url);
    }

    /** The find-in-page engine. */
    public interface Finder {
        void query(String text);

        void next(boolean forward);

        void close();
    }

    /** Ink: the bar's own surface and the system bars. */
    static final int INK = 0xFF13110C;
    /** Cream: text on ink. */
    static final int CREAM = 0xFFF4E7C6;
    /** The page-load bar's track. */
    static final int LINE = 0xFF2E2A1C;
    /** Hints and the find count. */
    static final int DIM = 0x99F4E7C6;
    /** The page-load bar's fill. */
    static final int BANANA = 0xFFFFD23F;

    /** Below this bar width (dp) minimize leaves the bar (see {@link #minimizeInMenu}). */
    static final int COMPACT_DP = 400;

    private final Activity activity;
    private final Host host;
    private final LinearLayout bar;
    private final ImageButton back, forward, reloadStop, more, minimize, close;
    private final LinearLayout pill;
    private final ImageView security;
    private final EditText address;
    private final LinearLayout findRow;
    private final EditText findText;
    private final TextView findCount;
    private final ProgressBar progress;
    /**
     * The raw url last passed to update, never null. The field shows display(url) except while it
     * is being edited.
     */
    private String url = "";
    /**
     * loading is set by progress; compact starts false and is set by the layout listener;
     * canForward holds the last value given to update.
     */
    private boolean loading, compact, canForward;
    /**
     * Non-null exactly while find is open; every find action and the text watcher check it.
     */
    private Finder finder;

    public BrowserBar(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;

        bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setFocusable(true); // so "nothing selected" can hold focus (see dismissKeyboard)
        bar.setFocusableInTouchMode(true);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(INK);
        bar.setMinimumHeight(dp(56));
        back = button(R.drawable.ic_bar_back, "Back", v -> host.back());
        forward = button(R.drawable.ic_bar_forward, "Forward", v -> host.forward());
        reloadStop = button(R.drawable.ic_bar_reload, "Reload", v -> {
            // loading is flipped by progress, so this one button stops a load in flight and
            // reloads otherwise.
            if (loading) host.stop(); else host.reload();
        });
        more = button(R.drawable.ic_menu_more, "More: find, share, site settings", v -> {
            // Keyboard and address focus are dropped before the menu opens, so the chrome is back
            // in its resting layout.
            dismissKeyboard();
            host.menu();
        });
        minimize = button(R.drawable.ic_bar_minimize, "Minimize Peelr", v -> host.minimize());
        close = button(R.drawable.ic_bar_close, "Close page", v -> host.close());

        // The address pill: the security icon and the address field in one rounded frame.
        pill = new LinearLayout(activity);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setBackgroundResource(R.drawable.bar_pill);
        pill.setAddStatesFromChildren(true); // so the pill shows its children's focus state
        pill.setPadding(dp(10), 0, dp(4), 0);

        // Lock, open lock, or the Peelr mark for local pages (see update()).
        security = new ImageView(activity);
        security.setImageResource(R.drawable.ic_bar_peelr);
        pill.addView(security, new LinearLayout.LayoutParams(dp(16), dp(16)));

        address = new EditText(activity);
        address.setSingleLine(true);
        address.setBackground(null); // the pill IS the frame
        address.setTextColor(CREAM);
        address.setHintTextColor(DIM);
        address.setHighlightColor(0x66FFD23F);
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        address.setHint("Search or type an address");
        address.setEllipsize(TextUtils.TruncateAt.END);
        address.setSelectAllOnFocus(true);
        address.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setPadding(dp(8), dp(8), dp(8), dp(8)); // keep the pill's corners out of the text
        address.setOnFocusChangeListener((v, hasFocus) -> {
            // The full url while editing, the short display form otherwise
            address.setText(hasFocus && !display(url).isEmpty() ? url : display(url));
            // selectAll runs after setText, because setText replaces the text that the
            // select-on-focus setting had selected.
            if (hasFocus) address.selectAll();
            layoutChrome(); // the nav row makes way while editing
        });
        address.setOnEditorActionListener((v, actionId, event) -> {
            // Handles both the GO action and a hardware Enter. Only key-down counts, so one press
            // submits once.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_GO || enter) {
                // The text is read before dismissKeyboard, because the focus loss it causes
                // rewrites the field with the display form.
                String text = address.getText().toString().trim();
                dismissKeyboard();
                // Blank input only hides the keyboard and navigates nowhere.
                if (!text.isEmpty()) host.go(text);
                return true;
            }
            return false;
        });
        pill.addView(address, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        int slot = dp(40);
        bar.addView(back, new LinearLayout.LayoutParams(slot, slot));
        bar.addView(forward, new LinearLayout.LayoutParams(slot, slot));
        LinearLayout.LayoutParams pillLp =
                new LinearLayout.LayoutParams(0, dp(40), 1);
        pillLp.setMargins(dp(4), dp(8), dp(4), dp(8));
        bar.addView(pill, pillLp);
        bar.addView(reloadStop, new LinearLayout.LayoutParams(slot, slot));
        bar.addView(more, new LinearLayout.LayoutParams(slot, slot));
        bar.addView(minimize, new LinearLayout.LayoutParams(slot, slot));
        bar.addView(close, new LinearLayout.LayoutParams(slot, slot));
        bar.setPadding(dp(4), 0, dp(4), 0);

        // The find-in-page strip takes over the whole bar while open (see layoutChrome).
        findRow = new LinearLayout(activity);
        findRow.setOrientation(LinearLayout.HORIZONTAL);
        findRow.setGravity(Gravity.CENTER_VERTICAL);
        findRow.setVisibility(View.GONE);

        LinearLayout findPill = new LinearLayout(activity);
        findPill.setOrientation(LinearLayout.HORIZONTAL);
        findPill.setGravity(Gravity.CENTER_VERTICAL);
        findPill.setBackgroundResource(R.drawable.bar_pill);
        findPill.setAddStatesFromChildren(true);
        findPill.setPadding(dp(12), 0, dp(10), 0);

        findText = new EditText(activity);
        findText.setSingleLine(true);
        findText.setBackground(null);
        findText.setTextColor(CREAM);
        findText.setHintTextColor(DIM);
        findText.setHighlightColor(0x66FFD23F);
        findText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        findText.setHint("Find in page");
        findText.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        findText.setInputType(InputType.TYPE_CLASS_TEXT);
        findText.setPadding(0, dp(8), dp(8), dp(8)); // keep the pill's corners out of the text
        findText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (finder == null) return; // find isn't open
                // Clear the count until the new query's result lands rather than
                // show the previous query's count.
                findResult(0, 0, false);
                // A query goes out on every edit, including deleting back to an empty string.
                finder.query(s.toString());
            }
        });
        findText.setOnEditorActionListener((v, actionId, event) -> {
            // Any editor action, search or Enter, steps to the next match.
            if (finder != null) finder.next(true);
            return true; // keep the soft keyboard up for walking the hits
        });
        findPill.addView(findText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        findCount = new TextView(activity);
        findCount.setTextColor(DIM);
        findCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        findCount.setTypeface(Typeface.MONOSPACE);
        // A live region so each count change is announced (spoken text set in findResult).
        findCount.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        findPill.addView(findCount);

        LinearLayout.LayoutParams findPillLp =
                new LinearLayout.LayoutParams(0, dp(40), 1);
        findPillLp.setMargins(dp(4), dp(8), dp(4), dp(8));
        findRow.addView(findPill, findPillLp);
        // Previous, then next.
        findRow.addView(button(R.drawable.ic_bar_up, "Previous match",
                v -> {
                    if (finder != null) finder.next(false);
                }),
                new LinearLayout.LayoutParams(slot, slot));
        findRow.addView(button(R.drawable.ic_bar_down, "Next match",
                v -> {
                    if (finder != null) finder.next(true);
                }),
                new LinearLayout.LayoutParams(slot, slot));
        // The close X names ITS action (close find).
        findRow.addView(button(R.drawable.ic_bar_close, "Close find", v -> hideFind()),
                new LinearLayout.LayoutParams(slot, slot));
        // findRow is a child of bar like the nav buttons, which is why layoutChrome must hide all
        // the others while it shows.
        bar.addView(findRow, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Re-layout the chrome when the bar's width crosses COMPACT_DP.
        bar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Layout bounds are in pixels, so the threshold is converted. At density 2.75, 400 dp
            // is 1100 px, so a 1080 px bar counts as compact.
            boolean narrow = r - l < dp(COMPACT_DP);
            // Only a crossing of the threshold acts, so ordinary relayouts cause no further work.
            if (narrow != compact) {
                compact = narrow;
                // Posted because layoutChrome changes visibility, which requests a new layout and
                // should not run inside this layout callback.
                v.post(this::layoutChrome);
            }
        });

        // The page-load bar: determinate, 3 dp, banana while loading, invisible otherwise.
        progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        // With a max of 100, the percent passed to progress maps straight onto the fill.
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(BANANA));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
        progress.setVisibility(View.INVISIBLE);

        // Starts with an empty field, back paled, forward gone and the open-lock icon, since an
        // empty url has no https scheme.
        update("", false, false);
    }

    /** The activity's full-screen root: the bar above the content, the page-load bar
     *  over the content's top edge, and the system bar, cutout and keyboard insets
     *  handled here. */
    public View wrap(View content) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(INK);
        root.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout host = new FrameLayout(activity);
        host.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP);
        // The negative margin pulls the 3 dp load bar up 1 dp, over the bottom edge of the bar
        // row.
        progressLp.topMargin = -dp(1); // overlap the bar's edge by 1 dp
        host.addView(progress, progressLp);
        root.addView(host, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Edge to edge, with light system bar icons on the ink.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().getDecorView(); // the insets controller reads the installed decor
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(activity.getWindow(), root);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
        // On API 35 and later the bar colors are not set here. The root's INK background shows
        // behind the transparent system bars instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            activity.getWindow().setStatusBarColor(INK);
            activity.getWindow().setNavigationBarColor(INK);
        }

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Replaces the constructor's padding. The bar keeps its 4 dp sides plus any side
            // inset, and gains the status bar or cutout height on top, so its INK fills behind the
            // status bar.
            bar.setPadding(dp(4) + bars.left, bars.top, dp(4) + bars.right, 0);
            // The bottom padding is the taller of navigation bar and keyboard, not their sum.
            // Example: nav 48 px and keyboard 900 px give 900, so the page ends just above the
            // keyboard.
            v.setPadding(0, 0, 0, Math.max(bars.bottom, ime.bottom));
            // The content gets the same side insets as the bar, so side cutouts and side
            // navigation bars don't cover the page.
            host.setPadding(bars.left, 0, bars.right, 0);
            // Consumed here, so child views do not pad for the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
        // Puts initial focus on the bar, so the address field starts unfocused and the nav row is
        // shown.
        bar.requestFocus();
        return root;
    }

    /** Apply the page's state: url (never clobbering an edit in progress), back
     *  enablement, forward visibility and the security icon. */
    public void update(String url, boolean canBack, boolean canForward) {
        this.url = url == null ? "" : url;
        // Skipped while the field has focus, so page events never overwrite typing. The new url
        // still becomes the shown text when focus leaves.
        if (!address.hasFocus()) address.setText(display(this.url));
        // Back pales but stays in place; forward leaves the row when it can't go (see layoutChrome).
        back.setEnabled(canBack);
        back.setAlpha(canBack ? 1f : 0.3f);
        this.canForward = canForward;
        // Re-run so that forward's visibility follows the new canForward.
        layoutChrome();
        // Page security signal from the URL's scheme and host.
        Uri u = Uri.parse(this.url);
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        String host = u.getHost() == null ? "" : u.getHost();
        // Localhost and hosts with the local-page suffix get the mark icon. https gets the lock,
        // and every other scheme the open lock.
        boolean local = host.equals("localhost") || host.endsWith("rs.peelr.invalid");
        security.setImageResource(local ? R.drawable.ic_bar_peelr
                : scheme.equals("https") ? R.drawable.ic_bar_lock : R.drawable.ic_bar_unlocked);
        security.setContentDescription(scheme.equals("https") ? "Secure" : "Not secure");
    }

    /** Page-load progress: fill the bar under the toolbar (invisible at 100) and swap
     *  the reload/stop button. */
    public void progress(int percent) {
        // Only values below 100 count as loading. 100 hides the bar and turns the button back into
        // reload.
        loading = percent < 100;
        progress.setProgress(percent);
        progress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        reloadStop.setImageResource(loading ? R.drawable.ic_bar_stop : R.drawable.ic_bar_reload);
        reloadStop.setContentDescription(loading ? "Stop" : "Reload");
    }

    /** Is the address field being edited? */
    public boolean editing() {
        return address.hasFocus();
    }

    /** Is minimize left out of the bar (compact width), so the menu should carry it? */
    public boolean minimizeInMenu() {
        return compact;
    }

    /** Open find-in-page against {@code finder}: the strip takes the whole bar with
     *  focus in its field and the keyboard shown. */
    public void showFind(Finder finder) {
        // Set first: layoutChrome reads it to give the strip the whole row, and the text watcher
        // forwards edits only while it is set.
        this.finder = finder;
        findText.setText("");
        findCount.setText("");
        layoutChrome();
        findText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Posted so the keyboard request runs after the focus change has taken effect.
            findText.post(() -> imm.showSoftInput(findText, InputMethodManager.SHOW_IMPLICIT));
        }
    }

    public boolean finding() {
        return finder != null;
    }

    /** Close find: the keyboard yields, the strip folds back to the chrome, and the
     *  finder (if any) is closed. */
    public void hideFind() {
        Finder closing = finder;
        // Cleared before the strip folds back, so layoutChrome restores the chrome. The old finder
        // is closed last, once the UI is settled.
        finder = null;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(findText.getWindowToken(), 0);
        }
        findText.clearFocus();
        layoutChrome();
        if (closing != null) {
            closing.close();
        }
    }

    /** The engine's find tally for the strip's count; {@link FindCount} formats the
     *  label and the spoken text. */
    public void findResult(int position, int matches, boolean nextResult) {
        // The watcher also calls this with (0, 0, false) to blank the count while a new query is
        // pending.
        String query = findText.getText().toString();
        findCount.setText(FindCount.label(query, position, matches, nextResult));
        findCount.setContentDescription(FindCount.spoken(query, position, matches, nextResult));
        // no matches for a non-empty query reads warm; everything else dim
        findCount.setTextColor(matches == 0 && nextResult && !query.isEmpty() ? 0xFFE0571F : DIM);
    }

    /** Yield the keyboard and put focus on the bar ("nothing selected" as a quiet state,
     *  not the field left focused). */
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
        address.clearFocus(); // the focus listener restores the display text
        // The bar is focusable for this purpose, so focus leaves the field without landing on
        // another control.
        bar.requestFocus();
    }

    // --- local ---

    /** The bar's item visibility for the current state: the find strip alone while
     *  finding, the pill alone while editing the address, otherwise the nav row with
     *  forward only when it can go forward and minimize only when not compact. */
    private void layoutChrome() {
        // Checks run in priority order: the find strip, then the pill, then editing, then forward
        // and minimize. Example: not finding, not editing, compact and canForward false shows
        // back, the pill, reload/stop, more and close.
        boolean editing = address.hasFocus();
        boolean find = finder != null; // the strip owns the bar
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            boolean shown;
            if (child == findRow) {
                shown = find;
            } else if (find) {
                shown = false; // no chrome while finding
            } else if (child == pill) {
                shown = true;
            } else if (editing) {
                shown = false; // the pill takes the width from everything
            } else if (child == forward) {
                shown = canForward;
            } else if (child == minimize) {
                shown = !compact;
            } else {
                shown = true;
            }
            child.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /** The host name for display, without a leading www.; empty for local pages,
     *  rs://name/path for *.rs.peelr.invalid hosts. */
    static String display(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        Uri u = Uri.parse(url);
        String host = u.getHost() == null ? "" : u.getHost();
        if (host.equals("localhost")) {
            return "";
        }
        if (host.endsWith(".rs.peelr.invalid")) {
            String path = (u.getEncodedPath() == null || u.getEncodedPath().equals("/"))
                    ? "" : u.getEncodedPath();
            host = host.substring(0, host.length() - ".rs.peelr.invalid".length());
            return "rs://" + host + path;
        }
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        // A url without a host, such as about:blank, comes back unchanged.
        return host.isEmpty() ? url : host;
    }

    private ImageButton button(int icon, String what, View.OnClickListener action) {
        ImageButton b = new ImageButton(activity);
        b.setImageResource(icon);
        b.setContentDescription(what);
        b.setScaleType(ImageView.ScaleType.CENTER);
        // Resolves the theme's borderless ripple, so each icon button shows touch feedback without
        // a square background.
        TypedValue ripple = new TypedValue();
        activity.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        b.setBackgroundResource(ripple.resourceId);
        b.setOnClickListener(action);
        // Tooltips are available from API 26 on; older devices rely on the content description
        // only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.setTooltipText(what);
        }
        return b;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 56 dp at density 2.625 is 147 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
