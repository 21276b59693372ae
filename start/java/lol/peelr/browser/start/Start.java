package lol.peelr.browser.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import lol.peelr.browser.R;
import lol.peelr.browser.stubs.KeystoreProvider;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;

/**
 * Starts Peelr's programs under Robolectric, the way Android starts them, and prints what they
 * show. Robolectric's WebView runs no page: {@link #page} calls the callbacks a page's engine
 * would. Run one with {@code mvn -q test -Dtest=Start#tab -Durl=https://www.example.org/a}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** WebTabActivity from a VIEW intent for -Durl, resolved through the manifest. */
    @Test
    public void tab() throws Exception {
        Activity tab = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse(System.getProperty("url", "https://www.example.org/a")))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        WebView web = page(tab);
        System.out.println("loaded:   " + shadowOf(web).getLastLoadedUrl());
        System.out.println("address:  " + address(tab));
        System.out.println("security: " + security(tab));
        System.out.println("screenshot: " + screenshot(tab, "tab"));
    }

    /** Resolves the intent through the manifest, as Android would, and starts that activity. */
    public static Activity launch(Intent intent) throws Exception {
        KeystoreProvider.install();
        SupportLibReflectionUtil.install();
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (r == null) throw new IllegalStateException("no activity for " + intent);
        intent.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        Class<? extends Activity> c = Class.forName(r.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The visible tab's WebView, its last load finished as the engine would report it. */
    public static WebView page(Activity tab) {
        WebView web = null;
        for (View v : views(tab.getWindow().getDecorView()))
            if (v instanceof WebView && v.getVisibility() == View.VISIBLE) web = (WebView) v;
        ShadowWebView s = shadowOf(web);
        String url = s.getLastLoadedUrl();
        if (url != null) {
            s.getWebViewClient().onPageStarted(web, url, null);
            s.getWebChromeClient().onProgressChanged(web, 100);
            s.getWebViewClient().onPageFinished(web, url);
        }
        return web;
    }

    /** The text the bar's address field shows. */
    public static String address(Activity tab) {
        for (View v : views(tab.getWindow().getDecorView()))
            if (v instanceof EditText) return ((EditText) v).getText().toString();
        return null;
    }

    /** The bar's security icon: its description and which drawable it shows. */
    public static String security(Activity tab) {
        for (View v : views(tab.getWindow().getDecorView())) {
            CharSequence d = v.getContentDescription();
            if (v instanceof ImageView && d != null && (d.equals("Secure") || d.equals("Not secure")))
                for (int id : new int[] {R.drawable.ic_bar_lock, R.drawable.ic_bar_unlocked, R.drawable.ic_bar_peelr})
                    if (tab.getDrawable(id).getConstantState()
                            .equals(((ImageView) v).getDrawable().getConstantState()))
                        return d + " (" + tab.getResources().getResourceEntryName(id) + ")";
        }
        return null;
    }

    /** Every view under root, depth first. */
    public static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i)));
        return out;
    }

    /** Draws the activity's window into target/NAME.png and returns that path. */
    public static String screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }
}
