package digital.layers.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import education.layers.app.AppHarness;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    static final String SCAN = "{\"layers\":true,\"type\":\"request\",\"id\":\"7\",\"method\":\"scanBarcode\",\"payload\":{\"message\":\"Aponte para o código\"}}";

    AppHarness app = new AppHarness();
    PortalActivity portal = app.openPortal(PortalTest.PORTAL + "}").get();

    String scanWithPermission(int grant) {
        AppHarness.send(portal, SCAN);
        assertEquals(Manifest.permission.CAMERA, shadowOf(portal).getLastRequestedPermission().requestedPermissions[0]);
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        portal.onRequestPermissionsResult(PortalActivity.BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE, new String[] { Manifest.permission.CAMERA }, new int[] { grant });
        PortalTest.settle();
        return shadowOf(PortalTest.webView(portal)).getLastEvaluatedJavascript();
    }

    /** A QR code drawn in memory and read back by zxing, as the camera's decoder would. */
    static Result decodedQrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels))));
    }

    @Test
    public void aReadCodeAnswersThePageAndClosesTheSheet() throws Exception {
        scanWithPermission(PackageManager.PERMISSION_GRANTED);
        BarcodeView view = portal.findViewById(R.id.barcode_scanner);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Aponte para o código", PortalTest.text(portal, R.id.message));
        assertEquals("Parar", PortalTest.text(portal, R.id.btnNegative));

        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(new BarcodeResult(decodedQrCode("ALUNO-42"), null));
        PortalTest.settle();

        String js = shadowOf(PortalTest.webView(portal)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"id\":\"7\"") && js.contains("\"payload\":\"ALUNO-42\""));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, PortalTest.sheetState(portal));
    }

    @Test
    public void stopRejectsThePageAndPausesTheCamera() {
        scanWithPermission(PackageManager.PERMISSION_GRANTED);
        PortalTest.click(portal, R.id.btnNegative);

        String js = shadowOf(PortalTest.webView(portal)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"id\":\"7\"") && js.contains("\"success\":false"));
        assertTrue(((BarcodeView) portal.findViewById(R.id.barcode_scanner)).isCameraClosed());
    }

    @Test
    public void aRefusedCameraRejectsThePage() {
        String js = scanWithPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(js, js.contains("\"id\":\"7\"") && js.contains("camera permission refused"));
    }
}
