/*
 * Keeps the running instance of this screen in a static field: onCreate sets it after the
 * framework's setup and onDestroy clears it, so code elsewhere can tell whether the screen is
 * alive.
 */
package com.xj.ad;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the ad screen that LaunchActivity hands off to. The ad SDKs and the game engine that
 * the privacy text lists are outside services that nothing here calls, so they are not rebuilt:
 * this screen only records its running instance, which LaunchActivity reads.
 */
public class AdActivity extends Activity {
    // The running instance, or null when none is alive.
    public static AdActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivity = null;
    }
}
