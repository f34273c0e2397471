/*
 * Hosts the React Native component "branolia" with developer support turned off. On creation it
 * stores itself in a static field, initializes logging and attaches a keyboard layout listener
 * that keeps ScreenHelper.usableHeight equal to the window's visible height. It then starts an
 * upgrade check, whose result comes back through onUpgradeInfoResult and may show a long toast
 * naming the newer version and its link.
 */
package com.branolia;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.branolia.modules.services.UpgradeInfoService;
import com.branolia.utils.LogUtils;
import com.branolia.utils.ScreenHelper;
import com.dreamsoft.android.system.KeyboardLayoutListener;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends ReactActivity implements UpgradeInfoService.networkHandler {
    private static final String TAG = "MainActivity";

    public static MainActivity instance;

    public KeyboardLayoutListener keyboardListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is assigned before super.onCreate, so code reached during React setup can already
        // find this activity.
        instance = this;
        LogUtils.init(this);
        super.onCreate(savedInstanceState);

        keyboardListener = new KeyboardLayoutListener(this) {
            @Override
            public void onGlobalLayout() {
                // The base class refreshes visibleHeight in this call, so it must run before
                // getVisibleHeight. Otherwise usableHeight would hold the previous layout's value.
                super.onGlobalLayout();
                ScreenHelper.usableHeight = getVisibleHeight();
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        UpgradeInfoService.getUpdateInfo(this);
    }

    @Override
    protected String getMainComponentName() {
        return "branolia";
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        return false;
    }

    @Override
    public List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(new MainReactPackage(), new BranoliaPackage());
    }

    @Override
    public void onUpgradeInfoResult(Boolean result, String message) {
        if (!result) {
            Log.w(TAG, "upgrade check failed: " + message);
            return;
        }
        try {
            // If this lookup fails, the exception lands in the catch below and is only logged.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (UpgradeInfoService.isUpgradable(version)) {
                final String prompt = getString(R.string.upgrade_prompt,
                        UpgradeInfoService.getUpgradableVersion(), UpgradeInfoService.getUpgradeUrl());
                // runOnUiThread shows the toast on the main thread, directly if the callback is
                // already there, so the callback may arrive on any thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, prompt, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "upgrade check failed: " + e.getMessage());
        }
    }
}
