// Stand-in for ExoPlayer 2's SimpleExoPlayerView: a plain FrameLayout that holds its player and
// controller settings; nothing is drawn.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
    private final FrameLayout overlayFrameLayout;
    private SimpleExoPlayer player;
    private boolean useController = true;
    private boolean controllerHideOnTouch = true;
    private boolean controllerShown;
    private int resizeMode;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayFrameLayout = new FrameLayout(context);
        addView(overlayFrameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * Only stores the player; ExoPlayer's view also attaches its video output and controls to it.
     */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) {
            controllerShown = false;
        }
    }

    public boolean getControllerHideOnTouch() {
        return controllerHideOnTouch;
    }

    public void showController() {
        controllerShown = useController;
    }

    public void hideController() {
        controllerShown = false;
    }

    public void setResizeMode(@AspectRatioFrameLayout.ResizeMode int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public FrameLayout getOverlayFrameLayout() {
        return overlayFrameLayout;
    }
}
