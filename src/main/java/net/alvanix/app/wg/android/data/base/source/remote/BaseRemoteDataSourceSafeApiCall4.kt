/*
 * Wraps a suspending mapper as a two-argument suspend lambda. invoke creates a new instance bound
 * to the caller's continuation, stores the value in spill0 and starts the body. The body is a
 * two-state machine keyed on label: state 0 calls the mapper, state 1 returns its result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.alvanix.app.wg.android.data.base.source.remote

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class BaseRemoteDataSourceSafeApiCall4(
    private val dataMapper: (Any?, Continuation<Any?>) -> Any?,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    // Value handed to the mapper, set by create()
    var spill0: Any? = null
    var label = 0

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        when (this.label) {
            0 -> {
                `$result`.throwOnFailure()
                this.label = 1
                // Passing this as the continuation means that if the mapper suspends, its marker
                // is returned and a later resume re-enters at label 1. spill0 must be set by
                // create first, or the !! throws.
                return this.dataMapper(spill0!!, this)
            }

            1 -> {
                `$result`.throwOnFailure()
                // A failed mapper result is rethrown here instead of being returned.
                return `$result`.getOrNull()
            }

            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val next = BaseRemoteDataSourceSafeApiCall4(
            dataMapper,
            completion as Continuation<Any?>
        )
        next.spill0 = value
        return next

    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        val handled: BaseRemoteDataSourceSafeApiCall4 =
            create(value, (completion as Continuation<*>)) as BaseRemoteDataSourceSafeApiCall4
        return handled.invokeSuspend(Result.success(Unit))
    }
}
