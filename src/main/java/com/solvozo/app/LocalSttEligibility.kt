/*
 * Device check outcomes: one success, plus one value per failed requirement.
 */
package com.solvozo.app

enum class LocalSttEligibility {
    Eligible,
    UnsupportedAbi,
    InsufficientMemory,
    InsufficientStorage,
}
