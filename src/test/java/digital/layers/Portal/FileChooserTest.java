/*
 * Tests for the page's file input. onShowFileChooser on the portal's WebChromeClient asks for
 * storage and camera permissions. Once they are granted it launches the Matisse picker, whose
 * result becomes the Uri[] passed to the page's ValueCallback. choose() plays both the page and
 * the permission dialog, in this order: chooser call, permission result, looper settle, then
 * reading the started intent. picked records every value the callback gets, so tests can check
 * both the chosen URIs and the null that means nothing was chosen.
 */
package digital.layers.Portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.zhihu.matisse.ui.MatisseActivity;

import education.layers.app.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * assertArrayEquals compares order too, so the portal must request these three permissions in
     * exactly this order.
     */
    static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };

    AppHarness app = new AppHarness();
    PortalActivity portal = app.openPortal(PortalTest.PORTAL + "}").get();
    /**
     * Each callback call appends one entry, and a null entry is how cancellation and refusal show
     * up.
     */
    List<Uri[]> picked = new ArrayList<>();

    /** An <input type=file accept="image/*" multiple> tapped in the page, answered with the given permission. */
    Intent choose(int grant) {
        // The method reference sends every value the page would receive into picked.
        ValueCallback<Uri[]> callback = picked::add;
        shadowOf(PortalTest.webView(portal)).getWebChromeClient().onShowFileChooser(PortalTest.webView(portal), callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        assertArrayEquals(PERMISSIONS, shadowOf(portal).getLastRequestedPermission().requestedPermissions);
        // Activities started before the permission answer are cleared, so the return value
        // reflects only what the result triggered.
        shadowOf(portal).clearNextStartedActivities();
        // Robolectric's permission checks read the application's granted set, so granting here
        // keeps later checks in line with the result array.
        if (grant == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        portal.onRequestPermissionsResult(30, PERMISSIONS, new int[] { grant, grant, grant });
        PortalTest.settle();
        // Returns null when nothing was started, which the refusal test relies on.
        return shadowOf(portal).getNextStartedActivity();
    }

    @Test
    public void pickedImagesReachThePage() {
        Intent pickerIntent = choose(PackageManager.PERMISSION_GRANTED);
        assertEquals(MatisseActivity.class.getName(), pickerIntent.getComponent().getClassName());

        // Once set up, the picker starts the system chooser and wraps the real intent in
        // EXTRA_INTENT; the test reads that inner intent.
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, pickerIntent).setup().get();
        Intent system = shadowOf(picker).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", system.getType());
        assertTrue(system.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Two URIs in ClipData stand for a multi-select result.
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent result = new Intent();
        result.setClipData(clip);
        // The system result goes to the picker first, and the picker's own result is then
        // forwarded to the portal, in the order Android would deliver them.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        shadowOf(portal).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Both URIs arrive in their original order in a single callback.
        assertArrayEquals(new Uri[] { a, b }, picked.get(0));
    }

    @Test
    public void aCancelledPickGivesThePageNull() {
        Intent pickerIntent = choose(PackageManager.PERMISSION_GRANTED);
        // Cancelling calls the page exactly once, with null.
        shadowOf(portal).receiveResult(pickerIntent, Activity.RESULT_CANCELED, null);
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
    }

    @Test
    public void aRefusedPermissionTellsTheUser() {
        // A denied permission starts no activity, still answers the page with null, and shows the
        // failed-selection message.
        assertNull(choose(PackageManager.PERMISSION_DENIED));
        assertNull(picked.get(0));
        assertEquals(portal.getString(R.string.message_failed_select_file), PortalTest.text(portal, R.id.message));
    }
}
