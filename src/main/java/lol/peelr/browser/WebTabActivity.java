/*
 * Runs a browser activity whose tabs are a stack of PeelrWebView pages inside one FrameLayout.
 * openTab pauses and hides the current top and pushes a new view; closeTab removes a view and, if
 * it was on top, shows and resumes the one beneath. The tabs list and the stack's children are
 * changed together, and top(), the last list entry, is what the toolbar, the menu, back handling
 * and pull-to-refresh all act on. setup wires each new view so that navigation, progress, find and
 * permission callbacks reach the bar only while that view is on top.
 */
package lol.peelr.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import lol.peelr.browser.passkey.InAppPasskeys;
import lol.peelr.browser.ui.Sheet;
import lol.peelr.browser.web.BackPlan;
import lol.peelr.browser.web.BrowserMenu;
import lol.peelr.browser.web.DesktopUa;
import lol.peelr.browser.web.Downloads;
import lol.peelr.browser.web.FileChooser;
import lol.peelr.browser.web.Fullscreen;
import lol.peelr.browser.web.HitMenu;
import lol.peelr.browser.web.PageActions;
import lol.peelr.browser.web.PeelrWebView;
import lol.peelr.browser.web.PermissionGate;
import lol.peelr.browser.web.PullRefresh;
import lol.peelr.browser.web.SiteOrigin;
import lol.peelr.browser.web.SitePermissions;

/**
 * WebTab: tabs, a back stack, desktop mode. Engine concerns come from shared helpers:
 *
 * <ul>
 *   <li>the engine view: {@link PeelrWebView}</li>
 *   <li>permissions: {@link PermissionGate}</li>
 *   <li>fullscreen: {@link Fullscreen}</li>
 *   <li>downloads: {@link Downloads}</li>
 *   <li>the menu: {@link BrowserMenu}</li>
 * </ul>
 *
 * It adds the tab stack, back handling ({@link BackPlan}), new-window interception, the long-press
 * menu and passkey support ({@link InAppPasskeys}).
 *
 * The stack is the whole tab model. Every page is its own view, only the top one is visible, and a
 * page below it is paused.
 */
