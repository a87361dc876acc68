// Stand-in for Matisse's selection builder: keeps the choice for MatisseActivity.
package com.zhihu.matisse;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.Set;

public final class SelectionCreator {
    /** The choice made last, read by MatisseActivity. */
    public static SelectionCreator current;

    public final Set<MimeType> mimeTypes;
    public int maxSelectable = 1;
    public boolean capture;
    public CaptureStrategy captureStrategy;

    SelectionCreator(Set<MimeType> mimeTypes) {
        this.mimeTypes = mimeTypes;
        current = this;
    }

    /** Numbered check marks: nothing draws them here. */
    public SelectionCreator countable(boolean countable) {
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    /** Android's own picker keeps its own orientation. */
    public SelectionCreator restrictOrientation(int orientation) {
        return this;
    }

    /** Thumbnails are drawn by Android's own picker. */
    public SelectionCreator thumbnailScale(float scale) {
        return this;
    }

    public SelectionCreator capture(boolean capture) {
        this.capture = capture;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        this.captureStrategy = captureStrategy;
        return this;
    }

    public SelectionCreator imageEngine(GlideEngine engine) {
        return this;
    }
}
