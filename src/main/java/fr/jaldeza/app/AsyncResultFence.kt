/*
 * Hands out rising generation tokens so that only the latest start for a scope is accepted, and
 * finish or cancel retire every token still out.
 */
package fr.jaldeza.app

/**
 * Fences asynchronous and cancellable work by scope and generation.
 */
class AsyncResultFence {
    private var activeScope: String? = null
    private var generation = 0L

    @Synchronized
    fun start(scope: String): Long {
        require(scope.isNotBlank())
        generation += 1
        activeScope = scope
        return generation
    }

    @Synchronized
    fun accepts(token: Long, scope: String): Boolean =
        activeScope == scope && generation == token

    @Synchronized
    fun finish(token: Long, scope: String): Boolean {
        if (!accepts(token, scope)) return false
        // Going through cancel raises the generation, so a token can finish at most once.
        cancel()
        return true
    }

    @Synchronized
    fun cancel() {
        generation += 1
        activeScope = null
    }
}
