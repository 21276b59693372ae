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
