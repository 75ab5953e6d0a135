/*
 * Loads a native library in two tries, first through the loader's search path and then from an
 * explicit file under the app's native library directory, and turns a second failure into an
 * exception.
 */
package net.alvanix.app.wg.android.backend.impl.awg

import android.content.Context
import java.io.File

/**
 * Loads the AWG engine behind GoBackend: from the library path, else from the app's native library
 * directory. A library that can't be loaded is thrown as an exception, so callers catching
 * Exception see it.
 */
fun Context.loadSharedLibrary(name: String = "awg-go") {
    try {
        System.loadLibrary(name)
    } catch (e: UnsatisfiedLinkError) {
        try {
            // System.mapLibraryName turns the default "awg-go" into the platform file name
            // "libawg-go.so" before it is looked up in that directory.
            System.load(File(applicationInfo.nativeLibraryDir, System.mapLibraryName(name)).absolutePath)
        } catch (e2: UnsatisfiedLinkError) {
            // Only the second error becomes the cause, and the first attempt's error is dropped.
            throw IllegalStateException("Failed to load $name", e2)
        }
    }
}
