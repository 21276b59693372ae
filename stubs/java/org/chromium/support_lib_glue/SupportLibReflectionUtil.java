/*
 * Stand-in for the support-library glue a device's WebView APK ships: androidx.webkit loads this
 * class through WebView.getWebViewClassLoader() and asks it for the WebView's features. It offers
 * the two that in-app passkeys need, web message listeners and document-start scripts, keeps what
 * each WebView registers, and lets tests and starts post a page's message as the engine would.
 * install() points Robolectric's WebView at it; Start.launch calls it.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class SupportLibReflectionUtil {

    private static final Map<WebView, Map<String, InvocationHandler>> LISTENERS = new WeakHashMap<>();
    private static final Map<WebView, List<String>> SCRIPTS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    /** Makes Robolectric's WebView report this class's loader as the WebView APK's. */
    public static void install() {
        WebViewFactoryProvider deep = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider.class);
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider",
                Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                        new Class<?>[] {WebViewFactoryProvider.class}, (p, m, a) ->
                                m.getName().equals("getWebViewClassLoader")
                                        ? SupportLibReflectionUtil.class.getClassLoader() : m.invoke(deep, a)));
    }

    /** Called by androidx.webkit: the glue's provider factory. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (p, m, a) -> switch (m.getName()) {
            case "getSupportedFeatures" -> new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
            case "createWebView" -> provider((WebView) a[0]);
            default -> null;
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (p, m, a) -> {
            switch (m.getName()) {
                case "addWebMessageListener" -> LISTENERS.computeIfAbsent(view, v -> new HashMap<>())
                        .put((String) a[0], (InvocationHandler) a[2]);
                case "addDocumentStartJavaScript" -> {
                    SCRIPTS.computeIfAbsent(view, v -> new ArrayList<>()).add((String) a[0]);
                    return (InvocationHandler) (q, n, b) -> null;
                }
                default -> { }
            }
            return null;
        };
    }

    /** The document-start scripts added to a WebView. */
    public static List<String> scripts(WebView view) {
        return SCRIPTS.getOrDefault(view, List.of());
    }

    /**
     * A page's postMessage(data) on a channel: the engine calls the app's listener with the
     * message, the frame's origin, whether it is the main frame, and a reply proxy whose
     * postMessage lands in reply.
     */
    public static void post(WebView view, String channel, String origin, boolean mainFrame,
            String data, Consumer<String> reply) throws Throwable {
        InvocationHandler message = (p, m, a) -> m.getName().equals("getData") ? data
                : m.getName().equals("getPorts") ? new InvocationHandler[0] : null;
        Object[] peer = new Object[1];
        InvocationHandler replyProxy = (p, m, a) -> {
            if (m.getName().equals("postMessage")) reply.accept((String) a[0]);
            if (m.getName().equals("getOrCreatePeer") && peer[0] == null) peer[0] = ((Callable<?>) a[0]).call();
            return peer[0];
        };
        LISTENERS.get(view).get(channel).invoke(null, WebMessageListenerBoundaryInterface.class.getMethod(
                "onPostMessage", WebView.class, InvocationHandler.class, Uri.class, boolean.class,
                InvocationHandler.class), new Object[] {view, message, Uri.parse(origin), mainFrame, replyProxy});
    }
}
