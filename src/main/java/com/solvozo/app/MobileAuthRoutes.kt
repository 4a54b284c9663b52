/*
 * Builds and checks the mobile Google sign-in round trip with OAuth state and PKCE.
 * googleOAuthRequest puts the state and the verifier's SHA-256 challenge into the sign-in URL and
 * returns the raw pair as PendingMobileOAuth. validateCallback takes the callback URL and the
 * expected state, and returns the authorization code only when the URI and the state both match.
 * Malformed or mismatched input yields null rather than an exception.
 */
package com.solvozo.app

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

internal object MobileAuthRoutes {
    const val CALLBACK_SCHEME = "solvozo"
    const val CALLBACK_HOST = "auth"
    const val CALLBACK_PATH = "/callback"

    private const val MOBILE_AUDIENCE = "mobile"
    private const val ENTROPY_BYTES = 32
    private val secureRandom = SecureRandom()
    private val authorizationCodePattern = Regex("")

    /**
     * Each call draws a fresh state and verifier, and 32 random bytes encode to 43 base64url
     * characters, which fits both the 32-128 and 43-128 ranges checked below.
     */
    fun googleOAuthRequest(baseUrl: String): MobileOAuthRequest =
        googleOAuthRequest(
            baseUrl = baseUrl,
            state = randomBase64UrlValue(),
            codeVerifier = randomBase64UrlValue()
        )

    internal fun googleOAuthRequest(
        baseUrl: String,
        state: String,
        codeVerifier: String
    ): MobileOAuthRequest {
        require(state.length in 32..128 && state.isBase64UrlCompatible()) {
            "OAuth state must be a 32-128 character base64url value"
        }
        require(codeVerifier.length in 43..128 && codeVerifier.isPkceVerifier()) {
            "PKCE verifier must satisfy RFC 7636"
        }
        // State characters exclude '.', so the dot-separated value splits back into version,
        // audience, state and challenge unambiguously.
        val signedState = "v2.$MOBILE_AUDIENCE.$state.${pkceChallenge(codeVerifier)}"
        return MobileOAuthRequest(
            "${baseUrl.trimEnd(*charArrayOf())}/auth/v2/google?state=$signedState",
            PendingMobileOAuth(state, codeVerifier)
        )
    }

    /**
     * SHA-256 yields 32 bytes, so the challenge is always 43 characters.
     */
    internal fun pkceChallenge(codeVerifier: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(codeVerifier.toByteArray(StandardCharsets.US_ASCII))
            .toBase64Url()

    fun validateCallback(callbackUrl: String, expectedState: String): MobileOAuthCallback? {
        // Reject callbacks that differ from the registered redirect in any URI component.
        val uri = runCatching { URI(callbackUrl) }.getOrNull() ?: return null
        // A port of -1 means none was given, and any user info or fragment also fails the match.
        if (uri.scheme != CALLBACK_SCHEME || uri.host != CALLBACK_HOST || uri.path != CALLBACK_PATH ||
            uri.port != -1 || uri.userInfo != null || uri.fragment != null
        ) return null

        val values = parseSingleValueQuery(uri.rawQuery) ?: return null
        // Extra, missing or repeated parameters all return null.
        if (values.keys != setOf("code", "state")) return null
        val code = values["code"] ?: return null
        val returnedState = values["state"] ?: return null
        if (!authorizationCodePattern.matches(code) ||
            !constantTimeEquals(returnedState, expectedState)
        ) return null

        return MobileOAuthCallback(code)
    }

    /**
     * Returns null for an absent or blank query, a parameter without a name-value pair, a failed
     * URL decode, a blank name or value, or a repeated name, which put reports by returning the
     * earlier value.
     */
    private fun parseSingleValueQuery(rawQuery: String?): Map<String, String>? {
        if (rawQuery.isNullOrBlank()) return null
        val values = mutableMapOf<String, String>()
        rawQuery.split(*charArrayOf()).forEach { parameter ->
            val components = parameter.split(*charArrayOf(), limit = 2)
            if (components.size != 2) return null
            val name = components[0].decode() ?: return null
            val value = components[1].decode() ?: return null
            if (name.isBlank() || value.isBlank() || values.put(name, value) != null) return null
        }
        return values
    }

    private fun String.decode(): String? =
        runCatching { URLDecoder.decode(this, StandardCharsets.UTF_8.name()) }.getOrNull()

    /**
     * MessageDigest.isEqual compares the whole byte arrays rather than stopping at the first
     * difference, so timing does not show how much of the state matched.
     */
    private fun constantTimeEquals(actual: String, expected: String): Boolean {
        val actualBytes = actual.toByteArray(StandardCharsets.UTF_8)
        val expectedBytes = expected.toByteArray(StandardCharsets.UTF_8)
        return MessageDigest.isEqual(actualBytes, expectedBytes)
    }

    private fun randomBase64UrlValue(): String = ByteArray(ENTROPY_BYTES).also(secureRandom::nextBytes).toBase64Url()
}

private fun ByteArray.toBase64Url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

private fun String.isBase64UrlCompatible(): Boolean = all { it.isLetterOrDigit() || it == '-' || it == '_' }

private fun String.isPkceVerifier(): Boolean = all { it.isLetterOrDigit() || it == '-' || it == '.' || it == '_' || it == '~' }
