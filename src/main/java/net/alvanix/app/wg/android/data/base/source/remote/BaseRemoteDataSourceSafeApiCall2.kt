/*
 * Implements a two-argument suspend lambda on the standard library's internal coroutine base, with
 * visibility checks suppressed so it can reach it. Each invoke builds a fresh instance bound to
 * the given completion, runs its body once and returns Unit, ignoring the passed value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.alvanix.app.wg.android.data.base.source.remote

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class BaseRemoteDataSourceSafeApiCall2(arity: Int, completion: Continuation<Any?>?) :
    SuspendLambda(arity, completion), Function2<Any?, Any?, Any?> {


    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        `$result`.throwOnFailure()
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val next = BaseRemoteDataSourceSafeApiCall2(2, completion as Continuation<Any?>)
        return next
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        val handled: BaseRemoteDataSourceSafeApiCall2 =
            create(value, (completion as Continuation<*>)) as BaseRemoteDataSourceSafeApiCall2
        // The body only rethrows a failed result, so with this success value it returns at once.
        handled.invokeSuspend(Result.success(Unit))
        return Unit
    }
}
