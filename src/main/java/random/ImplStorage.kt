/*
 * Each thread works with a separate generator, so threads never share one Random's state.
 */
package random

/**
 * One java.util.Random per thread, made on the thread's first get().
 */
internal class ImplStorage : ThreadLocal<java.util.Random>() {
    override fun initialValue(): java.util.Random = java.util.Random()
}
