/*
 * Call this before views are inflated. SYSTEM keeps the current theme, while LIGHT and DARK set
 * their explicit styles.
 */
package com.solvozo.app

import androidx.activity.ComponentActivity

fun ComponentActivity.applyStoredAppTheme() {
    when (SecureAuthStore.loadThemePreference(this)) {
        AppThemePreference.SYSTEM -> Unit
        AppThemePreference.LIGHT -> setTheme(R.style.Theme_SolvoZo_Light)
        AppThemePreference.DARK -> setTheme(R.style.Theme_SolvoZo_Dark)
    }
}
