/*
 * Holds the saved state of startCoreLoop so it can be resumed: each resume stores the delivered
 * result, flags the label and calls startCoreLoop again with this object as its continuation.
 */
package net.alvanix.app.wg.android.backend.impl.vless

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import okhttp3.MultipartBody

class V2RayCoreStartCoreLoop1(
        private val builder: MultipartBody.Builder,
        continuation: Continuation<Any?>?
):ContinuationImpl(continuation) {

    var label: Int = 0

    var result: Any? = null

    lateinit var backend: VlessBackend

    override  fun invokeSuspend(`$result`: Any?): Any? {
        this.result = `$result`
        // Setting the sign bit keeps the low bits of the step number, so label 2 becomes
        // 0x80000002.
        this.label = label or Int.MIN_VALUE

        // Whatever startCoreLoop returns is passed straight back to whoever resumed this
        // continuation.
        return builder.startCoreLoop(null, null,null,this)
    }
}
