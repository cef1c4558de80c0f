/*
 * Pairs an optional ApplicationInfo with an isLetMeChoose flag.
 */
package barcode.parse

import android.content.pm.ApplicationInfo

data class ApplicationInfoWrapper (
    val isLetMeChoose: Boolean,
    val appInfo: ApplicationInfo?)
