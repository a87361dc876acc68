package digital.layers.Portal;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import digital.layers.Portal.Web.WebPortalDelegate;

/**
 * Scans with the BarcodeView of PortalActivity's sheet, after the camera permission.
 */
public class PortalActivityBarCodeScanner {

    public interface Callback {
        void onStart();
        void onSuccess(BarcodeResult result);
        void onFailure(Exception e);
    }

    private final Activity activity;
    private WebPortalDelegate.BarcodeScanningOptions pendingOptions;
    private Callback pendingCallback;

    public PortalActivityBarCodeScanner(Activity activity) {
        this.activity = activity;
    }

    public void scan(WebPortalDelegate.BarcodeScanningOptions options, Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingOptions = options;
            pendingCallback = callback;
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA },
                    PortalActivity.BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE);
            return;
        }

        start(options, callback);
    }

    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        Callback callback = pendingCallback;
        if (callback == null) return;
        pendingCallback = null;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            start(pendingOptions, callback);
        } else {
            callback.onFailure(new Exception("camera permission refused"));
        }
    }

    public void stop() {
        getView().pause();
    }

    private BarcodeView getView() {
        return activity.findViewById(R.id.barcode_scanner);
    }

    private void start(WebPortalDelegate.BarcodeScanningOptions options, Callback callback) {
        callback.onStart();

        BarcodeView view = getView();
        CameraSettings settings = view.getCameraSettings();
        settings.setRequestedCameraId(options.camera.id);
        view.setCameraSettings(settings);

        boolean single = options.mode == WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningMode.SINGLE;
        BarcodeCallback barcodeCallback = result -> {
            view.pause();
            callback.onSuccess(result);
        };

        if (single) {
            view.decodeSingle(barcodeCallback);
        } else {
            view.decodeContinuous(barcodeCallback);
        }
        view.resume();
    }
}
