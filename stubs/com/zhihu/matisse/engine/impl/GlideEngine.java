// Stand-in for Matisse's Glide image engine: Android's own picker draws the thumbnails, so it
// needs no image library.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
