/*
 * Adapts the generic Sheet window to a passkey ceremony: it turns states such as waiting, asking,
 * busy, failed and succeeded into calls on the shared title, error, note and primary slots.
 * Account rows live in one vertical container that setAccount and setAccounts rebuild from
 * scratch. In selectable lists, a click restyles every row through select and reports the tapped
 * index through Pick.
 */
package lol.peelr.browser.passkey;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lol.peelr.browser.R;
import lol.peelr.browser.ui.Sheet;

/**
 * The passkey sheet's surface: the account rows and the notes used to say who
 * asked, what is kept and why a request is refused, built on {@link Sheet}.
 */
public final class PasskeySheet {

    private final Sheet sheet;
    /**
     * Added to the sheet body once; both account setters replace only its children.
     */
    private final LinearLayout accounts;
    /**
     * Holds only selectable rows, so select can restyle them all on a click. setAccount leaves it
     * empty.
     */
    private final List<View> rows = new ArrayList<>();

    /** A row tapped, by its index in the list it was built with. */
    public interface Pick { void picked(int index); }

    /**
     * onCancel is handed to Sheet.window and is the action the window runs to dismiss the sheet.
     */
    public PasskeySheet(Activity activity, Runnable onCancel) {
        sheet = Sheet.window(activity, onCancel);
        sheet.eyebrow("PEELR · PASSKEY");
        accounts = new LinearLayout(activity);
        accounts.setOrientation(LinearLayout.VERTICAL);
        sheet.body().addView(accounts, sheet.margins(0, 0, 0, 0));
    }

    /** Shown while the request is being checked. */
    public void waiting(String title, String subtitle) {
        sheet.title(title);
        sheet.note(null, 0);
        sheet.error(subtitle, 0xA6F4E7C6);
        sheet.hidePrimary();
    }

    public void setTitle(String title) { sheet.title(title); }

    /** The site being reached, plus its origin when that differs from https://rp. */
    public void setSite(String rp, String origin) {
        String https = "https://" + rp;
        boolean app = origin != null && !origin.isEmpty() && !origin.equals(https);
        sheet.site(rp, app ? origin : null);
        // Clears the line that waiting used for its subtitle.
        sheet.error(null, 0xFFE0571F);
    }

    /** "Asked by …" — the page, or the app and the domain it claims. */
    public void setAskedBy(String text) { sheet.small(text); }

    /** One account, shown but not selectable. */
    public void setAccount(String user, String displayName) {
        accounts.removeAllViews();
        rows.clear();
        accounts.addView(row(user, displayName, false));
    }

    /** A list of accounts to choose from: each item is {first line, second line}. */
    public void setAccounts(List<String[]> items, Pick pick) {
        accounts.removeAllViews();
        rows.clear();
        for (int i = 0; i < items.size(); i++) {
            final View row = row(items.get(i)[0], items.get(i)[1], true);
            final int n = i;
            // The clicked row is compared by identity, so exactly one row is marked before the
            // index is reported.
            row.setOnClickListener(v -> {
                for (View r : rows) select(r, r == v);
                pick.picked(n);
            });
            rows.add(row);
            accounts.addView(row, sheet.margins(0, i == 0 ? 0 : sheet.dp(8), 0, 0));
        }
    }

    /** What Peelr keeps for this, or nothing. */
    public void setNote(String text) { sheet.note(text, text == null ? 0 : R.drawable.ic_bar_lock); }

    public void setPrimary(String label, Runnable action, boolean enabled) {
        sheet.primary(label, action, enabled);
    }

    public void enablePrimary(boolean enabled) { sheet.enablePrimary(enabled); }

    /** Turns the primary button into a disabled status label. */
    public void busy(String label) { sheet.primary(label, null, false); }

    /** Shows a refusal with only a Close action left. */
    public void failed(String title, String why) {
        sheet.title(title);
        sheet.error(why, 0xFFE0571F);
        sheet.hidePrimary();
        sheet.note(null, 0);
        sheet.quiet("Close", true);
        sheet.reject();
    }

