package net.alvanix.app.wg.android.utils.app;

import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

/**
 * Restarts the app: a fresh launcher task, then this process ends, so the next start loads the
 * native library of the other protocol version.
 */
public class AppRestarter {

    public final Context appContext;

    public AppRestarter(Context appContext) {
        this.appContext = appContext;
    }

    /** Throws NullPointerException when the package has no launcher activity. */
    public void restart() {
        String packageName = appContext.getPackageName();
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
        // Clears the existing task so the launcher activity starts fresh.
        Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
        mainIntent.setPackage(packageName);
        appContext.startActivity(mainIntent);
        Timber.i("Exiting process on app restart");
        System.exit(0);
    }
}
