package digital.layers.Portal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows the PDF at the extra URL: fetches it into the cache off the main thread, then draws its
 * pages with PdfRenderer. PortalActivity starts it with request code 33.
 */
public class DocumentViewerActivity extends AppCompatActivity {
    private static final String TAG = "DocumentViewerActivity";

    private String url;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_viewer);

        url = getIntent().getStringExtra("URL");
        fileName = getIntent().getStringExtra("fileName");

        setTitle(fileName);
        ((TextView) findViewById(R.id.documentTitle)).setText(fileName);
        PortalUtil.setStatusBarColor(this, getIntent().getIntExtra("statusBarColor", Color.WHITE));

        findViewById(R.id.documentClose).setOnClickListener(v -> finish());
        findViewById(R.id.documentDownload).setOnClickListener(v -> DownloadUtil.startDownload(this, url, fileName));

        File file = new File(getCacheDir(), "document.pdf");
        new Thread(() -> {
            boolean fetched = fetch(file);
            runOnUiThread(() -> show(fetched ? file : null));
        }).start();
    }

    private boolean fetch(File file) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return false;
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "failed to fetch " + url, e);
            return false;
        }
    }

    private void show(File file) {
        findViewById(R.id.documentProgress).setVisibility(View.GONE);
        if (file != null) {
            try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
                LinearLayout pages = findViewById(R.id.documentPages);
                int width = getResources().getDisplayMetrics().widthPixels;
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ImageView view = new ImageView(this);
                        view.setAdjustViewBounds(true);
                        view.setImageBitmap(bitmap);
                        pages.addView(view);
                    }
                }
                return;
            } catch (Exception e) {
                Log.w(TAG, "failed to render " + url, e);
            }
        }
        findViewById(R.id.documentMessage).setVisibility(View.VISIBLE);
    }
}
