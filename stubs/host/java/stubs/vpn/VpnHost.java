/*
 * Stand-in for the device's VPN system services under Robolectric: a VPN_MANAGEMENT_SERVICE binder
 * whose establishVpn records the VpnConfig and hands out a tun (a FIFO, its other end kept as the
 * network side), a "package" binder for the app checks of add(Dis)allowedApplication, and the app's
 * native library directory. install() is called inside the sandbox once the application exists;
 * the shadows ShadowVpnBuilder, ShadowTunParcelFileDescriptor and ShadowHostLocalSocket are listed in
 * the caller's @Config. VPN consent stays with the caller (ShadowVpnService.setPrepareResult).
 */
package stubs.vpn;

import android.content.Context;
import android.content.pm.IPackageManager;
import android.net.IVpnManager;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

public final class VpnHost {
    /** The config of the last established VPN interface. */
    public static volatile VpnConfig lastConfig;
    private static RandomAccessFile network;
    private static File tunDir;
    private static int tunCount;

    private VpnHost() {
    }

    public static void install() {
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager.class,
                new IVpnManager.Default() {
                    @Override
                    public ParcelFileDescriptor establishVpn(VpnConfig config) {
                        return establish(config);
                    }
                });
        // Every call to this package binder gets the AIDL Default answers (null, zero or false),
        // whatever the package asked about.
        ShadowServiceManager.addBinderService("package", IPackageManager.class, new IPackageManager.Default());
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                nativeFile(System.mapLibraryName("vpnhost_standin")).getParent();
        lastConfig = null;
    }

    /** Writes bytes into the tun from the network side, as packets arriving for the VPN. */
    public static synchronized void writeToTun(byte[] packet) throws IOException {
        network.write(packet);
    }

    private static synchronized ParcelFileDescriptor establish(VpnConfig config) {
        try {
            if (tunDir == null) tunDir = Files.createTempDirectory("vpnhost").toFile();
            File tun = new File(tunDir, "tun" + tunCount++);
            int rc = HostNative.mkfifo(tun.getAbsolutePath());
            if (rc < 0) throw new IOException("mkfifo failed: errno " + -rc);
            if (network != null) network.close();
            network = new RandomAccessFile(tun, "rw");
            lastConfig = config;
            // The app's descriptor and network open the same FIFO, one byte stream without packet
            // boundaries: unlike a tun device, bytes the app writes come back to its own reads,
            // and writeToTun's packets can be split or merged when read.
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file in the first java.library.path directory that has it. */
    static File nativeFile(String name) {
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File file = new File(dir, name);
            if (file.exists()) return file.getAbsoluteFile();
        }
        throw new IllegalStateException(name + " not found on java.library.path");
    }
}
