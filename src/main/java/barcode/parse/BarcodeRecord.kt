/*
 * A mutable record whose fields can all be reassigned.
 */
package barcode.parse

class BarcodeRecord(
    var url: String,
    var name: String,
    var timestamp: Long,
    var status: String,
    var tag: String,
    code: Int,
    var content: String
) {
    /**
     * The code is received as a non-null Int but stored as nullable, so it can later be cleared.
     */
    var code: Int? = code
}
