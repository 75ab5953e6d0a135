package net.alvanix.app.wg.android.data.model.common

/**
 * success() leaves _errorCause null; failure() leaves _data null and always sets a cause.
 */
data class Result(
    val status: Status,
    val _data: Any?,
    val _errorCause: Result.ErrorCause?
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

    companion object {
        fun success() = Result(Status.Success, null, null)
        fun success(data: Any) = Result(Status.Success, data, null)
        fun failure(error: ErrorCause) = Result(Status.Failure, null, error)
    }
}

/**
 * Throws ClassCastException when _data is null or another type, e.g. on a failure Result.
 */
inline fun <reified T : Any> Result.data() : T {
    return if (_data is T)  _data else throw ClassCastException("Result._data is not type of ${T::class.simpleName}")
}

inline fun <reified T : Any> Result.errorCause() : T {
    return if (_errorCause is T)  _errorCause else throw ClassCastException("Result._errorCause is not type of ${T::class.simpleName}")
}
