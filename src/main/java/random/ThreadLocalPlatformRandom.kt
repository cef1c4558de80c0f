/*
 * A Random whose delegate is fetched from ImplStorage on every access.
 */
package random

internal class ThreadLocalPlatformRandom : PlatformRandom() {
    private val implStorage = ImplStorage()
    override val delegate: java.util.Random get() = implStorage.get()
}
