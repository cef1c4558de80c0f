/*
 * Copies a parse result's email fields into a BarcodeEmail; each field is null when emailFields is
 * null.
 */
package barcode.parse

import barcode.result.BarcodeParseResult
import com.pelsavio.qrscan.model.BarcodeEmail

fun BarcodeParseResult.toBarcodeEmail(): BarcodeEmail {
    return BarcodeEmail(
        type = emailFields?.type,
        address = emailFields?.address,
        subject = emailFields?.subject,
        body = emailFields?.body,
    )
}
