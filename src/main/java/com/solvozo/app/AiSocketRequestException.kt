/*
 * Socket request failure, carrying whether its message was judged unauthorized.
 */
package com.solvozo.app

internal class AiSocketRequestException(
    message: String,
    val isUnauthorized: Boolean,
) : IllegalStateException(message)
