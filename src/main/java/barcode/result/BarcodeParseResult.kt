/*
 * Immutable container, one instance per decoded code: Int codes from the companion classify it,
 * and the nested classes carry the parsed Wi-Fi, driver-license and email parts.
 */
package barcode.result

/**
 * One decoded barcode. format is the symbology (the FORMAT_* codes), valueFormat the kind of
 * content (the TYPE_* codes that ResultPresenter.dispatchResult switches on). The structured
 * parts are set only for their own kind of content.
 */
class BarcodeParseResult(
    val rawValue: String?,
    val displayValue: String?,
    val format: Int,
    val valueFormat: Int,
    val wifi: WiFi? = null,
    val driverLicenseFields: DriverLicense? = null,
    val emailFields: Email? = null,
) {
    /** encryptionType is one of WIFI_OPEN, WIFI_WPA, WIFI_WEP. */
    class WiFi(val ssid: String?, val password: String?, val encryptionType: Int, val hidden: Boolean = false)

    /**
     * Every field is an optional string, so a decoder can fill only what it read; dates stay as
     * text.
     */
    class DriverLicense(
        val documentType: String? = null,
        val firstName: String? = null,
        val middleName: String? = null,
        val lastName: String? = null,
        val gender: String? = null,
        val addressStreet: String? = null,
        val addressCity: String? = null,
        val addressState: String? = null,
        val addressZip: String? = null,
        val licenseNumber: String? = null,
        val issueDate: String? = null,
        val expiryDate: String? = null,
        val birthDate: String? = null,
        val issuingCountry: String? = null,
    )

    /** type is one of EMAIL_UNKNOWN, EMAIL_WORK, EMAIL_HOME. */
    class Email(val type: Int?, val address: String?, val subject: String?, val body: String?)

    /**
     * Symbology codes are distinct powers of two from 1 to 4096, with -1 for unknown; content
     * codes run from 0 to 12.
     */
    companion object {
        const val FORMAT_UNKNOWN = -1
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 4
        const val FORMAT_CODABAR = 8
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_ITF = 128
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
        const val FORMAT_PDF417 = 2048
        const val FORMAT_AZTEC = 4096

        /**
         * valueFormat decides which structured part is meaningful: TYPE_WIFI goes with wifi,
         * TYPE_DRIVER_LICENSE with driverLicenseFields, and TYPE_EMAIL with emailFields.
         */
        const val TYPE_UNKNOWN = 0
        const val TYPE_CONTACT_INFO = 1
        const val TYPE_EMAIL = 2
        const val TYPE_ISBN = 3
        const val TYPE_PHONE = 4
        const val TYPE_PRODUCT = 5
        const val TYPE_SMS = 6
        const val TYPE_TEXT = 7
        const val TYPE_URL = 8
        const val TYPE_WIFI = 9
        const val TYPE_GEO = 10
        const val TYPE_CALENDAR_EVENT = 11
        const val TYPE_DRIVER_LICENSE = 12

        /**
         * WiFi.encryptionType holds one of these three; no constant has the value 0.
         */
        const val WIFI_OPEN = 1
        const val WIFI_WPA = 2
        const val WIFI_WEP = 3

        /**
         * Email.type may also be null, since the field is Int?.
         */
        const val EMAIL_UNKNOWN = 0
        const val EMAIL_WORK = 1
        const val EMAIL_HOME = 2
    }
}
