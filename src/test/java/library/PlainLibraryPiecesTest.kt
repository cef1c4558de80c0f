/*
 * Plain JUnit checks of ArrayBackedMap, including writes made through its entry, key and value
 * views, of the gzipped file payload that Crashlytics' FileBackedNativeSessionFile builds, reached
 * by reflection, and of ListCopier and LogTags.
 */
package library

import app.util.DeviceIdUtil
import app.util.ListCopier
import app.util.LogTags
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport
import java.io.File
import java.util.zip.GZIPInputStream
import k.ArrayBackedMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Pieces that need no Android: plain JUnit. */
class PlainLibraryPiecesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun arrayBackedMapAndItsViewsReadAndWriteTheMap() {
        val m = ArrayBackedMap()
        // "Aa" and "BB" share a hash code
        listOf("Aa" to 1, "BB" to 2, null to 3, "c" to 4, "d" to 5).forEach { (k, v) -> m.put(k, v) }
        // put on an existing key returns the old value and keeps one entry, even among colliding
        // hashes.
        assertEquals(2, m.put("BB", 20))
        val expected = hashMapOf<String?, Int>("Aa" to 1, "BB" to 20, null to 3, "c" to 4, "d" to 5)
        // Equality holds both ways against a HashMap with the same pairs, and the hash codes
        // match.
        assertTrue(m == expected && expected == m && m.hashCode() == expected.hashCode())
        assertEquals(expected.entries, m.entries)
        assertEquals(m, ArrayBackedMap(m))

        @Suppress("UNCHECKED_CAST")
        val entries = m.entries as MutableSet<MutableMap.MutableEntry<Any?, Any?>>
        entries.first { it.key == "c" }.setValue(40)
        assertEquals(40, m["c"])
        val walk = entries.iterator()
        // The iterator's remove drops the null-key entry from the map.
        while (walk.hasNext()) if (walk.next().key == null) walk.remove()
        assertTrue(m.keys.remove("Aa") && m.values.remove(40))
        assertEquals(listOf("BB", "d"), m.keys.sortedBy { it as String })
        m.putAll(mapOf("x" to 1, "y" to 2, "d" to 50))
        // removeAllFrom reports true if any key was removed, x here, and false when none of the
        // keys is present.
        assertTrue(m.removeAllFrom(listOf("x", "zz")))
        assertFalse(m.removeAllFrom(listOf("zz")))
        assertTrue(m.values.removeAll(setOf(50)))
        assertEquals(mapOf("BB" to 20, "y" to 2), m)
        m.entries.clear()
        assertTrue(m.isEmpty())

        (0 until 40).forEach { m.put("k$it", it) }
        (0 until 40 step 2).forEach { m.remove("k$it") }
        // Forty keys with every even one then removed: only the odd ones survive, with their
        // values 1, 3 and so on to 39.
        assertEquals((1 until 40 step 2).toList(), (0 until 40).mapNotNull { m["k$it"] })
        m.keys.retainAll(setOf("k1", "k3"))
        assertEquals(mapOf("k1" to 1, "k3" to 3), m)
    }

    @Test
    fun crashFileGoesGzippedUnderItsPayloadNameAndAMissingFileGivesNone() {
        val cls = Class.forName("com.google.firebase.crashlytics.internal.common.FileBackedNativeSessionFile")
        val make = cls.getDeclaredConstructor(String::class.java, String::class.java, File::class.java).apply { isAccessible = true }
        val payload = cls.getDeclaredMethod("asFilePayload").apply { isAccessible = true }
        val data = ByteArray(20000) { (it % 251).toByte() }
        val file = tmp.newFile("minidump").apply { writeBytes(data) }
        // The payload is named by the first constructor argument and holds the file gzipped:
        // unzipping gives back all 20000 bytes.
        val p = payload.invoke(make.newInstance("minidump_file", "minidump", file)) as CrashlyticsReport.FilesPayload.File
        assertEquals("minidump_file", p.filename)
        assertArrayEquals(data, GZIPInputStream(p.contents.inputStream()).readBytes())
        // A missing file and a directory both give null instead of a payload.
        assertNull(payload.invoke(make.newInstance("x", "x", File(tmp.root, "missing"))))
        assertNull(payload.invoke(make.newInstance("x", "x", tmp.root)))
    }

    @Test
    fun listCopyIsIndependentAndLogTagsFitTheLimit() {
        val source = mutableListOf("a")
        val copy = ListCopier.toListOrEmpty(source)
        source.add("b")
        assertEquals(listOf("a"), copy)
        // A null list gives an empty one rather than null.
        assertEquals(emptyList<Any>(), ListCopier.toListOrEmpty(null))
        assertEquals("TMMS.DeviceIdUtil", LogTags.getLogTag(DeviceIdUtil::class.java))
        // Tags are TMMS. plus the simple name cut to 23 characters: TMMS.PlainLibraryPiecesTest
        // has 27, so Test is lost, while TMMS.DeviceIdUtil fits whole.
        assertEquals("TMMS.PlainLibraryPieces", LogTags.getLogTag(PlainLibraryPiecesTest::class.java))
    }
}
