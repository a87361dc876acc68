// Stand-in for the Matisse media picker, which no registry here serves: the called members only.
// The picker itself hands on to Android's own content picker (see ui/MatisseActivity).
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /** Starts a new choice; MatisseActivity reads the last one made. */
    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(mimeTypes);
    }

    /** The picked URIs in a MatisseActivity result (empty when there are none). */
    public static List<Uri> obtainResult(Intent data) {
        ArrayList<Uri> uris = data == null ? null : data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        return uris == null ? new ArrayList<>() : uris;
    }
}
