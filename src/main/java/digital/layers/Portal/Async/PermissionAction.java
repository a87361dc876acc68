/*
 * Asks the user for runtime permissions behind an in-app dialog and settles as a promise. In the
 * dialog from buildDialog, deny rejects with the dialog's error and allow calls askPermissions,
 * which resolves at once when everything is already granted, or else claims the static active slot
 * and calls requestPermissions. The host must forward the system result to the static
 * onRequestPermissionsResult, which resolves with the granted subset or rejects when nothing was
 * granted. Static helpers convert between WebView resource strings and the camera and audio
 * permissions and pick the dialog's title and icon resources.
 */
package digital.layers.Portal.Async;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import digital.layers.Portal.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionAction extends Promise implements Promise.FinishHandler {

    /**
     * Differs from MediaChooserAction's code so the host can route each permission result to the
     * right class.
     */
    public static final int REQUEST_CODE = 31;
    private static PermissionAction activeCall;
    private Activity mCtx;
    private List<String> mPermissions;

    public PermissionAction(Activity activity, List<String> permissions) {
        this.mCtx = activity;
        this.mPermissions = permissions;

        this.addFinishHandler(this);
    }

    public PermissionAction(Activity activity, String permission) {
        this(activity, Arrays.asList(permission));
    }

    /**
     * Title and icon are chosen from mPermissions by the static helpers below; the permission
     * request itself happens only after the user picks the positive action.
     */
    public DialogAction buildDialog() {
        return (DialogAction) new DialogAction<>()
            .setMessage(this.mCtx.getTitle() + " quer permissão para:")
            .setType(DialogAction.Type.PermissionRequest)
            .setIcon(PermissionAction.getIconForPermissions(mPermissions))
            .setTitle(this.mCtx.getString(PermissionAction.getPhraseForPermissions(mPermissions)))
            .setNegativeAction(this.mCtx.getString(R.string.deny))
            .setPositiveAction(this.mCtx.getString(R.string.allow))
            .addRejectHandler((promise, error) -> {
                reject(error);
            })
            .addResolveHandler((promise, data) -> {
                askPermissions();
            });
    }

    /**
     * Clears the slot only if it still points here, so a newer request is not cleared by an older
     * one finishing.
     */
    public void onFinish(Promise p, boolean success, Object result) {
        if (PermissionAction.activeCall == this) {
            PermissionAction.activeCall = null;
        }
    }

    /**
     * grantResults is read in step with permissions. Only the permissions asked for in this
     * request are reported: if CAMERA was already granted and only RECORD_AUDIO was requested and
     * granted, the result is just RECORD_AUDIO. Empty arrays end in a rejection.
     */
    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        if (PermissionAction.activeCall == null) { return; }

        ArrayList<String> tempResult = new ArrayList<>();

        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                tempResult.add(permissions[i]);
            }
        }

        if (tempResult.size() == 0) {
            PermissionAction.activeCall.reject(new Exception("refused all permissions"));
        } else{
            PermissionAction.activeCall.resolve(tempResult);
        }
    }

    /**
     * Only video and audio capture map to permissions; any other resource is dropped.
     */
    public static List<String> webViewResourceToPermissions(List<String> resources) {
        List<String> permissions = new ArrayList<>();

        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        return permissions;
    }

    /**
     * Reverse of webViewResourceToPermissions; permissions other than camera and audio are
     * dropped.
     */
    public static List<String> permissionToWebViewResources(List<String> permissions) {
        List<String> resources = new ArrayList<>();

        if (permissions.contains(Manifest.permission.CAMERA)) {
            resources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        }

        if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
            resources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        }

        return resources;
    }

    /**
     * Both camera and audio give the combined phrase; neither gives 0.
     */
    public static int getPhraseForPermissions(List<String> mPermissions) {
        boolean audio = mPermissions.contains(Manifest.permission.RECORD_AUDIO);
        boolean camera = mPermissions.contains(Manifest.permission.CAMERA);

        if (audio && camera) {
            return R.string.permission_audio_and_video;
        } else if (camera) {
            return R.string.permission_video;
        } else if (audio) {
            return R.string.permission_audio;
        } else {
            return 0;
        }
    }

    /**
     * Camera takes precedence, so a camera-plus-audio request shows the camera icon.
     */
    public static int getIconForPermissions(List<String> mPermissions) {
        boolean audio = mPermissions.contains(Manifest.permission.RECORD_AUDIO);
        boolean camera = mPermissions.contains(Manifest.permission.CAMERA);

        if (camera) {
            return R.drawable.ic_camera;
        } else if (audio) {
            return R.drawable.ic_microphone;
        } else {
            return 0;
        }
    }

    /**
     * Any earlier active call is rejected first. When every permission is already granted this
     * resolves with the full list without claiming the slot or showing a system prompt.
     */
    private PermissionAction askPermissions() {
        if (PermissionAction.activeCall != null) {
            PermissionAction.activeCall.reject(new Exception("canceled by new request"));
        }

        List<String> permissionsList = new ArrayList<>();

        for (String permission : this.mPermissions) {
            if (ContextCompat.checkSelfPermission(this.mCtx, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }

        if (permissionsList.size() == 0) {
            this.resolve(this.mPermissions);
        } else {
            String[] permissionsToRequest = permissionsList.toArray(new String[permissionsList.size()]);
            // The slot must be set before the request so the static result callback can find this
            // call.
            PermissionAction.activeCall = this;
            ActivityCompat.requestPermissions(this.mCtx, permissionsToRequest, REQUEST_CODE);
        }

        return this;
    }
}
