/*
 * Moves one VideoView into a floating overlay window. Calls run in order: addVideoView detaches
 * the view and sizes the window, startFloatWindow shows it with the small-window buttons,
 * stopFloatWindow removes it, and reset releases the player and drops the view.
 */
package com.gardavex.oxeplayer.oxe.util;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.*;

import com.gardavex.oxeplayer.oxe.exo.player.VideoView;

public class PIPManager {
    private static final PIPManager instance = new PIPManager();
    private VideoView videoView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private boolean floating;

    public static PIPManager getInstance() {
        return instance;
    }

    public void addVideoView(VideoView videoView, Activity activity, int x, int y) {
        ((ViewGroup) videoView.getParent()).removeView(videoView);
        this.videoView = videoView;
        windowManager = activity.getWindowManager();
        // Half the screen width at 16:9; for example 1080 px gives 540 by 303, the integer
        // division dropping the fraction.
        int width = activity.getResources().getDisplayMetrics().widthPixels / 2;
        // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission; NOT_FOCUSABLE sends key
        // input to the window behind.
        params = new WindowManager.LayoutParams(width, width * 9 / 16, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
    }

    public void startFloatWindow() {
        windowManager.addView(videoView, params);
        videoView.startTinyWindow();
        floating = true;
    }

    public void stopFloatWindow() {
        // The flag prevents removing a view that was never added or was already removed.
        if (floating) {
            windowManager.removeViewImmediate(videoView);
            floating = false;
        }
    }

    public void resume() {
        videoView.start();
    }

    public void reset() {
        videoView.clean();
        videoView = null;
    }
}
