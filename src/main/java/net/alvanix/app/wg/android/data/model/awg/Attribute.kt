/*
 * Helpers the config parser uses to split "Key = value" lines and comma lists, plus an Optional
 * lookup for keys that may be missing.
 */
package net.alvanix.app.wg.android.data.model.awg

import java.util.Optional

/**
 * The "Key = value" lines of the config text and their comma-separated lists.
 */
object Attribute {
    fun join(values: Iterable<*>) = values.joinToString(", ")

    /**
     * Example: " a, ,b " gives [a, b], and null gives an empty list.
     */
    fun split(value: String?) = value?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    /**
     * Key and value of a line; a line without a key before '=' is malformed.
     */
    fun parse(line: String): Pair<String, String> {
        val at = line.indexOf('=')
        // An index of 0 (text starting with '=') and -1 (no '=') both fail here.
        require(at > 0) { "Not a 'Key = value' line: $line" }
        // Only the first '=' splits the line, so "PublicKey = abc=" keeps the value "abc=".
        return line.substring(0, at).trim() to line.substring(at + 1).trim()
    }
}

/**
 * The value of an optional key, converted; a value that does not convert is malformed.
 */
internal fun <T : Any> Map<String, String>.optional(key: String, convert: (String) -> T?): Optional<T> =
    Optional.ofNullable(this[key]?.let { requireNotNull(convert(it)) { "Bad $key: $it" } })
