package net.alvanix.app.wg.android.data.model.common

class TunnelId(value: String, val protocol: Protocol) {
    val name = value

    val isValid
        get() = name.isNotEmpty()

    @JvmName("valid")
    fun isValid() = isValid

    override fun equals(other: Any?): Boolean {
        if(other === this) return true
        if(other !is TunnelId) return false
        if(name != other.name) return false
        return protocol == other.protocol
    }

    /**
     * Hashes the same two fields equals compares, so HashMap and HashSet lookups stay consistent.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + protocol.hashCode()
        return result
    }

    companion object {
        /**
         * Its empty name fails isValid(); it equals any other empty-named Awg id.
         */
        val Null = TunnelId("", Protocol.Awg)

        /**
         * Reads the form toString() writes, "name@<protocol id>"; a value with no known protocol
         * suffix (as stored before protocols existed) is a whole AWG name, "" gives Null.
         */
        fun fromString(value: String): TunnelId {
            val at = value.lastIndexOf('@')
            val protocol = if (at < 0) null else Protocol.Companion.fromId(value.substring(at + 1))
            return if (protocol == null) TunnelId(value, Protocol.Awg) else TunnelId(value.substring(0, at), protocol)
        }
    }

    override fun toString() = "$name@${protocol.id}"
}