public class WebTabActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "url";

    private BrowserBar bar;

    private Downloads   downloads;
    private FileChooser files;
    private PermissionGate           gate;
    private Fullscreen full;
    private PullRefresh pull;
    private FrameLayout                stack;
    /**
     * Tabs in order, oldest first; the last entry is the visible one. After onCreate the list is
     * never empty, because closing the last tab finishes the activity instead.
     */
    private final List<PeelrWebView>   tabs    = new ArrayList<>();
    /**
     * Views currently in desktop mode, matched by object identity; closeTab drops a view's entry
     * when the view is removed.
     */
    private final Set<WebView>         desktop = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The menu's view of this activity. Every method delegates to state the activity owns.
     */
    private final BrowserMenu.Page page = new BrowserMenu.Page() {
        // Every call resolves top() at the moment it runs, so a menu item acts on whichever tab is
        // visible when it is pressed.
        @Override public WebView web() { return top(); }
        @Override public boolean desktop() { return desktop.contains(top()); }
        @Override public void setDesktop(boolean on) { WebTabActivity.this.setDesktop(top(), on); }
        @Override public void find() { startFind(top()); }
        @Override public void siteSettings() { gate.siteSettings(top().getUrl()); }
        @Override public void minimize() { moveTaskToBack(true); }
        @Override public boolean minimizeInMenu() { return bar.minimizeInMenu(); }
        @Override public boolean webTab() { return true; }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        downloads = new Downloads(this);
        files = new FileChooser(this);
        gate = new PermissionGate(this, SitePermissions.Scope.TAB);
        full = new Fullscreen(this);
        // onDestroy calls the same sweep with 0.
        files.sweep(FileChooser.CAPTURE_MAX_AGE_MS);

        bar = new BrowserBar(this, new BrowserBar.Host() {
            // Toolbar back: history first, then closing a tab that is not the last; on the only
            // tab with no history it does nothing.
            @Override public void back()    { if (top().canGoBack()) top().goBack(); else if (tabs.size() > 1) closeTab(top()); }
            @Override public void forward() { if (top().canGoForward()) top().goForward(); }
            @Override public void reload()  { top().reload(); }
            @Override public void stop()    { top().stopLoading(); }
            // toUrl turns typed text into an http(s) URL or a search URL before loading.
            @Override public void go(String input) { top().loadUrl(toUrl(input)); }
            @Override public void minimize() { moveTaskToBack(true); }
            @Override public void close()   { closeTab(top()); }
            @Override public void menu()    { BrowserMenu.show(WebTabActivity.this, page); }
        });

        stack = new FrameLayout(this);
        // PullRefresh is given a supplier for top(), so it follows whichever tab is visible.
        pull = new PullRefresh(this, this::top, () -> top().reload());
        pull.addView(stack, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // bar.wrap(pull) places the bar around the pull view, and the result becomes the content
        // view.
        setContentView(bar.wrap(pull));

        // The first tab has to exist before the back callback or load(getIntent()) calls top(),
        // which would throw on an empty list.
        openTab();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                PeelrWebView t = top();
                // BackPlan.decide picks one action from fullscreen, find, address-editing, history
                // and tab-count state; any result not matched below finishes the activity.
                switch (BackPlan.decide(full.active(), bar.finding(), bar.editing(), t.canGoBack(), tabs.size())) {
                    case EXIT_FULLSCREEN -> full.exit();
                    case CLOSE_FIND      -> bar.hideFind();
                    case LEAVE_ADDRESS   -> bar.dismissKeyboard();
                    case GO_BACK         -> t.goBack();
                    case CLOSE_TAB       -> closeTab(t);
                    default              -> finish();
                }
            }
        });

        // Runs after openTab, so a launch URL goes into the first tab.
        load(getIntent());
    }

    /**
     * The visible tab is the top of the stack — everything else is paused.
     */
    private PeelrWebView top() {
        // Throws IndexOutOfBoundsException on an empty list; callers rely on openTab having run
        // and on closeTab never removing the last tab.
        return tabs.get(tabs.size() - 1);
    }

    /**
     * The finder is bound to the tab passed in rather than to top(), so openTab, and closeTab when
     * it removes the top, hide the find bar when the visible tab changes.
     */
    private void startFind(WebView tab) {
        bar.showFind(new BrowserBar.Finder() {
            @Override public void query(String q) {
                // An empty query clears the highlights instead of searching for an empty string.
                if (q.isEmpty()) tab.clearMatches(); else tab.findAllAsync(q);
            }
            @Override public void next(boolean forward) { tab.findNext(forward); }
            @Override public void close() { tab.clearMatches(); }
        });
    }

    // ── desktop mode ────────────────────────────────────────────────────────────────────────────

    private void setDesktop(WebView w, boolean on) {
        WebSettings s = w.getSettings();
        if (on) {
            desktop.add(w);
            // The desktop string is derived from the engine's default agent for this context.
            s.setUserAgentString(DesktopUa.of(WebSettings.getDefaultUserAgent(this)));
        } else {
            desktop.remove(w);
            s.setUserAgentString(null); // back to the engine's default user agent
        }
        // Wide viewport and overview mode are switched on and off together with the agent, so a
        // desktop-width page is drawn zoomed out to fit.
        s.setUseWideViewPort(on);
        s.setLoadWithOverviewMode(on);
        w.reload();
    }

    // ── the stack ───────────────────────────────────────────────────────────────────────────────

    private PeelrWebView openTab() {
        // The find bar is bound to the old top, so it is closed before that tab is hidden.
        if (bar.finding()) bar.hideFind();
        PeelrWebView tab = new PeelrWebView(this);
        setup(tab);
        // One page at a time: the one going to the back is paused and hidden.
        if (!tabs.isEmpty()) {
            PeelrWebView below = top();
            below.onPause();
            below.setVisibility(View.GONE);
        }
        tabs.add(tab);
        stack.addView(tab, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // nav runs after the add, once the new view is top(), so the bar shows the new tab's
        // state.
        nav(tab);
        // Progress is set to 100 here, replacing whatever the previous tab's load showed.
        bar.progress(100);
        return tab;
    }

    /**
     * Removes any tab, not just the top; only removing the top shows and resumes the next one.
     * Example: with tabs A, B, C and C visible, closing B leaves C showing, while closing C shows
     * and resumes B.
     */
    private void closeTab(WebView w) {
        int i = tabs.indexOf(w);
        // A view not in the list, such as one already closed, is ignored, so a repeated close has
        // no effect.
        if (i < 0) return;
        // The last tab is never removed; the activity finishes instead, which keeps top() valid.
        if (tabs.size() == 1) {
            finish();
            return;
        }
        // Computed before removal, while the index still refers to the old list.
        boolean top = i == tabs.size() - 1;
        if (top && bar.finding()) bar.hideFind();
        tabs.remove(i);
        // Desktop membership goes with the view, so the identity set holds only live tabs.
        desktop.remove(w);
        stack.removeView(w);
        // Destroy later on the main looper, after the view has left the stack.
        new Handler(Looper.getMainLooper()).post(w::destroy);
        if (top) {
            PeelrWebView t = top();
            t.setVisibility(View.VISIBLE);
            t.onResume();
            nav(t);
            // The bar takes the revealed tab's actual progress, which may be partway through a
            // load.
            bar.progress(t.getProgress());
        }
    }

    // ── one page, one engine ────────────────────────────────────────────────────────────────────

    private void setup(PeelrWebView w) {
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // No cleartext subresources on secure pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Pages cannot load file or content URIs through this view.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Multiple windows, geolocation and pinch zoom without on-screen zoom controls.
        s.setSupportMultipleWindows(true);
        s.setGeolocationEnabled(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);

        // Find-in-page results reach the bar only for the visible tab.
        w.setFindListener((active, count, done) -> {
            // Results from a tab that is not on top, or that arrive after the bar was closed, are
            // dropped.
            if (w == top() && bar.finding()) bar.findResult(active, count, done);
        });
        // Overscroll state feeds pull-to-refresh.
        w.setOverscroll(pull::arm);

        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Everything not http(s) is handed to the system as a browsable VIEW intent.
                Uri u = request.getUrl();
                // getScheme returns null when the URI has no scheme; the empty string then falls
                // through to the intent branch.
                String scheme = u.getScheme() == null ? "" : u.getScheme();
                // Returning false lets the WebView load http and https itself.
                if (scheme.equals("http") || scheme.equals("https")) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException ignored) {
                    // nothing installed for this scheme; the navigation simply does not happen
                }
                // True cancels the WebView navigation whether or not an app took the intent.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) { nav(view); }

            @Override
            public void onPageFinished(WebView view, String url) { nav(view); }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean reload) { nav(view); }
        });

        w.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                // Progress from tabs below is ignored; reaching 100 tells the pull view the load
                // is done.
                if (view != top()) return;
                bar.progress(progress);
                if (progress >= 100) pull.done();
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // FileChooser decides whether it handles the request and takes the callback.
                return files.show(view, cb, p);
            }

            // Only the page in view may prompt; a request from a tab below is denied.
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // deny() answers the engine, so the request is not left pending.
                if (w != top()) { req.deny(); return; }
                gate.onRequest(w, req);
            }

            @Override public void onPermissionRequestCanceled(PermissionRequest req) {
                gate.onCanceled(req);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // invoke with allow false and retain false refuses this prompt without remembering
                // the decision.
                if (w != top()) { cb.invoke(origin, false, false); return; }
                gate.onGeolocation(w, origin, cb);
            }

            @Override public void onGeolocationPermissionsHidePrompt() { gate.onGeolocationHide(); }

            @Override public void onShowCustomView(View view, CustomViewCallback callback) { full.show(view, callback); }
            @Override public void onHideCustomView() { full.hide(); }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message resultMsg) {
                // A window opened by a user gesture becomes a new tab; any other is refused.
                if (!gesture) return false;
                PeelrWebView child = openTab();
                // The engine puts a WebViewTransport in the message; setting the new tab on it and
                // sending the message is what attaches the popup to that tab.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(child);
                resultMsg.sendToTarget();
                return true;
            }

            // A page closing its own window closes its tab; if it is the only tab, the activity
            // finishes.
            @Override public void onCloseWindow(WebView view) { closeTab(view); }
        });

        // A tab left blank with no history after a download (a popup that only started it) is closed.
        w.setDownloadListener(downloads.listener(w, () -> {
            String url = w.getUrl();
            // A tab that has history or a real URL stays open.
            if (!w.canGoBack() && (url == null || url.isEmpty() || url.equals("about:blank"))) closeTab(w);
        }));

        w.setOnLongClickListener(v -> longPress(w));

        InAppPasskeys.install(this, w);
    }

    private void nav(WebView w) {
        // Covers the time before the first tab is added and callbacks from tabs that are not on
        // top.
        if (tabs.isEmpty() || w != top()) return;
        // Back is enabled when there is history or a tab to drop back to, matching what the
        // toolbar back does.
        bar.update(w.getUrl(), w.canGoBack() || tabs.size() > 1, w.canGoForward());
    }

    // ── the long-press menu ─────────────────────────────────────────────────────────────────────

    private boolean longPress(PeelrWebView w) {
        // Returning true consumes the long press; false leaves it to the default WebView handling.
        WebView.HitTestResult hit = w.getHitTestResult();
        int type = hit.getType();
        String extra = hit.getExtra();

        if (!HitMenu.candidate(type) || extra == null) return false;

        // A plain image needs no anchor lookup.
        if (type == WebView.HitTestResult.IMAGE_TYPE) {
            HitMenu hm = HitMenu.of(type, extra, null);
            if (hm == null) return false;
            showHitMenu(w, hm, null);
            return true;
        }

        // Otherwise the anchor's URL and title arrive asynchronously; the menu shows only if the
        // tab is still on top by then.
        if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE && HitMenu.of(type, extra, null) == null) return false;
        // Runs on the main thread once the engine fills the message with url and title; an empty
        // url is passed on as null.
        Handler h = new Handler(Looper.getMainLooper(), msg -> {
            String url = msg.getData().getString("url"), title = msg.getData().getString("title");
            HitMenu hm = HitMenu.of(type, extra, url == null || url.isEmpty() ? null : url);
            // The tab may have been covered or closed between the press and the reply, and then no
            // menu is shown.
            if (hm != null && w == top()) showHitMenu(w, hm, title);
            return true;
        });
        // The engine fills this message and sends it to h.
        w.requestFocusNodeHref(h.obtainMessage());
        return true;
    }

    private void showHitMenu(PeelrWebView w, HitMenu hm, String text) {
        // Array holder so the overlay's dismiss callback can reach the sheet it is created with.
        final Sheet[] box = new Sheet[1];
        Sheet s = Sheet.overlay(this, () -> box[0].dismiss());
        box[0] = s;

        // The eyebrow names the kind of target: link and image, link only, or image only.
        s.eyebrow(hm.link != null && hm.image != null ? "PEELR · IMAGE LINK"
                : hm.link != null ? "PEELR · LINK" : "PEELR · IMAGE");

        // Runs of whitespace collapse to one space; a 100-character title becomes 79 characters
        // plus an ellipsis, 80 in all.
        String label = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        if (label.length() > 80) label = label.substring(0, 79) + "…";
        // With no usable text the label falls back to the kind of target.
        if (label.isEmpty()) label = hm.link != null ? "Link" : "Image";
        s.title(label);

        // Show which site the menu acts on.
        String uri = hm.link != null ? hm.link : hm.image;
        String who = SiteOrigin.of(uri);
        // If SiteOrigin gives no origin, the raw URI is shown.
        s.site(who != null ? SiteOrigin.label(who) : uri, uri);

        List<View> rows = new ArrayList<>();
        // Read once, so downloads use the same user agent as the page, including in desktop mode.
        String ua = w.getSettings().getUserAgentString();
        // Rows follow the order of HitMenu's actions, and each row dismisses the sheet before it
        // acts.
        for (HitMenu.Action action : hm.actions) {
            switch (action) {
                case OPEN_TAB -> rows.add(s.row(R.drawable.ic_menu_tab, "Open in new tab", null, null, 0, () -> {
                    s.dismiss();
                    // openTab makes the new tab top before loading, so the tab that was pressed is
                    // paused.
                    openTab().loadUrl(hm.link);
                }));
                case COPY_LINK -> rows.add(s.row(R.drawable.ic_menu_copy, "Copy link", null, null, 0, () -> {
                    s.dismiss();
                    PageActions.copy(this, "Link", hm.link);
                }));
                case SHARE_LINK -> rows.add(s.row(R.drawable.ic_menu_share, "Share link", null, null, 0, () -> {
                    s.dismiss();
                    // The link is shared with the raw, untrimmed anchor text; the image is shared
                    // without text.
                    PageActions.share(this, hm.link, text);
                }));
                case DOWNLOAD_LINK -> rows.add(s.row(R.drawable.ic_menu_download, "Download link", null, null, 0, () -> {
                    s.dismiss();
                    downloads.save(hm.link, ua);
                }));
                case OPEN_IMAGE -> rows.add(s.row(R.drawable.ic_menu_image, "Open image in new tab", null, null, 0, () -> {
                    s.dismiss();
                    openTab().loadUrl(hm.image);
                }));
                case DOWNLOAD_IMAGE -> rows.add(s.row(R.drawable.ic_menu_download, "Download image", null, null, 0, () -> {
                    s.dismiss();
                    downloads.save(hm.image, ua);
                }));
                case SHARE_IMAGE -> rows.add(s.row(R.drawable.ic_menu_share, "Share image", null, null, 0, () -> {
                    s.dismiss();
                    PageActions.share(this, hm.image, null);
                }));
                case COPY_IMAGE -> rows.add(s.row(R.drawable.ic_menu_copy, "Copy image link", null, null, 0, () -> {
                    s.dismiss();
                    PageActions.copy(this, "Image link", hm.image);
                }));
            }
        }
        s.body().addView(s.card(rows), s.margins(0, 0, 0, 0));
        s.quiet("Close", false);
        s.show();
    }

    // ── intents arrive after launch, too ────────────────────────────────────────────────────────

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        load(intent);
    }

    /**
     * A url extra takes precedence over the intent data; with neither, the current tab is left
     * unchanged.
     */
    private void load(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null && intent.getData() != null) url = intent.getData().toString();
        // The URL loads into the current top tab rather than a new one, for the launch intent and
        // for later ones alike.
        if (url != null) top().loadUrl(toUrl(url));
    }

    static String toUrl(String input) {
        String u = input.trim();
        if (u.startsWith("https://") || u.startsWith("http://")) return u;
        if (!u.contains(" ") && u.contains(".")) return "https://" + u;
        return "https://duckduckgo.com/?q=" + Uri.encode(u);
    }

    // ── lifecycle end ───────────────────────────────────────────────────────────────────────────

    @Override
    protected void onDestroy() {
        // Destroys the remaining tabs; views closed earlier were already taken out of tabs and had
        // destroy posted.
        for (WebView w : tabs) w.destroy();
        // Sweeps with age 0, where startup used one day.
        if (files != null) files.sweep(0);
        super.onDestroy();
    }
}