    /** Shows the success state. */
    public void succeeded() { sheet.success(); }

    /** Closes the sheet, then runs {@code after}. */
    public void exit(Runnable after) { sheet.exit(after); }

    /** An account row: a letter badge, then up to two lines; optionally selectable. */
    private View row(String primary, String secondary, boolean selectable) {
        // The first line falls back to secondary when primary is null or empty. The second line is
        // dropped when it is empty or repeats the first. For example, ("", "qa_user") gives first
        // "qa_user" and no second line.
        Activity a = sheet.activity();
        String first = (primary != null && !primary.isEmpty()) ? primary : secondary;
        String second = (secondary != null && !secondary.isEmpty() && !secondary.equals(first))
                ? secondary : null;

        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(sheet.dp(56));
        r.setPadding(sheet.dp(12), sheet.dp(10), sheet.dp(12), sheet.dp(10));
        r.setBackground(Sheet.round(0xFF13110C, sheet.dp(14), 0xFF2E2A1C, sheet.dp(1)));

        TextView letter = sheet.text(16, 0xFF13110C, Typeface.DEFAULT_BOLD, 1);
        letter.setGravity(Gravity.CENTER);
        letter.setBackground(Sheet.round(0xFFFFD23F, sheet.dp(18), 0, 0));
        letter.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Takes one whole code point, so a first character outside the BMP is not split in half.
        // Empty input shows "?".
        letter.setText((first == null || first.isEmpty()
                ? "?" : first.substring(0, first.offsetByCodePoints(0, 1))).toUpperCase(Locale.ROOT));
        r.addView(letter, new LinearLayout.LayoutParams(sheet.dp(36), sheet.dp(36)));

        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(sheet.dp(12), 0, 0, 0);
        TextView p = sheet.text(16, 0xFFF4E7C6, Typeface.DEFAULT, 0);
        p.setSingleLine(true);
        p.setEllipsize(TextUtils.TruncateAt.END);
        p.setText(first == null || first.isEmpty() ? "(no name)" : first);
        text.addView(p);
        if (second != null) {
            TextView s = sheet.text(13, 0xA6F4E7C6, Typeface.DEFAULT, 0);
            s.setSingleLine(true);
            s.setEllipsize(TextUtils.TruncateAt.END);
            s.setText(second);
            text.addView(s);
        }
        r.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // The talkback label carries both lines; the visual is decoration.
        r.setContentDescription("Account " + p.getText()
                + (second != null ? ", " + second : ""));

        if (selectable) {
            r.setClickable(true);
            r.setFocusable(true);
            r.setForeground(a.getDrawable(ripple(a)));
            r.setClipToOutline(true);
            // The tick is found again by its "check" tag in select. It starts INVISIBLE rather
            // than GONE, so showing it does not shift the text.
            ImageView tick = new ImageView(a);
            tick.setImageResource(R.drawable.ic_check);
            tick.setVisibility(View.INVISIBLE);
            tick.setTag("check");
            tick.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            r.addView(tick, new LinearLayout.LayoutParams(sheet.dp(20), sheet.dp(20)));
            Sheet.asButton(r);
        }
        return r;
    }

    /** Marks one row selected, the rest not. */
    private void select(View row, boolean on) {
        // The selected row gets a thicker 2dp border with a different fill and stroke. Every other
        // row returns to the same style that row() gives it.
        row.setBackground(Sheet.round(on ? 0xFF241F12 : 0xFF13110C,
                sheet.dp(14), on ? 0xFFFFD23F : 0xFF2E2A1C, sheet.dp(on ? 2 : 1)));
        row.setSelected(on);
        View tick = row.findViewWithTag("check");
        if (tick != null) tick.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a drawable resource id for the
     * ripple foreground.
     */
    private static int ripple(Activity a) {
        TypedValue tv = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        return tv.resourceId;
    }
}
