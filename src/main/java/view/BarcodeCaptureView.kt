/*
 * These are the calls the scan presenter makes back into its screen. updateFlashIcon is handed the
 * flash state the icon should show.
 */
package view

/**
 * The scan screen as its presenter sees it.
 */
interface BarcodeCaptureView : BaseView {
    /** A code was found: the scan lines stop and turn green. */
    fun onScanSuccess()

    /** Offer the rating prompt. */
    fun onRequestReview(scanCount: Int)

    /** False makes the next resume leave the camera alone. */
    fun setResumeRefreshEnabled(enabled: Boolean)

    fun updateFlashIcon(open: Boolean)
}
