/*
 * Kotlin zero-argument function that, each time it is invoked, returns a preferences data store
 * file under the given context. The id chosen at construction picks one of two store names, so a
 * single class supplies the file for either data store.
 */
package net.alvanix.app.wg.android.utils.data_store;

import android.content.Context;

import androidx.datastore.preferences.PreferenceDataStoreFile;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class DataStoresModuleLambda implements Function0<File> {
    // 0 selects the app data store file, anything else the token store file
    public final int classId;
    public final Context context;

    public DataStoresModuleLambda(Context context, int classId) {
        this.classId = classId;
        this.context = context;
    }

    @Override
    public final File invoke() {
        switch (this.classId) {
            case 0:
                // Nothing is cached here, so every call resolves the file path again from the
                // context.
                return PreferenceDataStoreFile.preferencesDataStoreFile(this.context, "app_data_store");
            default:
                return PreferenceDataStoreFile.preferencesDataStoreFile(this.context, "token_store");
        }
    }
}
