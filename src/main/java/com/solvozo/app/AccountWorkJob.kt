/*
 * Wraps a suspend block as a scope-taking function; the scope is ignored.
 */
package com.solvozo.app

import kotlinx.coroutines.CoroutineScope

private class AccountWorkJob(private val block: suspend () -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        block()
    }
}
