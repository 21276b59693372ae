/*
 * The launcher activity: Capacitor's BridgeActivity loads the web layer from the app's assets, and
 * PeelrRnsPlugin is registered before the bridge is created, so its pages can call PeelrRns.
 */
package lol.peelr.browser;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher: Capacitor's web layer, with the mesh plugin registered for its pages. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PeelrRnsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
