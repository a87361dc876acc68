/*
 * Entry activity that registers the app's Capacitor plugins, starts Sentry crash reporting,
 * installs the splash screen, creates app-wide helpers and handles the install referrer, all
 * before BridgeActivity sets up the web bridge.
 */
package education.layers.app;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.fcm.FCMPlugin;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;

import digital.layers.Portal.Capacitor.LayersAuth;
import digital.layers.Portal.Capacitor.LayersCore;
import digital.layers.Portal.Capacitor.LayersPortal;
import digital.layers.Portal.LogEvents;
import digital.layers.Portal.PreferencesManager;

import io.sentry.android.core.SentryAndroid;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because the Capacitor bridge is created
        // there and picks up the registered plugins.
        registerPlugin(LayersAuth.class);
        registerPlugin(LayersPortal.class);
        registerPlugin(LayersCore.class);
        registerPlugin(FCMPlugin.class);
        registerPlugin(FirebaseAnalytics.class);

        SentryAndroid.init(this, options -> {
            options.setDsn(getString(R.string.android_sentry_dsn));
            // Specify a sample rate for performance monitoring...
            options.setTracesSampleRate(0.0);
        });

        // The splash screen API requires installation before super.onCreate.
        SplashScreen.installSplashScreen(this);

        new LogEvents(getApplicationContext());
        new PreferencesManager(getApplicationContext());
        new InstallReferrerHandler(this).handle();

        super.onCreate(savedInstanceState);
    }
}
