/*
 * Holds the DataStore preference keys, all of them String-typed. The name strings passed to
 * stringKey are what storage uses, so renaming a field is harmless, but changing a name string
 * leaves values saved under the old name unread.
 */
package net.alvanix.app.wg.android.data.common.preferences;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

public abstract class StoreKeys {

    public static final Preferences.Key<String> LinkedDeviceInfo = PreferencesKeys.stringKey("linked_device_info");
    public static final Preferences.Key<String> AuthData = PreferencesKeys.stringKey("auth_data");

    public static final Preferences.Key<String> LastTunnelId = PreferencesKeys.stringKey("last_tunnel");
    public static final Preferences.Key<String> ActiveTunnelId = PreferencesKeys.stringKey("active_tunnel");
    public static final Preferences.Key<String> SelectedProtocol = PreferencesKeys.stringKey("selected_protocol");
}
