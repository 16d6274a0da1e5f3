package com.zenvitec.locker;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

/**
 * Builds the image loader's disk cache in the app's own cache directory.
 */
class DiskCacheFactory {
    static final String TAG = DiskCacheFactory.class.getName();

    /**
     * Keeps at most maxFileCount images, dropping the least recently used first. If the cache
     * cannot be opened, an unlimited cache in the same directory is used instead.
     */
    static DiskCache create(Context context, int maxFileCount) {
        File cacheDir = StorageUtils.getIndividualCacheDirectory(context);
        // The reserve directory below is null, so no second location is tried when this one is
        // unusable.
        try {
            // A size limit of 0 means none, so only the file count limits the cache.
            return new LruDiskCache(cacheDir, null, new HashCodeFileNameGenerator(), 0, maxFileCount);
        } catch (IOException e) {
            // The error is logged and not rethrown, so create always returns a cache, even though
            // this one has no file count limit.
            Logger.error(TAG, "can not open the disk cache: " + e);
            return new UnlimitedDiskCache(cacheDir);
        }
    }
}
