package net.alvanix.app.wg.android.data.model.common;

import okio.ByteString$Companion;

/**
 * {@link Protocol} list supported protocols.
 */
public enum Protocol {
    Awg("awg", false),
    Vless("vless", true);

    public static final ByteString$Companion Companion = new ByteString$Companion(18);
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
}
