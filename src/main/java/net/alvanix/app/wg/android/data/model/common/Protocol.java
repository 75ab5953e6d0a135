package net.alvanix.app.wg.android.data.model.common;

/**
 * {@link Protocol} list supported protocols.
 */
public enum Protocol {
    Awg("awg", false),
    Vless("vless", true);

    public static final Protocol[] values = values();
    public final String id;
    /**
     * True only for Vless; Awg is constructed with false.
     */
    public final boolean isV2;

    Protocol(String id, boolean isV2) {
        this.id = id;
        this.isV2 = isV2;
    }

    public static final class Companion {
        /**
         * The protocol with this id, or null for an unknown id.
         */
        public static Protocol fromId(String id) {
            for (Protocol protocol : values) {
                if (protocol.id.equals(id)) return protocol;
            }
            return null;
        }
    }
}
