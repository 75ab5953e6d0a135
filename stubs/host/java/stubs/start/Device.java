// Stand-in for the device around the app (the host's part of a start under Robolectric): a connected
// Wi-Fi network (or another type, or none) that reports to the registered callbacks, phone or TV mode,
// the key store and VPN device parts, the DoT resolver setting, and the system creating, starting and
// destroying the app's services (also the VPN service as the always-on VPN).
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;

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

/**
 * Plays the device around the app under Robolectric, with static state tied to one Application:
 * forApp clears the service controllers, the set of callbacks already told and the current
 * capabilities whenever a different app comes in. setNetwork sets the capabilities and empties the
 * told set, and notifyNetworkCallbacks then tells only callbacks not yet told.
 * runRequestedServices drains the app's started and stopped service queues into controllers kept
 * by class name.
 */
public final class Device {
    private static final Set<ConnectivityManager.NetworkCallback> notified = new HashSet<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static NetworkCapabilities capabilities;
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
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        setNetwork(context, NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * The active network becomes a validated one with internet of the given transport
     * (NetworkCapabilities.TRANSPORT_*), or is lost (-1); every registered callback is told.
     */
    public static void setNetwork(Context context, int transport) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        Network network = connectivityManager.getActiveNetwork();
        capabilities = null;
        if (transport >= 0) {
            capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(transport);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities);
        notified.clear();
        if (capabilities == null) {
            for (ConnectivityManager.NetworkCallback callback : new HashSet<>(shadowOf(connectivityManager).getNetworkCallbacks())) {
                callback.onLost(network);
            }
        }
        notifyNetworkCallbacks(context);
    }

    /** Tells each callback registered since the last call about the connected network. */
    public static void notifyNetworkCallbacks(Context context) {
        if (capabilities == null) return;
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        Network network = connectivityManager.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : new HashSet<>(shadowOf(connectivityManager).getNetworkCallbacks())) {
            if (notified.add(callback)) {
                // Unlike Android, which after onAvailable also calls onLinkPropertiesChanged, a
                // newly seen callback gets only onAvailable and onCapabilitiesChanged, once until
                // the next setNetwork.
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, capabilities);
            }
        }
    }

    /**
     * Plays the system for the services the app started or stopped: creates, starts and destroys them
     * (also those that stopped themselves).
     */
    public static void runRequestedServices(Application app) throws ClassNotFoundException {
        forApp(app);
        services.values().removeIf(Device::destroyIfStoppedBySelf);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }

    /** The system starts the app's VPN service (the one its manifest declares for VpnService.SERVICE_INTERFACE) as always-on VPN. */
    public static void startAlwaysOn(Application app) throws ClassNotFoundException {
        forApp(app);
        Intent intent = new Intent(VpnService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
        start(intent.setClassName(info.packageName, info.name));
    }

    private static void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null || destroyIfStoppedBySelf(controller)) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        // One counter is shared by all services, so startId keeps rising across services, unlike
        // Android, where each service's start ids count from 1 on their own.
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /** A service that stopped itself is destroyed before any later start. */
    private static boolean destroyIfStoppedBySelf(ServiceController<? extends Service> controller) {
        if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
        controller.destroy();
        return true;
    }

    private static void forApp(Application app) {
        if (owner == app) return;
        owner = app;
        services.clear();
        notified.clear();
        capabilities = null;
    }

    /** The service the system created for this class name, or null. */
    public static Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        return controller == null ? null : controller.get();
    }
}
