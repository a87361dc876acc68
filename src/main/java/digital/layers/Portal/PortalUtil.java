/*
 * Static helpers for the portal's screens: density conversion, host allow-list checks where a
 * leading asterisk means a suffix match, and MIME checks in which guessMimeType feeds
 * matchesMimeTypes against allowedMimesToDownload. Camera capture takes two calls in order:
 * createImageFile makes the target file in app-specific pictures storage, then
 * createTakePhotoIntent exposes it to the camera app as a content URI. The remaining helpers
 * adjust views, such as the status bar, whose icon contrast follows isLight.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class PortalUtil {

    /**
     * Divides by the system display density and truncates, e.g. 45 px at density 2.0 gives 22 dp.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Also truncates: 15 dp at density 2.75 gives 41 px, and converting back gives 14, so a round
     * trip can drift by a unit.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static ArrayList<String> toStringArrayList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<String> ();
        for (int i = 0; i < jsonArray.length(); ++i) {
            list.add(jsonArray.get(i).toString());
        }

        return list;
    }

    public static boolean domainMatches(Uri uri, ArrayList<String> domains) {
        return domainMatches(uri.getHost(), domains);
    }

    public static boolean domainMatches(URL url, ArrayList<String> domains) {
        return domainMatches(url.getHost(), domains);
    }

    /**
     * A leading asterisk is dropped and the rest must end the host, so "*.example.com" accepts
     * "a.example.com" but not "example.com" itself; other entries need an exact, case-sensitive
     * match. A null on either side is no match.
     */
    public static boolean domainMatches(String host, String domain) {
        if(host == null || domain == null) return false;
        boolean isWildcard = domain.startsWith("*");
        String usedDomain = (isWildcard ? domain.substring(1) :domain);
        if(isWildcard && host.endsWith(usedDomain)) return true;
        if(!isWildcard && host.equals(usedDomain)) return true;
        return false;
    }

    public static boolean domainMatches(String host, ArrayList<String> domains) {
        if(host == null) return false;
        for (String domain : domains) {
            if(domainMatches(host, domain)) return true;
        }

        return false;
    }

    /**
     * The extension is taken from the URL text only, e.g. ".../report.pdf" yields "pdf" and then
     * "application/pdf"; an unknown extension gives null.
     */
    public static String guessMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Photo_" + timeStamp;
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();

        // createTempFile puts random digits between prefix and suffix, so two photos in the same
        // second still get distinct names.
        return File.createTempFile(imageFileName, /* prefix */ ".jpg", /* suffix */ storageDir /* directory */);
    }

    /**
     * Light colors set the flag so the system draws dark icons, and dark colors clear it; the
     * other visibility bits are kept by the OR and AND-NOT.
     */
    public static void setStatusBarColor(Activity activity, int color){
        boolean isLight = isLight(color);
        View decorView = activity.getWindow().getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        if (isLight) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }else{
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(visibility);
        activity.getWindow().setStatusBarColor(color);
    }

    public static boolean matchesMimeTypes(String mimeType, String[] acceptTypes, boolean orDefault){
        if(mimeType == null || acceptTypes.length == 0){
            return orDefault;
        }
        if(acceptTypes.length == 1 && acceptTypes[0].equals("")){
            return orDefault;
        }

        if(Objects.equals(mimeType, "*/*")) return true;

        String[] mimeParts = mimeType.split("/");
        String type = mimeParts[0];
        String wildcard = type + "/*";

        for (String accept : acceptTypes){
            if(Objects.equals(mimeType, accept) || Objects.equals(wildcard, accept)) return true;
            if(orDefault && Objects.equals(accept, "")) return true;
            if(Objects.equals(accept, "*/*")) return true;
        }

        return false;
    }

    public static boolean matchesMimeTypes(String mimeType, String[] acceptTypes){
        return matchesMimeTypes(mimeType, acceptTypes, false);
    }

    public static Intent createTakePhotoIntent(Context context, File photoFile) throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus ".fileprovider", which must equal a provider
        // authority declared for this app or getUriForFile throws.
        Uri photoUri = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // Fix for Lollipop and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and below the URI is also placed in ClipData with read and write grant
            // flags, so the camera app is granted permission to write the photo to it.
            takePictureIntent.setClipData(ClipData.newRawUri("", photoUri));
            takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return takePictureIntent;
    }

    public static final String[] allowedMimesToDownload = {
            "text/plain", "audio/*", "image/*", "video/*", "application/*",
    };

    public static boolean looksLikeDownloadable(String url){
        String urlMimeType = PortalUtil.guessMimeType(url);
        return matchesMimeTypes(urlMimeType, allowedMimesToDownload);
    }

    /**
     * Null, empty or whitespace-only text hides and clears the view; the result tells whether
     * anything is shown. The id must exist in the activity's layout.
     */
    public static boolean setTextOrHide(Activity activity, int viewId, String text){
        TextView view = activity.findViewById(viewId);
        boolean isEmpty = text == null || text.trim().equals("");

        if (isEmpty) {
            view.setVisibility(View.GONE);
            view.setText("");
            return false;
        }

        view.setVisibility(View.VISIBLE);
        view.setText(text);
        return true;
    }

    /**
     * Returns a string resource id, or 0 when neither video nor audio capture is requested; other
     * resources are ignored.
     */
    public static int getNicePermissionPhrase(String[] requestedPermissions) {
        boolean videoRequested = false;
        boolean audioRequested = false;

        for (String permission : requestedPermissions) {
            if (permission.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                videoRequested = true;
            }
            if (permission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                audioRequested = true;
            }
        }

        // Either one of them is necessary.
        if (!videoRequested && !audioRequested) {
            return 0;
        }

        // Now it returns the nice permission text.
        if (audioRequested && videoRequested) {
            return R.string.permission_audio_and_video;
        }

        if (audioRequested) {
            return R.string.permission_audio;
        }

        return R.string.permission_video;
    }

    public static boolean isLight(int color)
    {
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float a = Color.alpha(color) / 255f;
        // Luma weights applied to squared channels, each scaled by alpha: opaque white gives 1.0
        // (light), opaque pure red about 0.55 (light), and any fully transparent color 0 (dark).
        double luminance = Math.sqrt(r * r * a * 0.299 + g * g * a * 0.587 + b * b * a * 0.114);
        return luminance > 0.5;
    }

}
