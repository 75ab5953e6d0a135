/*
 * Stores the context given at construction in a public final field and has no methods.
 */
package net.alvanix.app.wg.android.utils.app;

import android.content.Context;

public final class AppRestarter {

    public final Context appContext;

    public AppRestarter(Context appContext) {
        this.appContext = appContext;
    }

}
