/*
 * Holds a tunnel's uptime and transfer figures, with Null as a zero-uptime placeholder.
 */
package net.alvanix.app.wg.android.data.model.common

data class Statistic(
    val tunnelId: TunnelId,
    val upTime: Long,
    val transferStatistic: TransferStatistic
) {
    val isTimeVerbose: Boolean

    companion object {
        val Null = Statistic(
            tunnelId = TunnelId.Null,
            upTime = 0L,
            transferStatistic = TransferStatistic.Null
        )
    }

    init {
        // Only a positive uptime sets it, so Null's 0L gives false.
        isTimeVerbose =
            upTime > 0
    }
}
