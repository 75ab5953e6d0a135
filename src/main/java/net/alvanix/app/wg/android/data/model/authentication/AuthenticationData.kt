/*
 * Models the serialized authentication response, mapping snake_case JSON keys to Kotlin names.
 * Missing fields default to empty or false, so a decode can yield the Null placeholder.
 */
package net.alvanix.app.wg.android.data.model.authentication

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthenticationData(
    val customer: Customer = Customer.Null,
    @SerialName("demo") val isDemo: Boolean = false,
    @SerialName("subscription_id") val subscriptionId: String = "",
) {
    companion object {
        val Null = AuthenticationData(
            Customer.Null, false, ""
        )
    }

    @Serializable
    data class Customer(
        val id: String = "",
        @SerialName("first_name") val firstName: String = "",
    ) {
        companion object {
            val Null = Customer("", "")
        }
    }

    /**
     * True only when both the customer id and first name are non-empty, so Null is never valid.
     */
    val isValid: Boolean
        get() = customer.id.isNotEmpty() && customer.firstName.isNotEmpty()

    @JvmName("valid")
    fun isValid() = isValid
}
