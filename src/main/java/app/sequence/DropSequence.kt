/*
 * A lazy sequence that skips a fixed number of leading elements, merging repeated drops into one
 * count when the sum fits in an Int.
 */
package app.sequence

/**
 * Iterating skips the first count elements and yields the rest.
 */
internal class DropSequence<T>(
        private val sequence: Sequence<T>,
        private val count: Int
) : Sequence<T>, DropTakeSequence<T> {

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun drop(n: Int): Sequence<T> {
        // The sum turns negative when it overflows past Int.MAX_VALUE, and then the drops are
        // nested instead. For example, count 3 and n 2 give a single DropSequence with 5.
        val count = count + n
        return if (count < 0) DropSequence(this, n)
        else DropSequence(sequence, count)
    }

    override fun iterator(): Iterator<T> = DropIterator(sequence, count)

    private class DropIterator<T>(
            sequence: Sequence<T>,
            private var count: Int
    ) : Iterator<T> {
        private val iterator = sequence.iterator()

        // Skipping happens on the first hasNext or next call, not when the iterator is created.
        private fun drop() {
            while (count > 0 && iterator.hasNext()) {
                iterator.next()
                count--
            }
        }

        override fun hasNext(): Boolean {
            drop()
            return iterator.hasNext()
        }

        override fun next(): T {
            drop()
            return iterator.next()
        }
    }
}
