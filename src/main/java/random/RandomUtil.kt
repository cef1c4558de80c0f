/*
 * Helpers that reject empty half-open ranges, plus bit arithmetic for the generators.
 */
package random

internal fun emptyRangeMessage(from: Any, until: Any): String =
    "Random range is empty: [$from, $until)."

internal fun checkRangeDouble(from: Double, until: Double): Unit {
    require(until > from) { emptyRangeMessage(from, until) }
}

internal fun checkRangeInt(from: Int, until: Int) {
    require(until > from) { emptyRangeMessage(from, until) }
}

internal fun checkRangeLong(from: Long, until: Long) {
    require(until > from) { emptyRangeMessage(from, until) }
}

/**
 * Index of the highest set bit, e.g. 8 has 28 leading zeros, giving 31-28=3.
 */
internal fun Int.fastLog2(): Int = Int.SIZE_BITS - 1 - this.countLeadingZeroBits()

/**
 * For bitCount 0 the mask (-0 shr 31) is 0, so the result is 0 even though ushr 32 shifts by
 * nothing.
 */
internal fun Int.takeUpperBits(bitCount: Int): Int =
    (this ushr (32 - bitCount)) and (-bitCount).shr(31)
