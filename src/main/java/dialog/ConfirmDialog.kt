/*
 * Builds a confirmation dialog from a layout and changes its views directly. init inflates the
 * layout and looks up the message, the button bar and both buttons once, and every setter
 * afterwards works on those references. setup() fills it as the rating prompt by reading the
 * message from a string resource and centering the bar.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.pelsavio.qrscan.R

/**
 * A message with up to two buttons (R.layout.dialog_confirm). Callers show it first and fill it
 * afterwards: every setter updates the views at once. A button stays hidden until it is set, and
 * its listener gets the button; the dialog is dismissed only by the listeners themselves.
 */
class ConfirmDialog(context: Context) : Dialog(context) {
    private val messageText: TextView
    private val buttonBar: LinearLayout
    private val negativeButton: Button
    private val positiveButton: Button

    init {
        // Android requires window features to be requested before content is added, so the title
        // is removed ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm)
        // The views are looked up once, and the setters below use these references without
        // searching again.
        messageText = findViewById(R.id.confirm_message)
        buttonBar = findViewById(R.id.confirm_buttons)
        negativeButton = findViewById(R.id.confirm_negative)
        positiveButton = findViewById(R.id.confirm_positive)
    }

    fun setMessage(message: CharSequence?) {
        // A null message is accepted, and TextView shows it as empty text.
        messageText.text = message
    }

    fun setNegativeButton(text: CharSequence?, listener: View.OnClickListener) {
        setButton(negativeButton, text, listener)
    }

    fun setPositiveButton(text: CharSequence?, listener: View.OnClickListener) {
        setButton(positiveButton, text, listener)
    }

    /** Puts the buttons in the middle instead of at the end. */
    fun centerButtons() {
        buttonBar.gravity = Gravity.CENTER
    }

    /** Fills the dialog as the rating prompt: the rating message, buttons centered. */
    fun setup() {
        setMessage(context.getString(R.string.rating_google_play_str))
        centerButtons()
    }

    private fun setButton(button: Button, text: CharSequence?, listener: View.OnClickListener) {
        // Calling a setter twice on the same button replaces its text and listener. Setting the
        // button visible is the step that makes it appear.
        button.text = text
        button.setOnClickListener(listener)
        button.visibility = View.VISIBLE
    }
}
