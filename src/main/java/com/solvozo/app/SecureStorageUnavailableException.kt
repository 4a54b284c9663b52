/*
 * An IllegalStateException with a fixed message, thrown by SecureSessionStorage.
 */
package com.solvozo.app

class SecureStorageUnavailableException : IllegalStateException(
    "Secure credential storage is unavailable on this device. Unlock the device and sign in again."
)
