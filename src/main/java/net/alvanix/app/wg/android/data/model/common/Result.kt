package net.alvanix.app.wg.android.data.model.common

/**
 * A Success leaves errorCause null; a Failure carries a cause (its data, if any, is what was at hand).
 */
data class Result<out T>(
    val status: Status,
    val data: T? = null,
    val errorCause: ErrorCause? = null
) {
    enum class Status {
        Success,
        Failure
    }

    interface ErrorCause

    val isSuccessful
        get() = status == Status.Success

    val isFailure
        get() = status == Status.Failure

    @JvmName("successful")
    fun isSuccessful() = isSuccessful

    @JvmName("failure")
    fun isFailure() = isFailure

    /**
     * Throws IllegalStateException when data is null, e.g. on a failure Result.
     */
    val requireResult: T
        get() = data ?: throw IllegalStateException("Result has no data: $this")

    companion object {
        fun <T> Success(data: T) = Result(Status.Success, data, null)
        fun Failure(errorCause: ErrorCause) = Result<Nothing>(Status.Failure, null, errorCause)
    }
}
