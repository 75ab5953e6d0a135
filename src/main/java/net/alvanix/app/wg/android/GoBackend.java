/*
 * Declares static native methods with no Java bodies; JNI binds them to a loaded native library at
 * call time, and four of them take an int handle.
 */
package net.alvanix.app.wg.android;

public abstract class GoBackend {

    public static native String awgGetConfig(int handle);

    public static native int awgGetSocketV4(int handle);

    public static native int awgGetSocketV6(int handle);

    public static native void awgTurnOff(int handle);

    public static native int awgTurnOn(String ifName, int tunFd, String settings);

    public static native String awgVersion();
}
