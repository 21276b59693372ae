/*
 * Builds and shows a sheet of actions for one page. A header names the page, and there is one row
 * for each item that MenuModel.items returns for the page's URL, tab kind and minimize setting.
 * Each row's tap first dismisses the sheet and then acts through the Page callbacks, the WebView,
 * or PageActions. The URL, title and shareable address are read once when the menu opens, so the
 * copy, share and open rows act on those captured values.
 */
package lol.peelr.browser.web;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import lol.peelr.browser.R;
import lol.peelr.browser.ui.Sheet;

/** The address bar's overflow menu. Everything happens to *this* page. */
public final class BrowserMenu {

    /** What the menu needs from the page it is shown for. */
    public interface Page {
        WebView web();
        /**
         * Passed to MenuModel.items together with the URL to decide which rows appear.
         */
        boolean webTab();
        /**
         * Read once per opening to label the Desktop row; the row hands setDesktop the opposite of
         * this value.
         */
        boolean desktop();
        void setDesktop(boolean on);
        void find();
        void siteSettings();
        /** Whether "Minimize" appears in the menu. */
        boolean minimizeInMenu();
        /** Minimize Peelr. */
        void minimize();
    }

    private BrowserMenu() {}

    public static void show(Activity activity, Page page) {
        WebView web = page.web();
        String url = web.getUrl();

        // The sheet's own dismiss callback has to refer to the sheet, which doesn't exist until
        // overlay returns. A one-element array gives the lambda a final slot that it reads later.
        final Sheet[] ref = new Sheet[1];
        ref[0] = Sheet.overlay(activity, () -> ref[0].dismiss());
        Sheet sheet = ref[0];

        sheet.eyebrow("PEELR · PAGE");
        String title = web.getTitle();
        String origin = SiteOrigin.of(url);
        String address = MenuModel.shareable(url);
        // Title fallback: the trimmed page title if it has any non-space text, otherwise the
        // site's label, otherwise the fixed text. For example, a blank title on a page with an
        // origin shows the origin's label.
        sheet.title(title != null && !title.trim().isEmpty() ? title.trim()
                : origin != null ? SiteOrigin.label(origin) : "This page");
        // The site line appears only when the URL yields an origin; the header then shows the
        // label and the shareable address.
        if (origin != null) sheet.site(SiteOrigin.label(origin), address);

        List<View> actions = new ArrayList<>();
        // Row order follows the list from MenuModel.items. The switch only builds each row, and an
        // item without a case adds nothing.
        for (MenuModel.Item item : MenuModel.items(url, page.webTab(), page.minimizeInMenu())) {
            switch (item) {
                case FIND:
                    actions.add(sheet.row(
                            R.drawable.ic_menu_find, "Find in page", null, null, 0,
                            () -> { sheet.dismiss(); page.find(); }));
                    break;
                case MINIMIZE:
                    actions.add(sheet.row(
                            R.drawable.ic_bar_minimize, "Minimize Peelr", null, null, 0,
                            () -> { sheet.dismiss(); page.minimize(); }));
                    break;
                case DESKTOP: {
                    // The state is captured when the menu opens, so a tap always flips it relative
                    // to what the row showed.
                    boolean on = page.desktop();
                    View row = sheet.row(
                            R.drawable.ic_menu_desktop, "Desktop site",
                            on ? "This tab asks sites for their desktop layout" : null,
                            on ? "ON" : "OFF", on ? 0xFFFFD23F : 0xA6F4E7C6,
                            () -> { sheet.dismiss(); page.setDesktop(!on); });
                    // Spoken description carries the state, for example "Desktop site, off".
                    row.setContentDescription("Desktop site, " + (on ? "on" : "off"));
                    actions.add(row);
                    break;
                }
                case SITE_SETTINGS:
                    actions.add(sheet.row(
                            R.drawable.ic_menu_tune, "Site settings", "Camera, microphone, location", null, 0,
                            () -> { sheet.dismiss(); page.siteSettings(); }));
                    break;
                case RELOAD:
                    actions.add(sheet.row(
                            R.drawable.ic_bar_reload, "Reload", null, null, 0,
                            () -> { sheet.dismiss(); web.reload(); }));
                    break;
                case COPY_LINK:
                    actions.add(sheet.row(
                            R.drawable.ic_menu_copy, "Copy link", null, null, 0,
                            () -> { sheet.dismiss(); PageActions.copy(activity, "Link", address); }));
                    break;
                case SHARE:
                    actions.add(sheet.row(
                            R.drawable.ic_menu_share, "Share page", null, null, 0,
                            () -> { sheet.dismiss(); PageActions.share(activity, address, title); }));
                    break;
                case OPEN_ELSEWHERE:
                    actions.add(sheet.row(
                            R.drawable.ic_menu_open, "Open in another app", "Another browser, or the site's own app", null, 0,
                            () -> { sheet.dismiss(); PageActions.openElsewhere(activity, url); }));
                    break;
            }
        }
        // All action rows go into one card with zero margins. The Close button is added after the
        // card, and only then is the sheet shown.
        sheet.body().addView(sheet.card(actions), sheet.margins(0, 0, 0, 0));
        sheet.quiet("Close", false);
        sheet.show();
    }
}
