/*
 * Holds a customer decoded with kotlinx.serialization; a missing id defaults to -1 and a missing
 * first_name to an empty string.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomerDto(

    val id : Int = -1,
    @SerialName("first_name")
    val firstName : String = "",
)
