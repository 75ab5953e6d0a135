/*
 * Holds the saved locals, state label and latest result for
 * BaseRemoteDataSource.safeApiCallInternal across suspensions. Each resume stores the result,
 * marks the label and calls that method again with only this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.alvanix.app.wg.android.data.base.source.remote

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class BaseRemoteDataSourceSafeApiCallInternal1(
    private val owner: BaseRemoteDataSource,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.result = `$result`
        // The sign bit tells safeApiCallInternal that it is being resumed
        this.label = (label or Int.MIN_VALUE)
        return owner.safeApiCallInternal(null, null, null, this)
    }

    var spill0: Any? = null
    var spill1: Function2<*, *, *>? = null
    var spill2: Function2<*, *, *>? = null
    var label = 0
    /**
     * Starts as success with null until the first resume replaces it.
     */
    var result: Result<Any?> = Result.success(null)
}
