/*
 * Package-private callback that receives a selection's start and end positions.
 */
package com.branolia.views.textedit;

interface SelectionWatcher {
    void onSelectionChanged(int start, int end);
}
