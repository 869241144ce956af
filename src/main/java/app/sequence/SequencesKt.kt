/*
 * Wraps an iterator or a sequence so it can be iterated only once, without wrapping it twice.
 */
package app.sequence

fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()

fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    return if (this is ConstrainedOnceSequence) this else ConstrainedOnceSequence(this)
}
