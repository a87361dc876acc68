package digital.layers.Portal;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

public class DownloadUtil {

    /**
     * Hands the file to Android's DownloadManager, saved under the public Downloads folder with
     * the given name, with a notification, and tells the user it started.
     */
    public static void startDownload(Activity activity, String url, String filename) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);

        Toast.makeText(activity, R.string.message_download_started, Toast.LENGTH_SHORT).show();
    }
}
