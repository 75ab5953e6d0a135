/*
 * Maps HTTP status numbers to named values: 401 gives Unauthorized, while 204, which isn't listed,
 * gives Unknown.
 */
package net.alvanix.app.wg.android.api.core

enum class HttpCode(val number: Int) {
    Ok(200),
    BadRequest(400),
    Unauthorized(401),
    PaymentRequired(402),
    Forbidden(403),
    NotFound(404),
    MethodNotAllowed(405),
    InternalServerError(500),
    Unknown(-1);

    companion object {
        /**
         * A code not listed above gives Unknown.
         */
        fun getEnumValueByNumber(code: Int) = entries.firstOrNull { it.number == code } ?: Unknown
    }
}
