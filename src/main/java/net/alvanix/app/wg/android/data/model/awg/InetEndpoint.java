/*
 * Holds a peer endpoint as host text and a port. parse splits at the last colon and checks both
 * parts, toString writes the same form back with brackets around IPv6 hosts, and getResolved makes
 * a numeric copy on demand.
 */
package net.alvanix.app.wg.android.data.model.awg;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.Optional;

/**
 * A peer's "host:port" ("[v6]:port" for IPv6); equal host and port give equal endpoints.
 */
public final class InetEndpoint {
    private final String host;
    private final int port;

    public InetEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static InetEndpoint parse(String text) {
        // The last colon is used because IPv6 hosts contain colons: "[fe80::1]:443" splits into
        // "[fe80::1]" and "443", and the host then loses its brackets.
        int colon = text.lastIndexOf(':');
        String host = colon > 0 ? text.substring(0, colon) : "";
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        } else if (host.contains(":") || host.contains("[") || host.contains("]")) {
            host = "";
        }
        int port;
        try {
            port = Integer.parseInt(text.substring(colon + 1));
        } catch (NumberFormatException e) {
            port = -1;
        }
        // No colon gives an empty host, and a non-numeric port becomes -1; both are rejected,
        // while port 0 passes.
        if (host.isEmpty() || port < 0 || port > 65535) {
            throw new IllegalArgumentException("Not a host:port endpoint: " + text);
        }
        return new InetEndpoint(host, port);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * This endpoint with its host resolved to a numeric address (looked up on each call), or empty
     * when the host does not resolve.
     */
    public Optional<InetEndpoint> getResolved() {
        try {
            // getByName may block on a DNS lookup for a name, so this call can take network time.
            return Optional.of(new InetEndpoint(InetAddress.getByName(host).getHostAddress(), port));
        } catch (UnknownHostException e) {
            return Optional.empty();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Hosts compare as text, so a name and the address it resolves to are unequal.
        return o instanceof InetEndpoint && host.equals(((InetEndpoint) o).host) && port == ((InetEndpoint) o).port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }
}
