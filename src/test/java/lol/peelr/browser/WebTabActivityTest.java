/*
 * Tests the browser tab activity end to end under Robolectric. The activity is launched through
 * the manifest via Start, its WebView client callbacks are invoked by hand, and the UI is driven
 * by finding views by text or content description and clicking them. Helpers idle the main looper,
 * record calls that reach the WebView's provider, and reread SiteStore from disk. SiteStore's
 * singleton is cleared before each test so that remembered site permissions do not carry over.
 */
package lol.peelr.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import lol.peelr.browser.start.Start;
import lol.peelr.browser.web.PullRefresh;
import lol.peelr.browser.web.SitePermissions;
import lol.peelr.browser.web.SitePermissions.Decision;
import lol.peelr.browser.web.SitePermissions.Kind;
import lol.peelr.browser.web.SiteStore;

/** The tab started through the manifest, its engine callbacks driven by hand. */
@RunWith(RobolectricTestRunner.class)
public class WebTabActivityTest {

    /**
     * The launch page; its origin is the site whose permissions the tests read back.
     */
    static final String HOME = "https://www.example.org/a";
    static final SitePermissions.Scope TAB = SitePermissions.Scope.TAB;

    @Before
    public void freshStore() {
        // With the singleton cleared, the next SiteStore.get builds a new store from disk.
        ReflectionHelpers.setStaticField(SiteStore.class, "instance", null);
    }

    // ---- helpers: the manifest start, the engine, taps ----

