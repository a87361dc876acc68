// Stand-in for Matisse's MIME type sets.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

/**
 * Only two wildcard types; Matisse lists each format.
 */
public enum MimeType {
    IMAGE("image/*"),
    VIDEO("video/*");

    public final String type;

    MimeType(String type) {
        this.type = type;
    }

    public static Set<MimeType> ofAll() {
        return EnumSet.allOf(MimeType.class);
    }

    public static Set<MimeType> ofImage() {
        return EnumSet.of(IMAGE);
    }

    public static Set<MimeType> ofVideo() {
        return EnumSet.of(VIDEO);
    }
}
