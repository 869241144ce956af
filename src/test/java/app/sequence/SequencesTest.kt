/*
 * Checks three sequence behaviours. A sequence made from an iterator can be read only once, drops
 * on a DropSequence add up, and TransformingSequence runs its mapping only when an element is
 * pulled.
 */
package app.sequence

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SequencesTest {

    @Test
    fun iteratorSequenceCanBeIteratedOnceAndIsWrappedOnce() {
        val once = listOf(1, 2, 3).iterator().asSequence()
        assertEquals(listOf(1, 2, 3), once.toList())
        assertThrows(IllegalStateException::class.java) { once.toList() }
        // constrainOnce must return the same instance for a sequence that is already once-only,
        // not wrap it a second time.
        assertSame(once, once.constrainOnce())
    }

    @Test
    fun dropSequenceSkipsTheFirstElementsAndDropsAddUp() {
        val numbers = (1..8).asSequence()
        assertEquals(listOf(4, 5, 6, 7, 8), DropSequence(numbers, 3).toList())
        // A drop on a DropSequence adds to its count: 3 then 2 skips 1 to 5 and leaves 6, 7, 8.
        assertEquals(listOf(6, 7, 8), DropSequence(numbers, 3).drop(2).toList())
        assertEquals(emptyList<Int>(), DropSequence(numbers, 20).toList())
        assertThrows(IllegalArgumentException::class.java) { DropSequence(numbers, -1) }
        // Past Int.MAX_VALUE the drops still apply in turn.
        assertEquals(emptyList<Int>(), (DropSequence(numbers, Int.MAX_VALUE).drop(1)).toList())
    }

    @Test
    fun transformingSequenceMapsLazily() {
        val calls = mutableListOf<Int>()
        val doubled = TransformingSequence((1..3).asSequence()) { calls.add(it); it * 2 }
        val iterator = doubled.iterator()
        // hasNext alone must not call the transform; only next maps an element, one at a time.
        iterator.hasNext()
        assertEquals(emptyList<Int>(), calls)
        assertEquals(2, iterator.next())
        assertEquals(listOf(1), calls)
        assertEquals(listOf(2, 4, 6), doubled.toList())
    }
}
