/*
 * Wraps Universal Image Loader as a lazily created singleton shared by the process. initialize
 * must run before loadImage, because the library's display calls need a configuration; loadImage
 * then displays an image into an ImageView with per-call options and an optional crop of overly
 * tall images.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

class ImageLoaderWrapper extends ImageLoader {

    private static volatile ImageLoaderWrapper instance;
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

    public static ImageLoaderWrapper getInstance() {
        // Double-checked locking; the volatile field makes the instance fully visible to other
        // threads once assigned.
        if (instance == null) {
            synchronized (ImageLoaderWrapper.class) {
                if (instance == null)
                    instance = new ImageLoaderWrapper();
            }
        }

        return instance;
    }


    static void initialize(final Context context) {
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(bitmapConfig)
                .build();

        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(displayImageOptions)
                .diskCache(DiskCacheFactory.create(context, 200))
                .threadPriority(Thread.NORM_PRIORITY + 1)
                .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 5 * 1000))
                .build();

        ImageLoaderWrapper.getInstance().init(configuration);
    }

    void loadImage(String imageUri, ImageView imageView, ImageLoadingListener listener, boolean cacheOnDisk, final float maxRatio) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true);

        // cacheOnDisk only decides whether RGB_565 is applied; disk caching is enabled either way
        // and memory caching is off.
        if (!cacheOnDisk)
            builder.bitmapConfig(bitmapConfig);

        if (maxRatio > 0) {
            // Crops images taller than the given height/width ratio
            builder.postProcessor(new BitmapProcessor() {
                @Override
                public Bitmap process(Bitmap bitmap) {
                    float bitmapRatio = (float) bitmap.getHeight() / bitmap.getWidth();

                    if (bitmapRatio > maxRatio)
                        return ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), (int) (bitmap.getWidth() * maxRatio));

                    return bitmap;
                }
            });
        }

        displayImage(imageUri, imageView, builder.build(), listener);
    }
}
