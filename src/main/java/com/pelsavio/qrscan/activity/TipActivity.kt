/*
 * Full-screen tip overlay with the action bar hidden; a tap anywhere on its root layout dismisses
 * it.
 */
package com.pelsavio.qrscan.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelsavio.qrscan.R
import app.binding.TipBinding

class TipActivity : AppCompatActivity() {

    private lateinit var binding : TipBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TipBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Hidden so the overlay can cover the whole screen.
        supportActionBar!!.hide()

        window.also {
            // Lets the layout draw under the status bar, which is then given the trans100 colour.
            it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            it.statusBarColor = resources.getColor(R.color.trans100)
        }
        binding.tipLayout.setOnClickListener { onCloseClicked(it) }
    }

    private fun onCloseClicked(view: View) {
        finish()
    }
}
