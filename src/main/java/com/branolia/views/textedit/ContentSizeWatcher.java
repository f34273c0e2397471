/*
 * Callback interface with a single hook that receives a layout notification without arguments.
 */
package com.branolia.views.textedit;

public interface ContentSizeWatcher {

    void onLayout();
}
