package digital.layers.Portal;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the app's events, with the ids of the portal that is open, in the Android log.
 */
public class LogEvents {
    private static final String TAG = "LogEvents";

    public static LogEvents instance;

    private final Context context;
    private PortalParams params;

    public LogEvents(Context context) {
        this.context = context;
        instance = this;
    }

    public void updateParams(PortalParams params) {
        this.params = params;
    }

    public void sendLogEvents(String name, JSONObject info) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", name);
            event.put("package", context.getPackageName());
            event.put("info", info);
            if (params != null) {
                event.put("appId", params.appId);
                event.put("communityId", params.communityId);
                event.put("userId", params.userId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to build event " + name, e);
            return;
        }
        Log.i(TAG, event.toString());
    }
}
