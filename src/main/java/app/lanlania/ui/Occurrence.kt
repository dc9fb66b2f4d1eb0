/*
 * A stateless function object returning the sum of two Ints; overflow wraps.
 */
package app.lanlania.ui

internal object Occurrence : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
