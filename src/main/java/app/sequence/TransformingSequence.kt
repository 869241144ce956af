/*
 * Lazily maps each element through transformer as next is called. hasNext delegates to the source,
 * and each iterator() call asks the source for a new iterator.
 */
package app.sequence

internal class TransformingSequence<T, R>(
        private val sequence: Sequence<T>,
        private val transformer:(T) -> R
) : Sequence<R> {
    override fun iterator(): Iterator<R> = TransformingIterator<T, R>(sequence.iterator(), transformer)

    private class TransformingIterator<T, R>(
            private val iterator: Iterator<T>,
            private val transformer:(T) -> R
    ) : Iterator<R> {
        override fun hasNext(): Boolean = iterator.hasNext()

        override fun next(): R = transformer(iterator.next())
    }
}
