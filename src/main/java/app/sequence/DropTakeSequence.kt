package app.sequence

/** A sequence that can fold a further drop into itself. */
internal interface DropTakeSequence<T> : Sequence<T> {
    fun drop(n: Int): Sequence<T>
}
