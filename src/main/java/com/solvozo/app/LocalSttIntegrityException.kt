/*
 * An IOException subtype, so handlers that catch IOException also receive it.
 */
package com.solvozo.app

import java.io.IOException

class LocalSttIntegrityException(message: String) : IOException(message)
