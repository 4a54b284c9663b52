/*
 * Lists the two recovery actions offered after an error.
 */
package com.solvozo.app

enum class ErrorRecoveryAction {
  FINALIZE_CONFIRMED_TRANSCRIPT,
  STOP_WITHOUT_SAVE,
}
