// Stand-in for the device around the app (the host's part of a start under Robolectric): a connected
// Wi-Fi network that reports to the registered callbacks, phone or TV mode, the key store and VPN
// device parts, the DoT resolver setting, and the system creating the services the app starts.
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowUIModeManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.keystore.StandInKeyStore;
import stubs.server.ApiStandInServer;
import stubs.vpn.VpnHost;

public final class Device {
    private static final Set<ConnectivityManager.NetworkCallback> notified = new HashSet<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static NetworkCapabilities wifi;
    private static int startId;
    /** The application the state above belongs to: a run in the same class loader starts afresh. */
    private static Application owner;

    private Device() {
    }

    /** Starts the stand-in API server in this process on free loopback ports and points the DoT setting at it. */
    public static ApiStandInServer startServer() throws Exception {
        ApiStandInServer server = new ApiStandInServer(0, 0);
        pointDotAt(server.dotPort());
        return server;
    }

    /** The app's DoT resolver list (a setting) becomes the stand-in's resolver on 127.0.0.1. */
    public static void pointDotAt(int dotPort) {
        System.setProperty("alvanix.dot.servers", "127.0.0.1:" + dotPort);
    }

    /** Phone or TV mode; the host keeps the UI mode type for every context, so this may run before the app exists. */
    public static void setTv(boolean tv) {
        ReflectionHelpers.setStaticField(ShadowUIModeManager.class, "sharedCurrentModeType",
                tv ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
    }

    /** The key store stand-in; before the app first reads its token store (may run before the app exists). */
    public static void installKeyStore() {
        StandInKeyStore.install();
    }

    /** The VPN device parts; once the app exists (its shadows go in the run's @Config). */
    public static void installVpn() {
        VpnHost.install();
    }

    /** Makes the active network a validated Wi-Fi network with internet and tells the registered callbacks. */
    public static void connectWifi(Context context) {
        forApp((Application) context.getApplicationContext());
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), wifi);
        notified.clear();
        notifyNetworkCallbacks(context);
    }

    /** Tells each callback registered since the last call about the connected network. */
    public static void notifyNetworkCallbacks(Context context) {
        if (wifi == null) return;
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        Network network = connectivityManager.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : new HashSet<>(shadowOf(connectivityManager).getNetworkCallbacks())) {
            if (notified.add(callback)) {
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, wifi);
            }
        }
    }

    /** Plays the system for the services the app started or stopped: creates, starts and destroys them. */
    public static void runRequestedServices(Application app) throws ClassNotFoundException {
        forApp(app);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }

    private static void forApp(Application app) {
        if (owner == app) return;
        owner = app;
        services.clear();
        notified.clear();
        wifi = null;
    }

    /** The service the system created for this class name, or null. */
    public static Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        return controller == null ? null : controller.get();
    }
}
