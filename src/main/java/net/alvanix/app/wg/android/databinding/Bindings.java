/*
 * Holds the single view lookup the binding classes use, so every missing view fails the same way.
 */
package net.alvanix.app.wg.android.databinding;

import android.view.View;

import androidx.viewbinding.ViewBindings;

/**
 * The lookup the bindings' bind methods share.
 */
final class Bindings {
    /**
     * Private so the class is used only through its static method.
     */
    private Bindings() {
    }

    /** The child of root with this id; a layout without it fails naming the id. */
    static <T extends View> T require(View root, int id) {
        // T comes from the call site, so a view of another type fails with ClassCastException
        // where the result is assigned.
        T view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
