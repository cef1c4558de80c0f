/*
 * Pulls a name, a phone number and an email out of MeCard or vCard text. Construction runs parse
 * in the init block, and each field is replaced only when its tag is found; otherwise it keeps its
 * default.
 */
package barcode.parse

/**
 * Contact information, parsed from text in MeCard or vCard format.
 */
data class Contact(
    var result: String,
    var name: String = "",
    var tel: String = "",
    var email: String = ""
) {

    init {
        parse()
    }

    private fun parse() {
        when {
            // MECARD is tested first, so text that contains both markers is parsed as MeCard.
            result.contains("MECARD") -> {
                var start = result.indexOf("TEL:")
                // start > 0 skips a missing tag (-1) and also a tag at index 0.
                if (start > 0) {
                    tel = result.substring(start + 4)
                    // If no semicolon follows, indexOf returns -1 and substring throws
                    // StringIndexOutOfBoundsException.
                    tel = tel.substring(0, tel.indexOf(";"))
                }

                start = result.indexOf("N:")
                if (start > 0) {
                    name = result.substring(start + 2)
                    name = name.substring(0, name.indexOf(";"))
                }

                start = result.indexOf("EMAIL:")
                // This early return leaves the email at its default; earlier fields are already
                // set.
                if (start <= 0) return

                email = result.substring(start + 6)
                email = email.substring(0, email.indexOf(";"))
            }

            // vCard
            result.contains("BEGIN:VCARD") -> {
                // For "TEL;TYPE=work:+1 555\n", the type text up to the colon is dropped, leaving
                // "+1 555".
                if (result.indexOf("TEL;TYPE=") > 0) {
                    tel = result.substring(result.indexOf("TEL;TYPE=") + 9)
                    tel = tel.substring(tel.indexOf(":") + 1)
                    tel = tel.substring(0, tel.indexOf("\n"))
                }

                if (result.indexOf("FN:") > 0) {
                    name = result.substring(result.indexOf("FN:") + 3)
                    // The name ends at the first newline; with none, indexOf gives -1 and
                    // substring throws.
                    name = name.substring(0, name.indexOf("\n"))
                }

                if (result.indexOf("EMAIL;TYPE=") <= 0) return
                email = result.substring(result.indexOf("EMAIL;TYPE=") + 11)
                email = email.substring(email.indexOf(":") + 1)
                email = email.substring(0, email.indexOf("\n"))
            }

            else -> return
        }
    }
}
