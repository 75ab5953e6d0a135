/*
 * Stand-in for libv2ray's package functions (the Xray core library): initCoreEnv records the asset
 * directory and the XUDP base key, newCoreController makes a CoreController stand-in.
 */
package libv2ray;

import java.io.File;

public final class Libv2ray {
    static volatile String assetPath;

    private Libv2ray() {
    }

    public static void initCoreEnv(String envPath, String xudpBaseKey) {
        if (envPath == null || !new File(envPath).isDirectory()) {
            throw new IllegalArgumentException("asset directory does not exist: " + envPath);
        }
        if (xudpBaseKey == null || xudpBaseKey.isEmpty()) {
            throw new IllegalArgumentException("empty XUDP base key");
        }
        assetPath = envPath;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
