/*
 * Tests BarcodeDetector without any activity: text is encoded with ZXing's writer, drawn into a
 * luminance frame or a PNG picture, and the parsed BarcodeParseResult is checked. The checks cover
 * content type, format, raw and display value, and the Wi-Fi, e-mail and licence fields.
 * detectFrame takes a luminance plane and its size and may give null. detect takes a Bitmap and
 * gives a list, empty when nothing is found.
 */
package com.pelsavio.qrscan.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import barcode.result.BarcodeParseResult
import barcode.result.BarcodeParseResult.Companion as P
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.pelsavio.qrscan.startApp
import detector.BarcodeDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BarcodeDetectorTest {

    /**
     * Lazy, so the app is started only when a test first scans.
     */
    private val detector by lazy { BarcodeDetector(startApp(), null) }

    private fun matrix(text: String, format: BarcodeFormat, w: Int, h: Int) = MultiFormatWriter().encode(text, format, w, h)

    /** The luminance plane of a white frame with the code drawn in its middle, turned a quarter if asked. */
    private fun frame(m: BitMatrix, w: Int, h: Int, turned: Boolean = false): ByteArray {
        // -1 is full white luminance, so everything outside the code reads as blank.
        val y = ByteArray(w * h) { -1 }
        val mw = if (turned) m.height else m.width
        val mh = if (turned) m.width else m.height
        for (r in 0 until mh) for (c in 0 until mw) {
            // The code is centred: a 560 by 200 code in the 640 square frame starts at column 40,
            // row 220; turned, at column 220, row 40.
            if (if (turned) m[r, c] else m[c, r]) y[(r + (h - mh) / 2) * w + c + (w - mw) / 2] = 0
        }
        return y
    }

    private fun scan(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE, turned: Boolean = false): BarcodeParseResult? {
        // QR codes are 300 square and others 560 by 200; a 640 square frame holds them either way
        // round.
        val (mw, mh) = if (format == BarcodeFormat.QR_CODE) 300 to 300 else 560 to 200
        val w = 640
        return detector.detectFrame(frame(matrix(text, format, mw, mh), w, w, turned), w, w)
    }

    @Test
    fun contentTypeIsWorkedOutFromTheContent() {
        startApp()
        val cases = listOf(
            "MECARD:N:Doe,John;TEL:5551234;;" to P.TYPE_CONTACT_INFO,
            "tel:+15551234" to P.TYPE_PHONE,
            "smsto:+15551234:hello" to P.TYPE_SMS,
            "hello world" to P.TYPE_TEXT,
            "https://example.org/a" to P.TYPE_URL,
            "geo:52.5,13.4" to P.TYPE_GEO,
            "BEGIN:VEVENT\r\nSUMMARY:Meet\r\nDTSTART:20250101T100000Z\r\nDTEND:20250101T110000Z\r\nEND:VEVENT" to P.TYPE_CALENDAR_EVENT,
        )
        for ((text, type) in cases) {
            val r = scan(text)!!
            // The text serves as the assertion message, so a failure names the case.
            assertEquals(text, type, r.valueFormat)
            assertEquals(text, P.FORMAT_QR_CODE, r.format)
            assertEquals(text, r.rawValue)
        }
        // A phone code's display value drops the tel: scheme.
        assertEquals("+15551234", scan("tel:+15551234")!!.displayValue)
        // A contact's display value is its name; an e-mail's missing subject and body are empty.
        assertEquals("Grace Hopper", scan("BEGIN:VCARD\nFN:Grace Hopper\nORG:Navy Lab\nTEL:+1-202-555-0147\nEND:VCARD")!!.displayValue)
        with(scan("mailto:ops@example.net")!!.emailFields!!) { assertEquals(listOf("ops@example.net", "", ""), listOf(address, subject, body)) }

        val email = scan("MATMSG:TO:a@example.org;SUB:Hi;BODY:See you;;")!!
        assertEquals(P.TYPE_EMAIL, email.valueFormat)
        with(email.emailFields!!) { assertEquals(listOf("a@example.org", "Hi", "See you"), listOf(address, subject, body)) }

        // The encryption comes from the T field; nopass and a missing T field both count as open.
        for ((text, enc) in listOf("WIFI:T:WPA;S:home;P:secret;;" to P.WIFI_WPA, "WIFI:T:WEP;S:home;P:abcde;;" to P.WIFI_WEP,
                "WIFI:T:nopass;S:home;;" to P.WIFI_OPEN, "WIFI:S:home;;" to P.WIFI_OPEN)) {
            val wifi = scan(text)!!
            assertEquals(P.TYPE_WIFI, wifi.valueFormat)
            assertEquals(text, enc, wifi.wifi!!.encryptionType)
            assertEquals("home", wifi.wifi!!.ssid)
        }
        assertEquals("secret", scan("WIFI:T:WPA;S:home;P:secret;;")!!.wifi!!.password)

        // EAN-13: a book number is an ISBN, any other a product; a 1-D code across the frame reads too.
        val isbn = scan("9780306406157", BarcodeFormat.EAN_13)!!
        assertEquals(listOf(P.TYPE_ISBN, P.FORMAT_EAN_13), listOf(isbn.valueFormat, isbn.format))
        assertEquals(P.TYPE_PRODUCT, scan("4006381333931", BarcodeFormat.EAN_13)!!.valueFormat)
        // This Code 128 runs top to bottom, so it reads only if the detector also tries the frame
        // turned.
        val turned = scan("ABC-123", BarcodeFormat.CODE_128, turned = true)!!
        assertEquals(listOf("ABC-123", P.TYPE_TEXT, P.FORMAT_CODE_128), listOf(turned.rawValue, turned.valueFormat, turned.format))
    }

    @Test
    fun aamvaPdf417GivesTheDriverLicenceFields() {
        startApp()
        // Each element is a three-letter code followed by its value. The expected list pairs DAQ
        // with the licence number, DCS with the last name, DAC the first, DAD the middle, DBD
        // issue, DBA expiry, DBB birth, DBC gender, DAG street, DAI city, DAJ state, DAK zip and
        // DCG country.
        val aamva = "@\n\u001e\rANSI 636014040002DL00410278ZC03190024DLDAQD1234562\nDCSSAMPLE\nDDEN\nDACJOHN\n" +
            "DADQUINCY\nDBD08312013\nDBB08311977\nDBA08312020\nDBC1\nDAU069 IN\nDAG123 MAIN STREET\n" +
            "DAIANYTOWN\nDAJCA\nDAK000000000\nDCGUSA\r"
        val r = scan(aamva, BarcodeFormat.PDF_417)!!
        assertEquals(listOf(P.TYPE_DRIVER_LICENSE, P.FORMAT_PDF417), listOf(r.valueFormat, r.format))
        with(r.driverLicenseFields!!) {
            // Dates come back exactly as written in the code, with no reformatting.
            assertEquals(listOf("DL", "JOHN", "QUINCY", "SAMPLE", "1", "123 MAIN STREET", "ANYTOWN", "CA", "000000000",
                "D1234562", "08312013", "08312020", "08311977", "USA"),
                listOf(documentType, firstName, middleName, lastName, gender, addressStreet, addressCity, addressState,
                    addressZip, licenseNumber, issueDate, expiryDate, birthDate, issuingCountry))
        }
        // An older card names the first name DCT; an ID card; a PDF417 that is no licence is text.
        val old = scan("@\n\u001e\rANSI 636000020002ID00410050ZC00910010IDDAQ987\nDCTJANE\nDCSROE\r", BarcodeFormat.PDF_417)!!
        assertEquals(listOf("ID", "JANE", "ROE", "987"),
            with(old.driverLicenseFields!!) { listOf(documentType, firstName, lastName, licenseNumber) })
        // A PDF417 starting with "ANSI" but lacking the licence header is plain text and has no
        // licence fields.
        val plain = scan("ANSI standard text", BarcodeFormat.PDF_417)!!
        assertEquals(P.TYPE_TEXT, plain.valueFormat)
        assertNull(plain.driverLicenseFields)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun picturesAreDecodedAndAPictureWithoutACodeGivesNothing() {
        val app = startApp()
        val m = matrix("https://example.org/a", BarcodeFormat.QR_CODE, 300, 300)
        val png = File(app.cacheDir, "qr.png")
        val blank = File(app.cacheDir, "blank.png")
        for ((file, code) in listOf(png to true, blank to false)) {
            // A 400 by 300 white picture. Code pixels fill columns 50 to 349 over the full height,
            // since the 300-square matrix is shifted right by 50.
            val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
            for (x in 0 until 400) for (y in 0 until 300)
                bmp.setPixel(x, y, if (code && x in 50 until 350 && m[x - 50, y]) Color.BLACK else Color.WHITE)
            // Written as PNG and decoded back, so detection runs on a bitmap that went through a
            // real encode and decode.
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val detector = BarcodeDetector(app, null)
        val found = detector.detect(png.inputStream().use { BitmapFactory.decodeStream(it) })
        // One code in the picture gives exactly one result; the blank picture gives an empty list,
        // not null.
        assertEquals(1, found.size)
        assertEquals(listOf("https://example.org/a", P.TYPE_URL, P.FORMAT_QR_CODE),
            listOf(found[0].rawValue, found[0].valueFormat, found[0].format))
        assertTrue(detector.detect(blank.inputStream().use { BitmapFactory.decodeStream(it) }).isEmpty())
    }
}
