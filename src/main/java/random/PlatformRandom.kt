/*
 * Turns a java.util.Random into a Kotlin Random by forwarding each generator call to a delegate
 * that subclasses supply. nextBits keeps the top bitCount bits of one delegate nextInt.
 */
package random

import kotlin.random.Random

internal abstract class PlatformRandom : Random() {

    public override fun nextInt(): Int {
        return delegate.nextInt()
    }

    public override fun nextInt(bound: Int): Int {
        return delegate.nextInt(bound)
    }

    /**
     * Read on every call rather than cached.
     */
    public abstract val delegate: java.util.Random

    override fun nextBits(bitCount: Int): Int =
        delegate.nextInt().takeUpperBits(bitCount)

    override fun nextBoolean(): Boolean {
        return delegate.nextBoolean()
    }

    /**
     * Fills the given array in place and returns that same array.
     */
    override fun nextBytes(array: ByteArray): ByteArray {
        delegate.nextBytes(array)
        return array
    }

    override fun nextDouble(): Double {
        return delegate.nextDouble()
    }

    override fun nextFloat(): Float {
        return delegate.nextFloat()
    }

    override fun nextLong(): Long {
        return delegate.nextLong()
    }
}
