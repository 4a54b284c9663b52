/*
 * Lists the onboarding screens.
 */
package com.solvozo.app

enum class OnboardingPage { WELCOME, CANNED_RECORDING, CANNED_RESULT }
