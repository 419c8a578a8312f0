/*
 * Startup screen that shows the crash report saved by ErroreAvvio, or goes straight to
 * MainActivity when there is none. The layout is built in code: a title, an explanation, a
 * scrollable block of selectable monospace text holding the report, and a row with Share and
 * Continue buttons. Continue deletes the saved report before opening the app, so later launches
 * skip this screen. Share leaves the report in place. apriApp starts MainActivity in a fresh task
 * and finishes this activity.
 */
package com.lorlalio.ijvdisplay.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.lorlalio.ijvdisplay.MainActivity
import com.lorlalio.ijvdisplay.R

/**
 * Mostra l'errore dell'ultima sessione, se ErroreAvvio ne ha salvato uno;
 * altrimenti apre subito l'app.
 *
 * Costruita a mano, senza layout xml.
 */
class ErroreActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        // leggi returns null when the file is missing, blank or unreadable; all three cases lead
        // to apriApp.
        val testo = ErroreAvvio.leggi(ctx)
        if (testo == null) {
            // Nessun errore salvato: non mostriamo una schermata vuota.
            apriApp()
            // Returning before setContentView means the activity finishes without ever drawing
            // anything.
            return
        }

        val d = resources.displayMetrics.density
        // Converts dp to pixels with the screen density, truncating: 16 dp at density 2.75 gives
        // 44 px.
        fun px(v: Int) = (v * d).toInt()

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(11, 18, 32))
            setPadding(px(16), px(24), px(16), px(16))
        }

        root.addView(TextView(ctx).apply {
            text = getString(R.string.errore_titolo)
            textSize = 20f
            setTextColor(Color.WHITE)
            setTypeface(Typeface.DEFAULT_BOLD)
        })
        root.addView(TextView(ctx).apply {
            text = getString(R.string.errore_testo)
            textSize = 15f
            setTextColor(Color.rgb(200, 210, 224))
            setPadding(0, px(8), 0, px(12))
        })

        // A height of 0 with weight 1 gives the scroll view all the vertical space left by the
        // texts and the buttons, so a long report scrolls while the buttons stay visible.
        root.addView(ScrollView(ctx).apply {
            addView(TextView(ctx).apply {
                text = testo
                textSize = 11f
                setTextColor(Color.rgb(255, 192, 128))
                typeface = Typeface.MONOSPACE
                // Selectable text lets the user copy part of the report by hand.
                setTextIsSelectable(true)
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, px(12), 0, 0)
            addView(Button(ctx).apply {
                text = getString(R.string.errore_condividi)
                setOnClickListener {
                    // Any exception from starting the chooser is dropped, so the screen stays
                    // open.
                    runCatching {
                        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "IJV Display error")
                            putExtra(Intent.EXTRA_TEXT, testo)
                        }, getString(R.string.errore_condividi)))
                    }
                }
            })
            addView(Button(ctx).apply {
                text = getString(R.string.errore_continua)
                setOnClickListener {
                    // The report is deleted before the app opens, so the next start does not show
                    // it again.
                    ErroreAvvio.cancella(ctx)
                    apriApp()
                }
            })
        })

        setContentView(root)
    }

    private fun apriApp() {
        // NEW_TASK with CLEAR_TASK starts MainActivity on a cleared task, so Back does not return
        // to this screen.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
