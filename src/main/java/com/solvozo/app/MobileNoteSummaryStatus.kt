/*
 * Tracks a note summary's state: pending, ready or failed.
 */
package com.solvozo.app

enum class MobileNoteSummaryStatus {
    PENDING,
    READY,
    FAILED,
}
