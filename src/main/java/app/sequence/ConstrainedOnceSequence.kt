/*
 * Allows one iteration. The first iterator() call atomically takes the wrapped sequence, and every
 * later call throws IllegalStateException.
 */
package app.sequence

import java.util.concurrent.atomic.AtomicReference

internal class ConstrainedOnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference<Sequence<T>?>(sequence)

    override fun iterator(): Iterator<T> {
        return sequenceRef.getAndSet(null)?.iterator()
                ?: throw IllegalStateException("This sequence can be consumed only once.")
    }
}
