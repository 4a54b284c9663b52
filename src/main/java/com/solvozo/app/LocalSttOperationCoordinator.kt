package com.solvozo.app

import android.content.Context

/**
 * Ties each model download request to a generation kept in LocalSttDownloadStateStore. begin and
 * invalidate move the generation on, so older work stops matching; state changes run under one
 * lock together with the generation check, so stale work cannot write after a newer request.
 */
object LocalSttOperationCoordinator {
    private val lock = Any()

    fun gate(context: Context, pack: LocalSttModelPack): Gate =
        Gate(LocalSttDownloadStateStore(context.applicationContext), pack)

    class Gate internal constructor(
        private val store: LocalSttDownloadStateStore,
        private val pack: LocalSttModelPack,
    ) {
        /**
         * Starts a new generation, runs the block under the lock and returns the generation for
         * the work it starts.
         */
        fun begin(block: () -> Unit): Long = synchronized(lock) {
            val generation = advance()
            block()
            generation
        }

        /**
         * Makes every earlier generation stale, then runs the block under the lock.
         */
        fun invalidate(block: () -> Unit) {
            synchronized(lock) {
                advance()
                block()
            }
        }

        fun isCurrent(generation: Long): Boolean = synchronized(lock) {
            store.loadGeneration(pack) == generation
        }

        /**
         * Returns whether the block ran, i.e. whether the generation was still current.
         */
        fun runIfCurrent(generation: Long, block: () -> Unit): Boolean = synchronized(lock) {
            if (store.loadGeneration(pack) != generation) return false
            block()
            true
        }

        private fun advance(): Long =
            (store.loadGeneration(pack) + 1).also { store.saveGeneration(pack, it) }
    }
}
