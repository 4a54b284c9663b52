package com.solvozo.app

import kotlinx.coroutines.Job

/**
 * Generation owner for backend work that can outlive one account.
 *
 * A transition advances the generation in the same critical section that swaps
 * the expected account and hands out the new token, then cancels all previously
 * tracked jobs. Each account-scoped operation checks its captured token.
 */
class AccountWorkCoordinator(initialUserId: String?) {
    private val lock = Any()
    private val jobs = mutableSetOf<Job>()
    private var generation = 1L
    private var expectedUserId = initialUserId

    fun currentToken(): AccountWorkToken = synchronized(lock) {
        AccountWorkToken(generation, expectedUserId)
    }

    fun transitionTo(userId: String?): AccountWorkToken {
        val (jobsToCancel, token) = synchronized(lock) {
            generation += 1
            expectedUserId = userId
            jobs.toList().also { jobs.clear() } to AccountWorkToken(generation, expectedUserId)
        }
        // The lock is released before cancelling. The set was already cleared, so completion
        // handlers that take the lock to remove these jobs find nothing left to do.
        jobsToCancel.forEach { it.cancel() }
        return token
    }

    fun bindAuthenticatedUser(transitionToken: AccountWorkToken, userId: String): AccountWorkToken? {
        return synchronized(lock) {
            // Binding only fills a signed-out generation. The token must be current, and neither
            // it nor the coordinator may hold a user; otherwise null is returned. The generation
            // is kept, so older signed-out tokens stop matching by user id.
            if (
                transitionToken.generation != generation ||
                transitionToken.expectedUserId != null ||
                expectedUserId != null
            ) {
                null
            } else {
                expectedUserId = userId
                AccountWorkToken(generation, userId)
            }
        }
    }

    fun isCurrent(token: AccountWorkToken): Boolean = synchronized(lock) {
        token.generation == generation && token.expectedUserId == expectedUserId
    }

    fun track(token: AccountWorkToken, job: Job) {
        val tracked = synchronized(lock) {
            if (token.generation != generation || token.expectedUserId != expectedUserId) {
                false
            } else {
                jobs += job
                true
            }
        }
        // A stale token means the job belongs to a replaced account. It is cancelled at once and
        // never tracked.
        if (!tracked) {
            job.cancel()
            return
        }
        // Also runs on cancellation, so the set holds only unfinished jobs.
        job.invokeOnCompletion {
            synchronized(lock) {
                jobs -= job
            }
        }
    }
}
