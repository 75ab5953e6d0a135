/*
 * Stand-in for ParcelFileDescriptor.detachFd() on the JVM (the device hands over the raw descriptor;
 * the JVM's FileDescriptor lacks the calls): the caller gets a duplicate it owns and this one is
 * closed. Everything else is Robolectric's ShadowParcelFileDescriptor.
 */
package stubs.vpn;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        // Returns a duplicate number and closes the original, where ParcelFileDescriptor.detachFd
        // hands over getFd()'s own number.
        int fd = HostNative.dup(getFd());
        try {
            close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (fd < 0) throw new IllegalStateException("dup failed: errno " + -fd);
        return fd;
    }
}
