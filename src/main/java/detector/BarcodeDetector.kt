/*
 * Turns image data into BarcodeParseResult values. Both entry paths build a ZXing luminance source
 * and try it as is, then, failing that, a quarter-turned copy with the sides swapped. The first
 * Result found goes to toParseResult, which reads AAMVA licence fields from PDF417 text or else
 * sorts the text with ZXing's ResultParser. detect and detectFrame block the caller, and process
 * runs detectFrame inside an Rx Observable. FORMATS serves both as the format translation table
 * and, through HINTS, as the list of formats the reader looks for.
 */
package detector

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import barcode.result.BarcodeParseResult
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.client.result.AddressBookParsedResult
import com.google.zxing.client.result.EmailAddressParsedResult
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.TelParsedResult
import com.google.zxing.client.result.URIParsedResult
import com.google.zxing.client.result.WifiParsedResult
import com.google.zxing.common.HybridBinarizer
import rx.Observable
import rx.schedulers.Schedulers
import schedulers.SchedulerHolder

/**
 * Decodes barcodes with ZXing (QR, the 1-D formats, PDF417, Data Matrix, Aztec), from camera
 * frames (NV21) and from pictures, and works out what the code holds. Frames are decoded on the
 * io scheduler and the first code found is reported to the listener on the main thread.
 */
class BarcodeDetector(context: Context, private val listener: Listener?) {

    /**
     * Called on the scheduler from SchedulerHolder, and only for frames where a code was found.
     */
    interface Listener {
        fun onBarcodeScanned(result: BarcodeParseResult)
    }

    /**
     * Decodes a picture now, on the calling thread: a list holding the first code found, or an
     * empty list.
     */
    fun detect(bitmap: Bitmap): List<BarcodeParseResult> {
        val width = bitmap.width
        val height = bitmap.height
        // One Int per pixel: a 4000 by 3000 picture needs 12,000,000 entries, about 48 MB, on top
        // of the bitmap itself.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        // source.matrix is width * height luminance bytes row by row, the layout of an NV21 Y
        // plane, so the rotated retry reuses rotate and the byte decode with width and height
        // swapped.
        val result = decode(source) ?: decode(rotate(source.matrix, width, height), height, width)
        return if (result == null) emptyList() else listOf(toParseResult(result))
    }

    /**
     * Decodes one NV21 frame off the main thread, reports a code found to the listener on the main
     * thread, and runs onDone once decoding is over, found or not.
     */
    fun process(data: ByteArray, width: Int, height: Int, onDone: Runnable) {
        // doOnTerminate sits before observeOn, so onDone runs on the io thread when detectFrame
        // returns or throws, and may run before the listener receives the result. Errors reaching
        // the subscriber cannot be ReaderException, which decode turns into null; they are other
        // exceptions from detectFrame and are only logged.
        Observable.fromCallable { detectFrame(data, width, height) }
            .doOnTerminate { onDone.run() }
            .subscribeOn(Schedulers.io())
            .observeOn(SchedulerHolder.getScheduler())
            .subscribe({ result -> if (result != null) listener?.onBarcodeScanned(result) },
                { e -> Log.e(TAG, "Barcode detection failed", e) })
    }

    /**
     * Decodes one NV21 frame on the calling thread; null when it holds no code.
     */
    fun detectFrame(data: ByteArray, width: Int, height: Int): BarcodeParseResult? {
        // Rotated a quarter as well, so 1-D codes read across the screen in either orientation.
        val result = decode(data, width, height) ?: decode(rotate(data, width, height), height, width)
        return result?.let { toParseResult(it) }
    }

