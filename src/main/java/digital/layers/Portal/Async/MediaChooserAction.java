/*
 * Runs a web page's file-chooser request as a promise. checkAndRun makes this instance the single
 * static active call, rejecting any earlier one, then either starts the picker or asks for storage
 * and camera permissions. The host activity must forward its permission and activity results to
 * the static onRequestPermissionsResult and onActivityResult, which act on the active call and
 * resolve it with the chosen URIs, or with null when the result is not OK. buildIntent chooses
 * between a Matisse gallery intent for image or video requests and the platform document intent,
 * wrapping both in a chooser when both apply.
 */
package digital.layers.Portal.Async;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.ui.MatisseActivity;

import digital.layers.Portal.PortalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaChooserAction extends Promise implements Promise.FinishHandler {

    /**
     * Passed both to startActivityForResult and to the permission request, so the two results are
     * told apart by which host callback delivers them.
     */
    public static final int REQUEST_CODE = 30;
    /**
     * At most one chooser call is live at a time; the static callbacks route results to it, and
     * onFinish clears it once it settles.
     */
    private static MediaChooserAction activeCall;
    private Activity mCtx;
    private WebChromeClient.FileChooserParams mFileChooserParams;

    private String mTempUri;

    public MediaChooserAction(Activity activity, WebChromeClient.FileChooserParams fileChooserParams) {
        this.mCtx = activity;
        this.mFileChooserParams = fileChooserParams;

        // Registering itself means onFinish runs whenever this promise resolves or rejects, which
        // frees the static slot.
        this.addFinishHandler(this);
    }

    public void onFinish(Promise p, boolean success, Object result) {
        // The identity check keeps a call that settles late from clearing a newer call that has
        // already taken the slot.
        if (MediaChooserAction.activeCall == this) {
            MediaChooserAction.activeCall = null;
        }
    }

    public void startPicker() {
        // Any exception from building or starting the intent rejects this promise instead of
        // propagating to the caller.
        try {
            Intent chooserIntent = this.buildIntent();
            this.mCtx.startActivityForResult(chooserIntent, MediaChooserAction.REQUEST_CODE);
        } catch (Exception exception) {
            this.reject(exception);
        }
    }

    public String getTempUri() { return this.mTempUri; }

    /**
     * A Matisse intent exists only for image-only or video-only requests; the document intent is
     * added when there is no Matisse intent or when application types match. With two intents the
     * document intent is the main one and Matisse is offered as an extra chooser entry; a single
     * intent is returned bare.
     */
    public Intent buildIntent() {
        mTempUri = null;

        String[] acceptTypes = mFileChooserParams.getAcceptTypes();
        ArrayList<Intent> intents = new ArrayList<>();
        Intent matisseIntent = buildMatisseIntent();

        if (matisseIntent != null) { intents.add(matisseIntent); }
        boolean requestedAnything = PortalUtil.matchesMimeTypes("application/*", acceptTypes, true);

        if (intents.size() == 0 || requestedAnything) {
            Intent documentIntent = mFileChooserParams.createIntent();
            if (mFileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                documentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // Inserting at index 0 makes the document intent the chooser's main target.
            intents.add(0, documentIntent);
        }

        try {
            // The list is never empty here: when Matisse gave nothing, the branch above always
            // added the document intent. Any failure below returns null, which startPicker then
            // passes on.
            Intent mainIntent = intents.remove(0);
            if (intents.size() >= 1) {
                Intent chooserIntent = Intent.createChooser(mainIntent, "Continuar com:");
                // The remaining intents appear as additional options alongside the main one.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
                mainIntent = chooserIntent;
            }
            return mainIntent;
        } catch (Exception exception) {
            return null;
        }
    }

    public Intent buildMatisseIntent() {
        // Multiple mode allows up to 10 picked items; single mode allows 1.
        int maxSelectable = mFileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            ? 10
            : 1;

        String[] acceptTypes = mFileChooserParams.getAcceptTypes();
        boolean onlyVideos = PortalUtil.matchesMimeTypes("video/*", acceptTypes, true);
        boolean onlyPictures = PortalUtil.matchesMimeTypes("image/*", acceptTypes, true);
        // Camera capture is offered only when the camera permission is already granted, so a
        // denied camera still lets the gallery open.
        boolean showCamera = hasPermissions(mCtx, Manifest.permission.CAMERA);
        Set<MimeType> mimeTypes = MimeType.ofAll();

        // When both flags are true neither branch applies and all media types stay allowed.
        if (onlyPictures && !onlyVideos) {
            mimeTypes = MimeType.ofImage();
        }

        if (onlyVideos && !onlyPictures) {
            mimeTypes = MimeType.ofVideo();
        }

        if (onlyPictures || onlyVideos) {
            // Captured photos are shared through a FileProvider, so this authority must match one
            // declared in the app manifest.
            String authority = mCtx.getPackageName() + ".fileprovider";

            // The builder's return value is discarded; the configuration it records is what the
            // plain MatisseActivity intent below picks up.
            Matisse.from(mCtx)
                .choose(mimeTypes)
                .countable(maxSelectable > 1)
                .maxSelectable(maxSelectable)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .capture(showCamera)
                .captureStrategy(new CaptureStrategy(true, authority))
                .imageEngine(new GlideEngine());

            return new Intent(this.mCtx, MatisseActivity.class);
        } else {
            return null;
        }
    }

    /**
     * Only storage permissions are re-checked, so a denied camera still starts the picker with
     * capture switched off. Both arguments are ignored.
     */
    public static void onRequestPermissionsResult (String[] permissions, int[] grantResults) {
        if (MediaChooserAction.activeCall == null) { return; }

        String[] permissionsToCheck = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (MediaChooserAction.hasPermissions(MediaChooserAction.activeCall.mCtx, permissionsToCheck)) {
            MediaChooserAction.activeCall.startPicker();
        } else {
            MediaChooserAction.activeCall.reject(new Exception("rejected permission"));
        }
    }

    /**
     * URIs are taken from the first source that yields any: clip data for multi-select, then the
     * platform parseResult, then the temp URI, then Matisse's own result.
     */
    public static void onActivityResult(int resultCode, Intent data) {
        if (MediaChooserAction.activeCall == null) { return; }
        Uri[] result = null;

        // A non-OK result resolves with null, which tells the page the chooser was cancelled.
        if (resultCode != Activity.RESULT_OK) {
            MediaChooserAction.activeCall.resolve(result);
            return;
        }

        // The result intent may be null, so clip data is read only when it exists.
        ClipData clipData = data != null ? data.getClipData() : null;
        if (clipData != null && clipData.getItemCount() > 0) {
            result = new Uri[clipData.getItemCount()];

            for(int i = 0; i < clipData.getItemCount(); ++i) {
                ClipData.Item item = clipData.getItemAt(i);
                result[i] = item.getUri();
            }
        }

        if (result == null) {
            result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        }

        if (result == null && MediaChooserAction.activeCall.getTempUri() != null) {
            result = new Uri[] { Uri.parse(MediaChooserAction.activeCall.getTempUri()) };
        }

        if (result == null) {
            List<Uri> uris = Matisse.obtainResult(data);

            result = uris.toArray(new Uri[uris.size()]);
        }

        MediaChooserAction.activeCall.resolve(result);
    }

    /**
     * Any earlier active call is rejected before this one takes the slot. Camera is requested
     * together with storage, but the result handler only insists on storage. Always returns true.
     */
    public boolean checkAndRun() {
        if (MediaChooserAction.activeCall != null) {
            MediaChooserAction.activeCall.reject(new Exception("canceled by new request"));
        }

        MediaChooserAction.activeCall = this;

        String[] permissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        };

        if (MediaChooserAction.hasPermissions(this.mCtx, permissions)) {
            startPicker();
        } else {
            ActivityCompat.requestPermissions(this.mCtx, permissions, MediaChooserAction.REQUEST_CODE);
        }

        return true;
    }

    /**
     * Returns false at the first permission not granted; a null context, a null array or an empty
     * list all give true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
