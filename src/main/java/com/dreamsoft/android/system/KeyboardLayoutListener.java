package com.dreamsoft.android.system;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches an activity's layout and tells its watchers when the soft keyboard shows, with its
 * height in pixels, or hides.
 */
public class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardWatcher {
        void onKeyboardShow(int keyboardHeight);

        void onKeyboardHide();
    }

    private final Activity activity;
    private final List<KeyboardWatcher> watchers = new ArrayList<KeyboardWatcher>();
    private int visibleHeight = 0;
    private int keyboardHeight = 0;

    public KeyboardLayoutListener(Activity activity) {
        this.activity = activity;
    }

    public void addKeyboardWatcher(KeyboardWatcher watcher) {
        if (!watchers.contains(watcher)) {
            watchers.add(watcher);
        }
    }

    public void removeKeyboardWatcher(KeyboardWatcher watcher) {
        watchers.remove(watcher);
    }

    /**
     * The height of the window's part that the keyboard leaves visible, in pixels.
     */
    public int getVisibleHeight() {
        return visibleHeight;
    }

    @Override
    public void onGlobalLayout() {
        View root = activity.getWindow().getDecorView();
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        visibleHeight = r.height();

        // a keyboard covers more than a quarter of the window; less is a status or navigation bar
        int covered = root.getHeight() - r.bottom;
        int height = covered > root.getHeight() / 4 ? covered : 0;
        if (height == keyboardHeight) {
            return;
        }
        keyboardHeight = height;
        for (KeyboardWatcher watcher : new ArrayList<KeyboardWatcher>(watchers)) {
            if (height > 0) {
                watcher.onKeyboardShow(height);
            } else {
                watcher.onKeyboardHide();
            }
        }
    }
}
