/*
 * Static helpers that hand the current page's text or address to the clipboard, the share sheet or
 * another app, using Notice to tell the user when no app can take it.
 */
package lol.peelr.browser.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import lol.peelr.browser.WebTabActivity;
import lol.peelr.browser.ui.Notice;

/**
 * Copy, share and open-elsewhere actions for the current page.
 */
public final class PageActions {

    private PageActions() {}

    public static void copy(Activity a, String label, String text) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE);
        // Without a clipboard service, nothing is copied and nothing is shown.
        if (cm == null) return;
        // label is also the notice text: "Link" gives "Link copied".
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
        // Newer Android versions show their own confirmation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            Notice.show(a, label + " copied");
    }

    public static void share(Activity a, String url, String subject) {
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        if (subject != null && !subject.isEmpty())
            send.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TITLE, subject);
        try {
            // A null chooser title leaves the system's own wording.
            a.startActivity(Intent.createChooser(send, null));
        } catch (Exception e) {
            Notice.show(a, "Nothing on this phone can share that.");
        }
    }

    /** An app chooser for where else the page opens, leaving out this
     *  browser's own tab activity. */
    public static void openElsewhere(Activity a, String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        Intent chooser = Intent.createChooser(view, "Open with");
        // Excluding WebTabActivity keeps this browser from offering the page back to itself.
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
            new Parcelable[]{
                new ComponentName(a, WebTabActivity.class)});
        try {
            a.startActivity(chooser);
        } catch (Exception e) {
            Notice.show(a, "No other app on this phone opens that.");
        }
    }
}
