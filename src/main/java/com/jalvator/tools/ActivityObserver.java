/*
 * Keeps the Unity activity's window in full-screen immersive mode. onStart registers a system-UI
 * visibility listener that reapplies the flags when the fullscreen flag is cleared. It also starts
 * a timer that reapplies them on the UI thread every 5 seconds. Both paths go through
 * enableImmersiveMode, which ORs the flags into the current visibility instead of replacing it.
 * All of this is skipped below API 14.
 */
package com.jalvator.tools;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ActivityObserver {
    /**
     * Kept across calls to onStart so that a later start can cancel the running timer. No other
     * shown code cancels it.
     */
    private static Timer timer = null;

    /**
     * Immersive mode is applied first after 5 seconds and then again every 5 seconds. This
     * restores it if something else cleared the flags. Each start replaces the previous timer.
     */
    public static void onStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupVisibilityChangeListener();
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
	            @Override
	            public void run() {
		            // Timer threads must not touch views, so the flag change is posted to the UI
		            // thread.
		            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
				            enableImmersiveMode();
			            }
		            });
	            }
            }, 5000, 5000);
        }
    }

    private static void enableImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();
            // Starts from the current flags so that bits set elsewhere are kept.
            int uiOptions = decorView.getSystemUiVisibility();
            // API 19 and up gets sticky immersive mode, which hides both bars. API 14 to 18 only
            // dims the bars with low profile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private static void setupVisibilityChangeListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Note that system bars will only be "visible" if none of the
                    // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // Reapplies the flags only when the status bar has come back, for example
                        // after a swipe. Other visibility changes leave it alone.
                        enableImmersiveMode();
                    }
                }
            });
        }
    }
}
