/*
 * Contract for an image file cache keyed by URL: resolve a URL to its cache file, and store either
 * a raw stream or an encoded bitmap there, reporting success.
 */
package com.tormerio.nativeads.base.image.cache;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DiskCache {

    File getFile(String imageUrl);

    boolean saveStream(String imageUrl, InputStream imageStream, IoUtils.CopyListener listener) throws IOException;

    boolean saveBitmap(String imageUri, Bitmap bitmap) throws IOException;
}
