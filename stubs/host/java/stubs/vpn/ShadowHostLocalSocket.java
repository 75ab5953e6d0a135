/*
 * Stand-in for android.net.LocalSocket on the JVM (its socket calls are missing there): a
 * filesystem-namespace stream socket that connects, and whose output stream sends the descriptors
 * set by setFileDescriptorsForSend along with the next write (SCM_RIGHTS), as on the device.
 */
package stubs.vpn;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowHostLocalSocket {
    private int socket = -1;
    private FileDescriptor[] fds;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Only FILESYSTEM addresses connect here; android.net.LocalSocket also connects ABSTRACT
        // and RESERVED ones.
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("Only filesystem sockets on this host");
        }
        // A second connect replaces the socket here without an error, while
        // android.net.LocalSocket throws IOException when already connected.
        int fd = HostNative.connect(endpoint.getName());
        if (fd < 0) throw new IOException("connect " + endpoint.getName() + " failed: errno " + -fd);
        socket = fd;
    }

    @Implementation
    protected boolean isConnected() {
        return socket >= 0;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        this.fds = fds;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (socket < 0) throw new IOException("Not connected");
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                int[] raw = fds == null ? null : Arrays.stream(fds).mapToInt(ShadowHostLocalSocket::rawFd).toArray();
                for (int sent = 0; sent < len; raw = null) {
                    int n = HostNative.send(socket, raw, Arrays.copyOfRange(b, off + sent, off + len));
                    if (n < 0) throw new IOException("send failed: errno " + -n);
                    sent += n;
                    fds = null;
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (socket >= 0) HostNative.close(socket);
        socket = -1;
    }

    private static int rawFd(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(fd);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