    static Activity open(String url) throws Exception {
        // A VIEW intent in the BROWSABLE category, as a link from another app would send it.
        return Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    static void idle() {
        // Runs the main-looper work due within one second, so that posted UI updates and handler
        // messages have completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static List<WebView> webs(Activity a) {
        List<WebView> out = new ArrayList<>();
        // Tabs are the WebViews in the decor view's tree, in traversal order.
        for (View v : Start.views(a.getWindow().getDecorView())) if (v instanceof WebView w) out.add(w);
        return out;
    }

    static String last(WebView w) {
        return shadowOf(w).getLastLoadedUrl();
    }

    /** The engine moving to url: history entry, then the client's callbacks. */
    static void visit(WebView w, String url) {
        // Records the URL, adds a history entry so going back becomes possible, then reports the
        // visit as the client would.
        w.loadUrl(url);
        shadowOf(w).pushEntryToHistory(url);
        Start.page((Activity) w.getContext());
        shadowOf(w).getWebViewClient().doUpdateVisitedHistory(w, url, false);
    }

    /** Stands in for the engine behind w: records each call that reaches it. */
    static List<Object[]> engine(WebView w) throws Exception {
        List<Object[]> calls = new ArrayList<>();
        // mProvider is the delegate that WebView's public methods call into; a proxy records each
        // call and forwards it.
        Object deep = ReflectionHelpers.getField(w, "mProvider");
        Class<?> p = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(w, "mProvider", Proxy.newProxyInstance(p.getClassLoader(), new Class<?>[] {p},
                (o, m, args) -> {
                    // Only the first argument is kept, and null when there are none.
                    calls.add(new Object[] {m.getName(), args == null ? null : args[0]});
                    return m.invoke(deep, args);
                }));
        return calls;
    }

    static List<String> names(List<Object[]> calls) {
        List<String> out = new ArrayList<>();
        // String and Boolean arguments are appended, as in "findNext true"; others leave just the
        // method name.
        for (Object[] c : calls) out.add(c[0] + (c[1] instanceof String || c[1] instanceof Boolean ? " " + c[1] : ""));
        return out;
    }

    /** The topmost shown view labelled so, one that acts on a tap first. */
    static View find(Activity a, String label) {
        View hit = null, tappable = null;
        for (View v : Start.views(a.getWindow().getDecorView())) {
            if (!v.isShown()) continue;
            CharSequence d = v.getContentDescription();
            // A view matches by exact text, an equal content description, or one that starts with
            // the label and a comma, so "Camera" matches "Camera, allowed, tap to reset".
            if (v instanceof TextView t && t.getText().toString().equals(label) || d != null
                    && (d.toString().equals(label) || d.toString().startsWith(label + ","))) {
                hit = v;
                if (v.hasOnClickListeners()) tappable = v;
            }
        }
        // The last match in traversal is kept, and a clickable one is preferred over the label
        // beside it.
        return tappable != null ? tappable : hit;
    }

    static void tap(Activity a, String label) {
        View v = find(a, label);
        assertNotNull("no " + label, v);
        v.performClick();
        idle();
    }

    /** The titles of the rows the sheet now shows. */
    static List<String> rows(Activity a) {
        List<String> out = new ArrayList<>();
        // A row is a shown, clickable LinearLayout with a description; its title is the part
        // before the first comma.
        for (View v : Start.views(a.getWindow().getDecorView()))
            if (v.isShown() && v instanceof LinearLayout && v.hasOnClickListeners() && v.getContentDescription() != null)
                out.add(v.getContentDescription().toString().split(",")[0]);
        return out;
    }

    static boolean says(Activity a, String text) {
        for (View v : Start.views(a.getWindow().getDecorView()))
            if (v.isShown() && v instanceof TextView t && t.getText().toString().startsWith(text)) return true;
        return false;
    }

    static WebChromeClient chrome(WebView w) {
        return shadowOf(w).getWebChromeClient();
    }

    static String clip(Activity a) {
        // Reads the first item of the primary clip; this throws if nothing has been copied.
        return ((ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    static void menu(Activity a) {
        tap(a, "More: find, share, site settings");
    }

    static void back(Activity a) {
        ((androidx.activity.ComponentActivity) a).getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    static Intent started(Activity a) {
        // Each call takes one started intent off the queue; null when there is none left.
        return shadowOf(a).getNextStartedActivity();
    }

    static void type(Activity a, String text) {
        EditText e = null;
        // The first EditText in the tree is taken to be the address bar, and GO submits it.
        for (View v : Start.views(a.getWindow().getDecorView())) if (v instanceof EditText t) { e = t; break; }
        e.requestFocus();
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    static WebView popup(WebView opener) {
        WebView.WebViewTransport t = opener.new WebViewTransport();
        Message m = new Handler(Looper.getMainLooper()).obtainMessage();
        m.obj = t;
        // A user-gesture request; the activity answers true and fills the transport with the new
        // tab's WebView.
        assertTrue(chrome(opener).onCreateWindow(opener, false, true, m));
        idle();
        return t.getWebView();
    }

    /** Waits for the store's writes, then reads the answers back from disk as a new process would. */
    static SitePermissions disk(Activity a) throws Exception {
        ((ExecutorService) ReflectionHelpers.getField(SiteStore.get(a), "io")).submit(() -> {}).get();
        // Clearing the singleton makes the next get read the saved file anew.
        ReflectionHelpers.setStaticField(SiteStore.class, "instance", null);
        return SiteStore.get(a).perms;
    }

    // ---- the jobs ----

    /** Launch address (extra over data) and typed text; the bar's short host and lock. */
    @Test
    public void launchAndTypedAddress() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        assertEquals(HOME, last(w));
        assertEquals("example.org", Start.address(a));
        assertEquals("Secure (ic_bar_lock)", Start.security(a));
        type(a, "peelr tabs");
        assertEquals("https://duckduckgo.com/?q=peelr%20tabs", last(w));
        type(a, "example.com");
        assertEquals("https://example.com", last(w));
        type(a, "http://plain.example.net/x");
        Start.page(a);
        assertEquals("plain.example.net", Start.address(a));
        // An explicit http URL is kept and marked not secure.
        assertEquals("Not secure (ic_bar_unlocked)", Start.security(a));
        Activity b = Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME))
                .addCategory(Intent.CATEGORY_BROWSABLE).putExtra("url", "https://b.example.com/"));
        // The url extra wins over the intent's data.
        assertEquals("https://b.example.com/", last(Start.page(b)));
        // One tab activity: a later link reaches the running one and loads into its top tab.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                a.getPackageManager().getActivityInfo(new ComponentName(a, WebTabActivity.class), 0).launchMode);
        // Because of singleTask, a later VIEW intent reaches the running activity and loads in the
        // same WebView.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://later.example.com/")).addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(w, Start.page(a));
        assertEquals("https://later.example.com/", last(w));
    }

    /** Bar back, forward, reload, stop; system Back: address, history, finish. */
    @Test
    public void barAndSystemBack() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        // A second history entry after the visit below lets the Back button act.
        shadowOf(w).pushEntryToHistory(HOME);
        visit(w, "https://www.example.org/b");
        tap(a, "Back");
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        // Reports the return to HOME so that Forward becomes available.
        shadowOf(w).getWebViewClient().doUpdateVisitedHistory(w, HOME, false);
        tap(a, "Forward");
        assertEquals(1, shadowOf(w).getGoForwardInvocations());
        tap(a, "Reload");
        assertEquals(1, shadowOf(w).getReloadInvocations());
        List<Object[]> engine = engine(w);
        // At 40 percent progress the page is loading, so the reload control acts as Stop:
        // stopLoading is called and no reload is counted.
        chrome(w).onProgressChanged(w, 40);
        tap(a, "Stop");
        assertEquals(1, shadowOf(w).getReloadInvocations());
        assertTrue(names(engine).contains("stopLoading"));
        chrome(w).onProgressChanged(w, 100);
        // System Back: the address being edited yields first, then history, then the activity.
        find(a, "example.org").requestFocus();
        back(a);
        assertFalse(find(a, "example.org").hasFocus());
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        back(a);
        assertEquals(2, shadowOf(w).getGoBackInvocations());
        back(a);
        assertTrue(a.isFinishing());
    }

    /** A gesture window opens a tab over a paused one; Close page; the last tab finishes. */
    @Test
    public void tabs() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        Message m = new Handler(Looper.getMainLooper()).obtainMessage();
        m.obj = w.new WebViewTransport();
        // A request without a user gesture is refused and opens no tab.
        assertFalse(chrome(w).onCreateWindow(w, false, false, m));
        WebView child = popup(w);
        assertEquals(2, webs(a).size());
        // The opener is hidden and paused under the new tab.
        assertEquals(View.GONE, w.getVisibility());
        assertTrue(shadowOf(w).wasOnPauseCalled());
        assertEquals(View.VISIBLE, child.getVisibility());
        tap(a, "Close page");
        assertEquals(List.of(w), webs(a));
        assertEquals(View.VISIBLE, w.getVisibility());
        // Closing a tab destroys its WebView and shows the one beneath.
        assertTrue(shadowOf(child).wasDestroyCalled());
        WebView again = popup(w);
        // A page closing its own window does the same as Close page.
        chrome(again).onCloseWindow(again);
        assertEquals(List.of(w), webs(a));
        tap(a, "Close page");
        // Closing the last tab finishes the activity.
        assertTrue(a.isFinishing());
    }