    /**
     * Only the first width * height bytes are read as luminance; the NV21 chroma after them is
     * ignored, and the crop covers the whole frame, unmirrored.
     */
    private fun decode(luminance: ByteArray, width: Int, height: Int): Result? =
        decode(PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))

    private fun decode(source: LuminanceSource): Result? =
        try {
            // A new reader per call; NotFoundException, ChecksumException and FormatException are
            // all ReaderException, so no code, a bad checksum and an unreadable code all give
            // null.
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), HINTS)
        } catch (e: ReaderException) {
            null
        }

    /** Turns the first width * height bytes (the luminance) a quarter clockwise. */
    private fun rotate(luminance: ByteArray, width: Int, height: Int): ByteArray {
        val rotated = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Source row y becomes column height - 1 - y of the result, whose rows are height
                // long; with width 3 and height 2, pixel (x 0, y 0) lands at index 1 and (x 2, y
                // 1) at index 4.
                rotated[x * height + height - 1 - y] = luminance[y * width + x]
            }
        }
        return rotated
    }

    private fun toParseResult(result: Result): BarcodeParseResult {
        val raw = result.text
        // Any format missing from FORMATS is reported as FORMAT_UNKNOWN.
        val format = FORMATS[result.barcodeFormat] ?: BarcodeParseResult.FORMAT_UNKNOWN
        // PDF417 text is tried as a licence first; if parseDriverLicense gives null, it falls
        // through to the generic parsers below.
        if (result.barcodeFormat == BarcodeFormat.PDF_417) {
            val license = parseDriverLicense(raw)
            if (license != null) {
                // The raw text serves as both the raw and the display value.
                return BarcodeParseResult(raw, raw, format, BarcodeParseResult.TYPE_DRIVER_LICENSE,
                    driverLicenseFields = license)
            }
        }
        // ResultParser falls back to plain text when no parser matches, so the else branch covers
        // text and every type not listed.
        val parsed = ResultParser.parseResult(result)
        return when (parsed.type) {
            // A contact's display value is its name (ResultPresenter.addContact saves it as such).
            ParsedResultType.ADDRESSBOOK ->
                BarcodeParseResult(raw, (parsed as AddressBookParsedResult).names?.firstOrNull() ?: "", format,
                    BarcodeParseResult.TYPE_CONTACT_INFO)
            ParsedResultType.EMAIL_ADDRESS -> {
                val email = parsed as EmailAddressParsedResult
                // The recipient is the first of tos or null; a missing subject or body becomes an
                // empty string.
                BarcodeParseResult(raw, parsed.displayResult, format, BarcodeParseResult.TYPE_EMAIL,
                    emailFields = BarcodeParseResult.Email(BarcodeParseResult.EMAIL_UNKNOWN,
                        email.tos?.firstOrNull(), email.subject ?: "", email.body ?: ""))
            }
            ParsedResultType.ISBN ->
                BarcodeParseResult(raw, parsed.displayResult, format, BarcodeParseResult.TYPE_ISBN)
            // Display is the number alone, e.g. tel:+15551234 shows +15551234.
            ParsedResultType.TEL ->
                BarcodeParseResult(raw, (parsed as TelParsedResult).number, format, BarcodeParseResult.TYPE_PHONE)
            ParsedResultType.PRODUCT ->
                BarcodeParseResult(raw, parsed.displayResult, format, BarcodeParseResult.TYPE_PRODUCT)
            ParsedResultType.SMS ->
                BarcodeParseResult(raw, parsed.displayResult, format, BarcodeParseResult.TYPE_SMS)
            ParsedResultType.URI ->
                BarcodeParseResult(raw, (parsed as URIParsedResult).uri, format, BarcodeParseResult.TYPE_URL)
            ParsedResultType.WIFI -> {
                val wifi = parsed as WifiParsedResult
                val encryption = when {
                    // Case-insensitive: no type, an empty one or nopass means open, WEP means WEP,
                    // and anything else, such as WPA or SAE, counts as WPA.
                    wifi.networkEncryption.isNullOrEmpty() || wifi.networkEncryption.equals("nopass", true) ->
                        BarcodeParseResult.WIFI_OPEN
                    wifi.networkEncryption.equals("WEP", true) -> BarcodeParseResult.WIFI_WEP
                    else -> BarcodeParseResult.WIFI_WPA
                }
                BarcodeParseResult(raw, parsed.displayResult, format, BarcodeParseResult.TYPE_WIFI,
                    wifi = BarcodeParseResult.WiFi(wifi.ssid, wifi.password, encryption, wifi.isHidden))
            }
            ParsedResultType.GEO ->
                BarcodeParseResult(raw, parsed.displayResult, format, BarcodeParseResult.TYPE_GEO)
            ParsedResultType.CALENDAR ->
                BarcodeParseResult(raw, parsed.displayResult, format, BarcodeParseResult.TYPE_CALENDAR_EVENT)
            else -> BarcodeParseResult(raw, parsed.displayResult, format, BarcodeParseResult.TYPE_TEXT)
        }
    }

    /**
     * The fields of an AAMVA driver licence or ID card (PDF417), or null when the text is not one.
     * The header names the subfiles (type DL or ID, offset, length); the elements of the first one
     * follow, one per line, each a three-letter element ID and its value.
     */
    private fun parseDriverLicense(text: String): BarcodeParseResult.DriverLicense? {
        // "ANSI " is looked for first and AAMVA only when it is absent, even if AAMVA comes
        // earlier; with neither, the text is not a licence.
        val header = text.indexOf("ANSI ").takeIf { it >= 0 } ?: text.indexOf("AAMVA").takeIf { it >= 0 }
            ?: return null
        // Searched from the header on; e.g. DL00410278 matches, giving document type DL.
        val designator = SUBFILE_DESIGNATOR.find(text, header) ?: return null
        val documentType = designator.groupValues[1]
        // The next occurrence of that type after the designator that is followed by an element ID;
        // the lookahead leaves the ID unconsumed, so with DLDAQ123 the elements start at DAQ.
        val subfile = Regex("$documentType(?=D[A-Z]{2})").find(text, designator.range.last + 1) ?: return null
        val fields = HashMap<String, String>()
        // Splits on LF, CR and the 0x1E record separator; reading runs to the end of the text, so
        // later subfiles are read too, and putIfAbsent keeps the first value seen for each ID.
        for (element in text.substring(subfile.range.last + 1).split('\n', '\r', '\u001e')) {
            // Needs more than the three ID characters: DCSSMITH maps DCS to SMITH, while a bare
            // DCS is skipped.
            if (element.length > 3 && ELEMENT_ID.matches(element.substring(0, 3))) {
                fields.putIfAbsent(element.substring(0, 3), element.substring(3).trim())
            }
        }
        return BarcodeParseResult.DriverLicense(
            documentType = documentType,
            firstName = fields["DAC"] ?: fields["DCT"],
            middleName = fields["DAD"],
            lastName = fields["DCS"],
            gender = fields["DBC"],
            addressStreet = fields["DAG"],
            addressCity = fields["DAI"],
            addressState = fields["DAJ"],
            addressZip = fields["DAK"],
            licenseNumber = fields["DAQ"],
            issueDate = fields["DBD"],
            expiryDate = fields["DBA"],
            birthDate = fields["DBB"],
            issuingCountry = fields["DCG"],
        )
    }

    companion object {
        private const val TAG = "BarcodeDetector"

        private val SUBFILE_DESIGNATOR = Regex("(DL|ID)(\\d{4})(\\d{4})")
        /**
         * A D and two capitals: DAQ matches, DA1 does not.
         */
        private val ELEMENT_ID = Regex("D[A-Z]{2}")

        private val FORMATS = mapOf(
            BarcodeFormat.CODE_128 to BarcodeParseResult.FORMAT_CODE_128,
            BarcodeFormat.CODE_39 to BarcodeParseResult.FORMAT_CODE_39,
            BarcodeFormat.CODE_93 to BarcodeParseResult.FORMAT_CODE_93,
            BarcodeFormat.CODABAR to BarcodeParseResult.FORMAT_CODABAR,
            BarcodeFormat.DATA_MATRIX to BarcodeParseResult.FORMAT_DATA_MATRIX,
            BarcodeFormat.EAN_13 to BarcodeParseResult.FORMAT_EAN_13,
            BarcodeFormat.EAN_8 to BarcodeParseResult.FORMAT_EAN_8,
            BarcodeFormat.ITF to BarcodeParseResult.FORMAT_ITF,
            BarcodeFormat.QR_CODE to BarcodeParseResult.FORMAT_QR_CODE,
            BarcodeFormat.UPC_A to BarcodeParseResult.FORMAT_UPC_A,
            BarcodeFormat.UPC_E to BarcodeParseResult.FORMAT_UPC_E,
            BarcodeFormat.PDF_417 to BarcodeParseResult.FORMAT_PDF417,
            BarcodeFormat.AZTEC to BarcodeParseResult.FORMAT_AZTEC,
        )

        /**
         * POSSIBLE_FORMATS is the key set of FORMATS, so adding an entry there also makes the
         * reader look for that format; TRY_HARDER makes ZXing spend more time per image.
         */
        private val HINTS = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to FORMATS.keys.toList(),
            DecodeHintType.TRY_HARDER to true,
        )
    }
}
