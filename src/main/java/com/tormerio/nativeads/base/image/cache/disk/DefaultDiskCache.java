/*
 * Concrete BaseDiskCache that passes its directories and name generator straight through, so all
 * caching behaviour comes from the base class.
 */
package com.tormerio.nativeads.base.image.cache.disk;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;

public class DefaultDiskCache extends BaseDiskCache {
    public DefaultDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
        super(cacheDir, reserveCacheDir, fileNameGenerator);
    }
}
