/*
 * Ties coroutine jobs to a session generation number. beginSession and cancelAndAwait bump the
 * generation and cancel every tracked job, and callers check isCurrent to ignore results from
 * older sessions.
 */
package com.solvozo.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

internal class AssistantJobCoordinator {
    private val lock = Any()
    private var generation = 0L
    private val jobs = mutableSetOf<Job>()

    fun beginSession(): Long {
        val staleJobs: List<Job>
        val newGeneration: Long
        synchronized(lock) {
            generation += 1
            newGeneration = generation
            staleJobs = jobs.toList()
            jobs.clear()
        }
        staleJobs.forEach(Job::cancel)
        return newGeneration
    }

    fun currentGeneration(): Long = synchronized(lock) { generation }

    fun isCurrent(candidate: Long): Boolean = synchronized(lock) {
        candidate > 0L && candidate == generation
    }

    fun track(candidate: Long, job: Job) {
        val accepted = synchronized(lock) {
            if (candidate == generation && candidate > 0L) {
                jobs += job
                true
            } else {
                false
            }
        }
        // A job tagged with a stale generation, or with 0 before any session, is cancelled instead
        // of tracked.
        if (!accepted) {
            job.cancel()
            return
        }
        job.invokeOnCompletion {
            synchronized(lock) { jobs.remove(job) }
        }
    }

    suspend fun cancelAndAwait() {
        val staleJobs: List<Job>
        synchronized(lock) {
            // Only the generation is bumped here, so every earlier token stays stale until the
            // next beginSession.
            generation += 1
            staleJobs = jobs.toList()
            jobs.clear()
        }
        staleJobs.forEach(Job::cancel)
        staleJobs.joinAll()
    }
}
