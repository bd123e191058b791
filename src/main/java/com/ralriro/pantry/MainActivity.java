/*
 * Starts the Capacitor bridge activity and registers the Mug plugin so that the web app can call
 * its native methods.
 */
package com.ralriro.pantry;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.telneto.mug.Mug;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            add(Mug.class); }});

    }
}
