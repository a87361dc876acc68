package education.layers.app;

import android.app.Activity;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import digital.layers.Portal.LogEvents;
import digital.layers.Portal.PreferencesManager;

import org.json.JSONObject;

/**
 * Reads the Play install referrer once and sends it as a LogEvents event. Without the Play Store
 * the connection ends at "not available".
 */
public class InstallReferrerHandler {
    private static final String TAG = "InstallReferrerHandler";
    private static final String HANDLED_PREFERENCES_KEY = "install-referrer-handled";

    private final Activity activity;

    public InstallReferrerHandler(Activity activity) {
        this.activity = activity;
    }

    public void handle() {
        if (PreferencesManager.getInstance().getPreference(HANDLED_PREFERENCES_KEY, false)) return;

        InstallReferrerClient client = InstallReferrerClient.newBuilder(activity).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try {
                    if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                        Log.i(TAG, "install referrer not available: " + responseCode);
                        return;
                    }

                    ReferrerDetails details = client.getInstallReferrer();
                    JSONObject info = new JSONObject();
                    info.put("referrer", details.getInstallReferrer());
                    info.put("clickTimestamp", details.getReferrerClickTimestampSeconds());
                    info.put("installTimestamp", details.getInstallBeginTimestampSeconds());
                    LogEvents.instance.sendLogEvents("Install Referrer", info);
                    PreferencesManager.getInstance().setPreference(HANDLED_PREFERENCES_KEY, true);
                } catch (Exception e) {
                    Log.w(TAG, "failed to read the install referrer", e);
                } finally {
                    client.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