    /** Menu Find, query, the engine's counts, previous/next, close (also by Back). */
    @Test
    public void findInPage() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        List<Object[]> engine = engine(w);
        menu(a);
        tap(a, "Find in page");
        EditText q = null;
        for (View v : Start.views(a.getWindow().getDecorView())) if (v instanceof EditText e && v.isShown()) q = e;
        assertTrue(q.isShown());
        q.setText("peel");
        // The listener the activity gave the WebView; it is called here as the engine would call
        // it.
        WebView.FindListener engineTells = ReflectionHelpers.getField(w, "mFindListener");
        engineTells.onFindResultReceived(2, 5, true);
        // The active index 2 is zero-based, so it shows as 3/5.
        assertTrue(says(a, "3/5"));
        tap(a, "Next match");
        tap(a, "Previous match");
        engineTells.onFindResultReceived(0, 0, true);
        assertTrue(says(a, "0/0"));
        tap(a, "Close find");
        assertFalse(q.isShown());
        // Only calls from the query on are checked: Next sends findNext true, Previous sends
        // false, and close sends clearMatches.
        assertEquals(List.of("findAllAsync peel", "findNext true", "findNext false", "clearMatches"),
                names(engine).subList(names(engine).indexOf("findAllAsync peel"), names(engine).size()));
        menu(a);
        tap(a, "Find in page");
        // Back closes the find bar and leaves the activity running.
        back(a);
        assertFalse(q.isShown());
        assertFalse(a.isFinishing());
    }

    /** The page menu's rows by address; copy link, share, open elsewhere. */
    @Test
    public void pageMenu() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        menu(a);
        assertEquals(List.of("Find in page", "Share page", "Copy link", "Open in another app", "Desktop site", "Reload",
                "Site settings", "Minimize Peelr"), rows(a));
        tap(a, "Share page");
        Intent share = started(a);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(HOME, send.getStringExtra(Intent.EXTRA_TEXT));
        menu(a);
        tap(a, "Open in another app");
        Intent other = started(a);
        assertEquals(Uri.parse(HOME), ((Intent) other.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // The chooser excludes this activity so the page is not offered back to the browser.
        assertEquals(new ComponentName(a, WebTabActivity.class),
                other.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)[0]);
        type(a, "http://localhost:8080/");
        Start.page(a);
        menu(a);
        // For a plain-http localhost page, share, copy, open-elsewhere and desktop rows are left
        // out.
        assertEquals(List.of("Find in page", "Reload", "Site settings", "Minimize Peelr"), rows(a));
        tap(a, "Close");
        type(a, "https://node.rs.peelr.invalid/p?q=1");
        Start.page(a);
        assertEquals("rs://node/p", Start.address(a));
        menu(a);
        assertEquals(List.of("Find in page", "Share page", "Copy link", "Reload", "Site settings", "Minimize Peelr"),
                rows(a));
        tap(a, "Copy link");
        assertEquals("rs://node/p?q=1", clip(a));
        // The sheet closes after copying.
        assertTrue(rows(a).isEmpty());
    }

    /** Desktop site on drops Android and Mobile and widens the viewport; off restores. */
    @Test
    public void desktopSite() throws Exception {
        String mobile = "Mozilla/5.0 (Linux; Android 15; Pixel) AppleWebKit/537.36 (KHTML, like Gecko) "
                + "Version/4.0 Chrome/131.0.0.0 Mobile Safari/537.36";
        // Set before launch so the tab starts from a known mobile user agent.
        ShadowWebSettings.setDefaultUserAgent(mobile);
        Activity a = open(HOME);
        WebView w = Start.page(a);
        menu(a);
        tap(a, "Desktop site");
        String ua = w.getSettings().getUserAgentString();
        assertFalse(ua, ua.contains("Android") || ua.contains("Mobile"));
        // The desktop string swaps the platform for X11 Linux x86_64 and keeps the Chrome version.
        assertTrue(ua.contains("X11; Linux x86_64") && ua.contains("Chrome/131.0.0.0"));
        assertTrue(w.getSettings().getUseWideViewPort());
        // Switching mode reloads the page once.
        assertEquals(1, shadowOf(w).getReloadInvocations());
        menu(a);
        // The row's description carries its state after the comma.
        assertNotNull(find(a, "Desktop site, on"));
        tap(a, "Desktop site");
        assertNotEquals(ua, w.getSettings().getUserAgentString());
        assertFalse(w.getSettings().getUseWideViewPort());
        // Off restores the mobile agent and turns the wide viewport and overview mode off.
        assertFalse(w.getSettings().getLoadWithOverviewMode());
    }

    /** Long-press on a link, an image and an image link, and what the rows do. */
    @Test
    public void longPress() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        press(w, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://b.example.com/x", null);
        assertEquals(List.of("Open in new tab", "Copy link", "Share link", "Download link"), rows(a));
        tap(a, "Open in new tab");
        assertEquals(2, webs(a).size());
        // The new tab loads the link.
        assertEquals("https://b.example.com/x", last(webs(a).get(1)));
        tap(a, "Close page");
        press(w, WebView.HitTestResult.IMAGE_TYPE, "https://img.example.com/p/cat.png", null);
        assertEquals(List.of("Open image in new tab", "Download image", "Share image", "Copy image link"), rows(a));
        tap(a, "Download image");
        DownloadManager dm = (DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE);
        // queued() is the id of the last download queued; its title is the last path segment.
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(queued()));
        assertEquals(Uri.parse("https://img.example.com/p/cat.png"), r.getUri());
        assertEquals("cat.png", r.getTitle().toString());
        press(w, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://img.example.com/d.png",
                "https://b.example.com/dog");
        // An image link gets the rows for both the image and the link: eight rows.
        assertEquals(8, rows(a).size());
        tap(a, "Copy image link");
        assertEquals("https://img.example.com/d.png", clip(a));
        // The menu closed after copying, so the same press is repeated.
        press(w, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://img.example.com/d.png", "https://b.example.com/dog");
        tap(a, "Share link");
        Intent send = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://b.example.com/dog", send.getStringExtra(Intent.EXTRA_TEXT));
        press(w, WebView.HitTestResult.SRC_ANCHOR_TYPE, "javascript:alert(1)", null);
        // A javascript: link gets no menu.
        assertTrue(rows(a).isEmpty());
    }

    /** Long-presses w where the engine hits type/extra; an anchor's href comes back by message. */
    static void press(WebView w, int type, String extra, String href) throws Exception {
        // Sets what the hit test reports, and records the provider's calls so the href request can
        // be answered.
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        List<Object[]> engine = engine(w);
        shadowOf(w).getOnLongClickListener().onLongClick(w);
        for (Object[] c : engine)
            if (c[0].equals("requestFocusNodeHref")) {
                Message m = (Message) c[1];
                // The activity asks for the anchor's href by message; the test fills in url (extra
                // when href is null) and title, then sends it.
                m.getData().putString("url", href != null ? href : extra);
                m.getData().putString("title", "A  title");
                m.sendToTarget();
            }
        idle();
    }

    /** A pull past the trigger at the top reloads; a short one does not. */
    @Test
    public void pullToRefresh() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        PullRefresh pull = null;
        for (View v : Start.views(a.getWindow().getDecorView())) if (v instanceof PullRefresh p) pull = p;
        // A 40-pixel pull is too short to reload; 400 pixels is past the trigger.
        drag(pull, w, 40);
        assertEquals(0, shadowOf(w).getReloadInvocations());
        drag(pull, w, 400);
        assertEquals(1, shadowOf(w).getReloadInvocations());
    }

    /** A steady drag as a WebView reports it: moves shorter than the touch slop, the top clamped after each. */
    static void drag(PullRefresh pull, WebView w, int by) {
        long t = SystemClock.uptimeMillis();
        // Half the touch slop, at least 1 pixel, so no single move counts as a drag on its own.
        int step = Math.max(1, ViewConfiguration.get(w.getContext()).getScaledTouchSlop() / 2);
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int y = 100 + step; y <= 100 + by; y += step) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
            // After each move the WebView reports an overscroll clamped in y at scroll 0, meaning
            // the page is at its top.
            ReflectionHelpers.callInstanceMethod(WebView.class, w, "onOverScrolled", ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, true));
        }
        // The finger lifts at the final position, with event times kept increasing.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 999, MotionEvent.ACTION_UP, 50, 100 + by, 0));
        idle();
    }

    /** The fullscreen view shown over the content; Back leaves it and tells the page. */
    @Test
    public void fullscreen() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        View video = new View(a);
        boolean[] told = {false};
        // The callback records that the page was told to leave fullscreen.
        chrome(w).onShowCustomView(video, () -> told[0] = true);
        assertTrue(video.isShown());
        FrameLayout content = a.findViewById(android.R.id.content);
        // The custom view is the last child of the content frame, so it is drawn over the page.
        assertEquals(video.getParent(), content.getChildAt(content.getChildCount() - 1));
        back(a);
        assertTrue(told[0]);
        // Back detaches the view, tells the page, and does not finish.
        assertNull(video.getParent());
        assertFalse(a.isFinishing());
    }

    /** An http(s) download is enqueued with name, cookies and agent; blob: refused; a blank tab closes. */
    @Test
    public void downloads() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        // The cookie must reach the download request's headers.
        CookieManager.getInstance().setCookie("https://files.example.com/", "sid=42");
        shadowOf(w).getDownloadListener().onDownloadStart("https://files.example.com/get?id=7", "AgentX",
                "attachment; filename=\"q3/re:port.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE);
        long first = queued();
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(first));
        assertEquals("re_port.pdf", r.getTitle().toString());
        assertEquals("application/pdf", r.getMimeType().toString());
        assertTrue(r.getRequestHeaders().toString(), r.getRequestHeaders().toString().contains("Cookie sid=42")
                && r.getRequestHeaders().toString().contains("User-Agent AgentX"));
        assertTrue(says(a, "Downloading re_port.pdf"));
        shadowOf(w).getDownloadListener().onDownloadStart("blob:https://www.example.org/1", "AgentX", null, null, 1);
        assertTrue(says(a, "This file was made by the page itself"));
        // A blob: URL only shows a message; the download count does not change.
        assertEquals(first, queued());
        WebView blank = popup(w);
        shadowOf(blank).getDownloadListener().onDownloadStart("https://files.example.com/b.zip", "AgentX", null, null, 1);
        // A download started in a blank popup is queued, and the blank tab closes.
        assertEquals(List.of(w), webs(a));
        assertEquals(first + 1, queued());
    }

    /** The sheet for an image input; picked files back to the page; a capture via FileProvider; cancel. */
    @Test
    public void fileInput() throws Exception {
        File captures = new File(RuntimeEnvironment.getApplication().getCacheDir(), "captures");
        captures.mkdirs();
        File stale = new File(captures, "IMG_1.jpg"), fresh = new File(captures, "IMG_2.jpg");
        stale.createNewFile();
        fresh.createNewFile();
        // Two days old: opening the activity deletes this capture and keeps the new one.
        stale.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        Activity a = open(HOME);
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
        WebView w = Start.page(a);
        // The camera feature and permission make "Take a photo" available.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> page = v -> got[0] = v;
        assertTrue(chrome(w).onShowFileChooser(w, page, params(false, true)));
        assertEquals(List.of("Take a photo", "Choose files"), rows(a));
        tap(a, "Choose files");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Intent picked = new Intent();
        picked.setClipData(new ClipData("f", new String[] {"image/*"}, new ClipData.Item(Uri.parse("content://x/1"))));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://x/2")));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
        // Several files picked through ClipData all reach the page, in order.
        assertEquals(List.of(Uri.parse("content://x/1"), Uri.parse("content://x/2")), Arrays.asList(got[0]));
        // With capture on, the camera opens straight away, without the sheet.
        chrome(w).onShowFileChooser(w, page, params(true, false));
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to a FileProvider URI for a file in cache/captures.
        assertEquals("lol.peelr.browser.fileprovider", out.getAuthority());
        // Writes one byte into the named file, as a camera app would.
        try (FileOutputStream f = new FileOutputStream(new File(new File(a.getCacheDir(), "captures"),
                out.getLastPathSegment()))) { f.write(1); }
        // The result has no data; the page gets the EXTRA_OUTPUT URI.
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        assertEquals(List.of(out), Arrays.asList(got[0]));
        chrome(w).onShowFileChooser(w, page, params(false, false));
        tap(a, "Cancel");
        // Cancel hands null to the page.
        assertNull(got[0]);
    }

    /** The id DownloadManager gave the last download queued. */
    static long queued() {
        // Reads the shadow's counter of enqueued downloads.
        return ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
    }

    static WebChromeClient.FileChooserParams params(boolean capture, boolean multiple) {
        // Accepts images only; mode and capture come from the arguments, and the rest is null.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Camera prompt; Allow grants and is remembered on disk; Don't allow blocks; Only this time; location. */
    @Test
    public void sitePermissions() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        Ask cam = new Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome(w).onPermissionRequest(cam);
        assertTrue(says(a, "Let this site use your camera?"));
        tap(a, "Allow");
        // Android's own permission is asked after, then the page gets the camera.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // After Allow, the activity requests the Android camera permission.
        assertEquals(List.of(android.Manifest.permission.CAMERA), List.of(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        idle();
        assertEquals("grant [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", cam.answer);
        // The answer is saved as ALLOW under the site's origin, without a trailing slash.
        assertEquals(Decision.ALLOW, disk(a).get(TAB, "https://www.example.org", Kind.CAMERA));
        Ask again = new Ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome(w).onPermissionRequest(again);
        assertFalse(says(a, "Let this site"));
        // A repeat request is answered from the saved choice, with no prompt.
        assertEquals(cam.answer, again.answer);
        Ask mic = new Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        mic.origin = "https://frame.example.net/";
        chrome(w).onPermissionRequest(mic);
        // A request from a frame names the frame's host in the prompt.
        assertTrue(says(a, "Asked by a frame inside it: frame.example.net"));
        tap(a, "Don't allow");
        assertEquals("deny", mic.answer);
        // The block is saved for the tab's site, not for the frame's origin.
        assertEquals(Decision.BLOCK, disk(a).get(TAB, "https://www.example.org", Kind.MICROPHONE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> geo = new ArrayList<>();
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> geo.add(origin + " " + allow + " " + retain);
        chrome(w).onGeolocationPermissionsShowPrompt("https://www.example.org", cb);
        tap(a, "Only this time");
        // Only this time allows without retaining, and nothing is saved: location stays ASK.
        assertEquals(List.of("https://www.example.org true false"), geo);
        assertEquals(Decision.ASK, disk(a).get(TAB, "https://www.example.org", Kind.LOCATION));
    }

    /** A page's request for media, as the engine hands it over; answer says how it was answered. */
    static final class Ask extends PermissionRequest {
        final String[] resources;
        /**
         * The origin defaults to HOME's site and can be changed per request.
         */
        String answer, origin = "https://www.example.org/";
        Ask(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        /**
         * Records the grant with the resources it named.
         */
        @Override public void grant(String[] r) { answer = "grant " + Arrays.toString(r); }
        @Override public void deny() { answer = "deny"; }
    }

    /** Site settings lists the remembered answers; reset one and reset all clear them on disk. */
    @Test
    public void siteSettings() throws Exception {
        Activity a = open(HOME);
        Start.page(a);
        String site = "https://www.example.org";
        // Saved answers are seeded directly, before the sheet is opened.
        SiteStore.get(a).perms.set(TAB, site, Kind.CAMERA, Decision.ALLOW);
        SiteStore.get(a).perms.set(TAB, site, Kind.MICROPHONE, Decision.BLOCK);
        menu(a);
        tap(a, "Site settings");
        assertNotNull(find(a, "Connection is secure"));
        assertNotNull(find(a, "Camera, allowed, tap to reset"));
        assertNotNull(find(a, "Microphone, blocked, tap to reset"));
        assertNotNull(find(a, "Location, ask"));
        // Tapping the Camera row resets it to ask, and on disk only the microphone answer is left.
        tap(a, "Camera");
        assertNotNull(find(a, "Camera, ask"));
        Map<Kind, Decision> left = disk(a).decided(TAB, site);
        assertEquals(Map.of(Kind.MICROPHONE, Decision.BLOCK), left);
        tap(a, "Reset all permissions for this site");
        assertNotNull(find(a, "Microphone, ask"));
        // With nothing saved, the reset-all row is no longer shown.
        assertNull(find(a, "Reset all permissions for this site"));
        assertTrue(disk(a).decided(TAB, site).isEmpty());
    }

    /** A mailto: link goes out as a VIEW intent and the WebView does not load it. */
    @Test
    public void otherSchemes() throws Exception {
        Activity a = open(HOME);
        WebView w = Start.page(a);
        // true means the WebView does not load the URL; a VIEW intent is started instead.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, link("mailto:ann@example.org")));
        Intent out = started(a);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("mailto:ann@example.org"), out.getData());
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, link("https://www.example.org/b")));
        // An https link loads in place and starts no intent.
        assertNull(started(a));
    }

    static WebResourceRequest link(String url) {
        // A main-frame GET with a user gesture, not a redirect, and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
