/*
 * Callbacks through which WebPortalController hands page lifecycle, navigation decisions, dialogs,
 * permissions, barcode scans, archive updates and store review requests to the host app. Each
 * boolean method returns whether the implementer took over the WebView's dialog or chooser.
 * onStartBarcodeScanning receives the page's WebPromise and is expected to settle it.
 */
package digital.layers.Portal.Web;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import digital.layers.Portal.WebArchive.WebArchive;

public interface WebPortalDelegate {

    // page
    public void onBeforeStartLoading(String url);
    public void onLoadingFinished();
    public void onTitleUpdated(String title);
    public void onIconUpdated(String iconUrl);
    public void onThemeColorUpdated(int color);
    /**
     * Receives every layers: URI except layers:reload, which the controller handles itself.
     */
    public void onLayersCommandRequested(Uri url, boolean isFromUserAction);
    // navigation
    public void onCloseRequested(String data);
    public void onGoRequested(String path);
    public void onOpenAppRequested(Uri uri, boolean isFromUserAction);
    public void onOpenLinkRequested(Uri uri, boolean isFromUserAction);
    /**
     * fileName carries a Content-Disposition value such as attachment; filename="x", or null when
     * none is known.
     */
    public void onDownloadRequested(Uri uri, String fileName, boolean isFromUserAction);
    // ux and interaction
    public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    public void onPermissionRequested(PermissionRequest request);
    public void onPermissionRequestedCanceled(PermissionRequest request);
    public boolean onJsAlert(String message, JsResult result);
    public boolean onJsConfirm(String message, JsResult result);
    public boolean onJsPrompt(String message, String defaultValue, JsPromptResult result);
    public boolean onNetworkConnectedCheck();
    // oauth
    public void onOAuthRequested();
    // barcode
    public void onStartBarcodeScanning(String message, BarcodeScanningOptions options, WebPromise promise);
    // updates
    public void onAskUpdateWebArchiveVersion(WebArchive webarchive);
    // review
    public void onRequestedStoreReview(String title) throws Exception;

    /**
     * Immutable pair of camera and mode. The scanBarcode bridge handler builds it from the page's
     * option strings.
     */
    public static class BarcodeScanningOptions {
        public enum BarcodeScanningCamera {
            FRONT (0x1), BACK (0x0);
            public final int id;
    
            BarcodeScanningCamera(int id) {
                this.id = id;
            }
        };

        public enum BarcodeScanningMode {
            SINGLE, CONTINUOUS;
        }

        public final BarcodeScanningCamera camera;
        public final BarcodeScanningMode mode;

        public BarcodeScanningOptions(BarcodeScanningCamera camera, BarcodeScanningMode mode) {
            this.camera = camera;
            this.mode = mode;
        }
    }

}
