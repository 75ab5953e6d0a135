/*
 * Stand-in for libv2ray's CoreCallbackHandler (the gomobile interface through which the Xray core
 * reports its start, its stop and status lines to the app).
 */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String status);
}
