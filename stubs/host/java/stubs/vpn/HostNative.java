/*
 * Stand-in for the device's native socket and descriptor calls (libvpnhost_standin.so, built from
 * stubs/native/vpnhost_standin.c) that the JVM lacks: filesystem unix sockets with SCM_RIGHTS,
 * dup() and mkfifo(). Negative results are -errno.
 */
package stubs.vpn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class HostNative {
    static {
        try {
            System.loadLibrary("vpnhost_standin");
        } catch (UnsatisfiedLinkError e) {
            // Already loaded by another sandbox's class loader: a copy is a library of its own.
            try {
                File copy = File.createTempFile("vpnhost_standin", ".so");
                copy.deleteOnExit();
                Files.copy(VpnHost.nativeFile(System.mapLibraryName("vpnhost_standin")).toPath(), copy.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
            } catch (IOException io) {
                throw new IllegalStateException(io);
            }
        }
    }

    private HostNative() {
    }

    static native int connect(String path);

    static native int send(int socket, int[] fds, byte[] data);

    static native int close(int fd);

    static native int dup(int fd);

    static native int mkfifo(String path);
}
