/*
 * Authentication flows: signing in, signing up and recovering a forgotten password.
 */
package com.solvozo.app

enum class AuthMode {
    SIGN_IN,
    SIGN_UP,
    FORGOT_PASSWORD,
}
