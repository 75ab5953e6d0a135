package net.alvanix.app.wg.android.data.model.common

class TunnelId(val name: String, val protocol: Protocol) {
    fun isValid(): Boolean = name.isNotEmpty()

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
    }

    override fun toString() = "$name@${protocol.id}"
}
