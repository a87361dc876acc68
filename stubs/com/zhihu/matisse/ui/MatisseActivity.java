// Stand-in for Matisse's picker screen: hands on to Android's own content picker with the chosen
// MIME types (several files when more than one may be picked, the camera when capture is on) and
// returns the picked URIs where Matisse.obtainResult reads them.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;

import java.io.File;
import java.util.ArrayList;

public class MatisseActivity extends Activity {
    private static final int REQUEST_PICK = 1;
    private Uri captureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelectionCreator choice = SelectionCreator.current;

        ArrayList<String> types = new ArrayList<>();
        for (MimeType mimeType : choice.mimeTypes) types.add(mimeType.type);

        // EXTRA_ALLOW_MULTIPLE sets no count, so the system picker can return more than
        // maxSelectable items, unlike Matisse, which stops selection at the limit.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(types.size() == 1 ? types.get(0) : "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, choice.maxSelectable > 1);
        Intent chooser = Intent.createChooser(pick, null);

        if (choice.capture && choice.captureStrategy != null) {
            try {
                File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                captureUri = FileProvider.getUriForFile(this, choice.captureStrategy.authority, File.createTempFile("Photo_", ".jpg", dir));
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
            } catch (Exception e) {
                captureUri = null;
            }
        }

        startActivityForResult(chooser, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        } else if (captureUri != null) {
            uris.add(captureUri);
        }

        if (resultCode != RESULT_OK || uris.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            // The clip data carries the read grants on to the caller, as Android's picker does.
            ClipData grants = ClipData.newRawUri("", uris.get(0));
            for (int i = 1; i < uris.size(); i++) grants.addItem(new ClipData.Item(uris.get(i)));
            Intent result = new Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            result.setClipData(grants);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
