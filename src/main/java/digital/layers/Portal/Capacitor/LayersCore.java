/*
 * Exposes requestStoreReview to the page, starting a ReviewManager with a null argument and
 * resolving the call at once without waiting for any review outcome.
 */
package digital.layers.Portal.Capacitor;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import digital.layers.Portal.ReviewManager;

@NativePlugin
public class LayersCore extends Plugin {


    @PluginMethod
    public void requestStoreReview(PluginCall call) {
        new ReviewManager(getContext(), getActivity()).init(null);
        call.success();
    }
}
