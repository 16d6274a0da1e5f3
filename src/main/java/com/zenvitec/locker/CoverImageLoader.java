/*
 * Loads one cover image into an ImageView through ImageLoaderWrapper and tracks a four-state load
 * status, so that repeated load() calls do nothing while a load is running or after it has
 * finished. The image view and the optional progress bar are held through weak references, so
 * every access checks get() for null first. The image library's callbacks show or hide the
 * progress bar and set the status. On cancel, and on any failure other than out-of-memory, the
 * placeholder is displayed instead. The aspect ratio must be set before load(), because it is read
 * only when the request is made.
 */
package com.zenvitec.locker;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;

class CoverImageLoader {
    static final String TAG = CoverImageLoader.class.getName();
    /**
     * Weak so the loader does not keep the view alive; get() can return null once the view is
     * collected.
     */
    private WeakReference<ImageView> imageView;
    private WeakReference<ProgressBar> progressBar;
    private String imageUrl;
    private boolean cacheOnDisk = false;
    private int placeholderResId = 0;
    private float aspectRatio = 0;
    /**
     * Moves from INIT to LOADING when the library starts, then to COMPLETED or FAILED. Only FAILED
     * lets a later load() try again.
     */
    private LoadStatus loadStatus = LoadStatus.INIT;

    CoverImageLoader(String imageUrl, ImageView imageView, boolean cacheOnDisk) {
        this.cacheOnDisk = cacheOnDisk;
        this.imageUrl = imageUrl;
        this.imageView = new WeakReference<ImageView>(imageView);
    }

    void setProgressBar(ProgressBar progressBar) {
        this.progressBar = new WeakReference<ProgressBar>(progressBar);
    }

    void setPlaceholderResId(int placeholderResId) {
        this.placeholderResId = placeholderResId;
    }

    void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    void load() {
        // Only INIT or FAILED reach the request. For example, a second load() after a successful
        // one only logs the current status.
        if (this.loadStatus != LoadStatus.COMPLETED && this.loadStatus != LoadStatus.LOADING) {
            // If the view has been collected nothing happens and the status is left unchanged, so
            // a later call could still load.
            if (this.imageView.get() != null) {
                // An empty URL or the literal "default" skips the request entirely. The
                // placeholder is shown and the status is marked COMPLETED, so it is never retried.
                if (!TextUtils.isEmpty(this.imageUrl) && !this.imageUrl.equals("default")) {
                    ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (CoverImageLoader.this.progressBar != null && CoverImageLoader.this.progressBar.get() != null) {
                                // isShown also checks ancestors, so the bar is made VISIBLE unless
                                // it and all its parents are already visible.
                                if (!CoverImageLoader.this.progressBar.get().isShown()) {
                                    CoverImageLoader.this.progressBar.get().setVisibility(View.VISIBLE);
                                }
                            }

                            CoverImageLoader.this.loadStatus = LoadStatus.LOADING;
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            if (CoverImageLoader.this.progressBar != null && CoverImageLoader.this.progressBar.get() != null) {
                                CoverImageLoader.this.progressBar.get().setVisibility(View.GONE);
                            }

                            // On out-of-memory the image view is left untouched and no placeholder
                            // is loaded; the status still becomes FAILED, so load() may retry.
                            if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
                                Logger.error(TAG, "OOM " + imageUri);
                            } else {
                                CoverImageLoader.this.showPlaceholder();
                            }
                            CoverImageLoader.this.loadStatus = LoadStatus.FAILED;
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (CoverImageLoader.this.progressBar != null && CoverImageLoader.this.progressBar.get() != null) {
                                CoverImageLoader.this.progressBar.get().setVisibility(View.GONE);
                            }

                            CoverImageLoader.this.loadStatus = LoadStatus.COMPLETED;
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            if (CoverImageLoader.this.progressBar != null && CoverImageLoader.this.progressBar.get() != null) {
                                CoverImageLoader.this.progressBar.get().setVisibility(View.GONE);
                            }

                            CoverImageLoader.this.showPlaceholder();
                            CoverImageLoader.this.loadStatus = LoadStatus.FAILED;
                        }
                    };

                    // The anonymous listener holds a reference to this loader, so the status
                    // fields are updated on whichever loader issued this request.
                    ImageLoaderWrapper.getInstance().loadImage(this.imageUrl, this.imageView.get(), imageLoadingListener, this.cacheOnDisk, this.aspectRatio);
                } else {
                    Logger.debug(TAG, "default image url");
                    this.showPlaceholder();
                    // Marked COMPLETED even though no remote image was fetched, so the placeholder
                    // stays and load() becomes a no-op.
                    this.loadStatus = LoadStatus.COMPLETED;
                }

            }
        } else {
            Logger.debug(TAG, "imageLoadStatus" + this.loadStatus.toString());
        }
    }

    void showPlaceholder() {
        if (this.placeholderResId != 0 && this.imageView.get() != null) {
            String placeHolderResUri = "drawable://" + this.placeholderResId;
            ImageLoaderWrapper.getInstance().displayImage(placeHolderResUri, this.imageView.get());
        }

    }

    private enum LoadStatus {
        INIT,
        LOADING,
        FAILED,
        COMPLETED
    }
}
