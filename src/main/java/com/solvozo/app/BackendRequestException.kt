/*
 * An IllegalStateException that also carries a numeric status code.
 */
package com.solvozo.app

class BackendRequestException(
  val statusCode: Int,
  message: String,
) : IllegalStateException(message)
