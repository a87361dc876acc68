/*
 * Capacitor plugin that opens PortalActivity from the page and reports its result. open rejects
 * while another portal call is still saved, copies the call's options into intent extras (features
 * and origins go through PortalUtil.toStringArrayList), saves the call and starts the activity for
 * a result. handleOnActivityResult resolves the saved call with any payload and goToPath extras
 * and frees it, so at most one portal is open at a time.
 */
package digital.layers.Portal.Capacitor;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.PortalUtil;

import java.util.ArrayList;

@NativePlugin(
        requestCodes = { LayersPortal.REQUEST_OPEN_PORTAL }
)
public class LayersPortal extends Plugin {

    // Listed in the plugin annotation's requestCodes so Capacitor delivers results for this code
    // to this plugin.
    public static final int REQUEST_OPEN_PORTAL = 32323;

    // The error names both the portal already open and the one just asked for, so the page can see
    // which blocked which.
    private JSObject definePortalError(PluginCall previousCall, PluginCall currentCall) {
        JSObject error = new JSObject();

        error.put("previousCall", this.defineCallErrorObject(previousCall));
        error.put("currentCall", this.defineCallErrorObject(currentCall));

        return error;
    }

    private JSObject defineCallErrorObject(PluginCall call) {
        JSObject error = new JSObject();

        error.put("portalTitle", call.getString("title"));
        error.put("portalCommunity", call.getString("communityId"));
        error.put("portalLocation",  call.getString("location"));

        return error;
    }

    @PluginMethod
    public void open(PluginCall call) {
        PluginCall savedCall = this.getSavedCall();

        if (savedCall != null) {
            call.reject("Cannot open two portals at the same time", this.definePortalError(savedCall, call).toString());
            return;
        }

        Intent intent = new Intent(getContext(), PortalActivity.class);
        intent.putExtra("id",             call.getString("id"));
        intent.putExtra("alias",          call.getString("alias"));
        intent.putExtra("title",          call.getString("title"));
        intent.putExtra("appId",          call.getString("appId"));
        intent.putExtra("appName",        call.getString("appName"));
        intent.putExtra("communityId",    call.getString("communityId"));
        intent.putExtra("description",    call.getString("description"));
        intent.putExtra("session",        call.getString("session"));
        intent.putExtra("userId",         call.getString("userId"));
        intent.putExtra("accountId",      call.getString("accountId"));
        intent.putExtra("accountToken",   call.getString("accountToken"));

        // features is always sent, as an empty list when absent, while origins is sent only when
        // given.
        if (call.hasOption("features")) {
            try {
                intent.putStringArrayListExtra("features", PortalUtil.toStringArrayList(call.getArray("features")));
            } catch (Exception exception) {
                call.reject("features is invalid: " + exception.toString());
                return;
            }
        } else {
            intent.putExtra("features", new ArrayList<String>());
        }

        if (call.hasOption("origins")) {
            try {
                intent.putStringArrayListExtra("origins", PortalUtil.toStringArrayList(call.getArray("origins")));
            } catch (Exception exception) {
                call.reject("origins is invalid: " + exception.toString());
                return;
            }
        }

        intent.putExtra("location",       call.getString("location"));

        // baseLocation is set only when given, so the activity can tell an absent value from a
        // null one.
        if (call.hasOption("baseLocation")) {
            intent.putExtra("baseLocation", call.getString("baseLocation"));
        }

        intent.putExtra("icon", call.getString("icon"));

        try {
            // The call is saved before starting so the result handler can find it; on failure it
            // is freed so the next open is not refused as a duplicate.
            this.saveCall(call);
            this.startActivityForResult(call, intent, REQUEST_OPEN_PORTAL);
        } catch (Error error) {
            call.reject("Failed to open portal: " + error.toString());
            this.freeSavedCall();
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        PluginCall savedCall = this.getSavedCall();
        // Results arriving with no saved call are ignored.
        if (savedCall == null) {
            return;
        }

        if (requestCode == REQUEST_OPEN_PORTAL) {
            JSObject result = new JSObject();

            // A null result intent still resolves, with an empty object.
            if (data != null) {
                if (data.hasExtra(PortalActivity.RESULT_PAYLOAD)) {
                    result.put("payload", data.getStringExtra(PortalActivity.RESULT_PAYLOAD));
                }

                if (data.hasExtra(PortalActivity.RESULT_GO_TO_PATH)) {
                    result.put("goToPath", data.getStringExtra(PortalActivity.RESULT_GO_TO_PATH));
                }
            }

            // The call resolves whatever the result code was; only the extras differ.
            this.getSavedCall().success(result);
            this.freeSavedCall();
        }
    }
}
