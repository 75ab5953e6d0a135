package net.alvanix.app.wg.android.utils.json

import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers

import timber.log.Timber

class JsonMapper(
    private val json: Json,
    private val appDispatchers: AppDispatchers,
) {
    /**
     * Reads the class from the string.
     */
    private suspend fun <T> readValue(value: String, serializer: KSerializer<T>): T =
        withContext(appDispatchers.default) {
            // Decoding runs on the default dispatcher, so callers can invoke this from the main
            // thread.
            json.decodeFromString(serializer, value)
        }

    /**
     * Reads the class from the string with the safe flavour.
     */
    suspend fun <T> readValueSafe(
        value: String?,
        serializer: KSerializer<T>,
        onCatch: () -> T,
    ): T {
        // Fall back if the string is null or empty.
        if (value.isNullOrEmpty()) {
            // onCatch also supplies the result for null or empty input, where no exception was
            // thrown.
            return onCatch()
        }

        return try {
            readValue(value, serializer)
        } catch (e: Exception) {
            // The logged type is the serializer's class name, and the full input string is logged.
            Timber.e(e, "Failed to deserialize string. Type: ${serializer::class.java.name}; Value: $value")
            onCatch()
        }
    }

    /**
     * Writes the class to string.
     */
    suspend fun <T> writeValueAsString(value: T?, serializer: KSerializer<T>): String =
        withContext(appDispatchers.default) {
            // A null value becomes an empty string, which readValueSafe turns back into its
            // fallback.
            if (value != null) {
                json.encodeToString(serializer, value)
            } else {
                ""
            }
        }

    /**
     * Writes the class to string with the safe flavour.
     */
    suspend fun <T> writeValueAsStringSafe(
        value: T?,
        serializer: KSerializer<T>,
        onCatch: () -> String,
    ): String =
        if (value != null) {
            try {
                writeValueAsString(value, serializer)
            } catch (e: Exception) {
                Timber.e(e, "Failed to serialize class. Type: ${serializer::class.java.name}; Value: $value")
                onCatch()
            }
        } else {
            // Unlike writeValueAsString, a null value yields onCatch() here instead of an empty
            // string.
            onCatch()
        }
}
