package net.alvanix.app.wg.android.utils.data_store;

import android.content.Context;

import kotlin.jvm.functions.Function0;

import org.slf4j.helpers.Util;

/**
 * Supplies a preferences data store file on demand. Each invoke resolves the file again from
 * context and classId, and stores no result.
 */
public final class DataStoresModuleLambda implements Function0 {
    // 0 selects the app data store file, anything else the token store file
    public final int classId;
    public final Context context;

    public DataStoresModuleLambda(Context context, int classId) {
        this.classId = classId;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                return Util.preferencesDataStoreFile(this.context, "app_data_store");
            default:
                return Util.preferencesDataStoreFile(this.context, "token_store");
        }
    }
}
