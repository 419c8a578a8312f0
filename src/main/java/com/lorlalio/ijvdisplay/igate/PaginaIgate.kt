/*
 * Builds a full-screen overlay page in code for running an igate: a callsign field with an on/off
 * button and a position checkbox, a status and nearby-stations readout, a scrolling message log,
 * and a reply row with recipient, text and send. The page owns no engine. Every action asks the
 * host through Ospite for the current MotoreIgate, which may be null, and asks the host to start,
 * stop or close it. aggiorna is the single refresh point: it rereads engine state and rebuilds the
 * log only when its length changes, otherwise rewriting the existing rows. The callsign and the
 * beacon choice persist in the "ijvdisplay" preferences.
 */
package com.lorlalio.ijvdisplay.igate

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.lorlalio.ijvdisplay.R
import com.lorlalio.ijvdisplay.ui.Stile

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * La pagina "IGATE": nominativo, accensione, posta e risposte.
 */
class PaginaIgate(private val att: Activity, private val ospite: Ospite) {

    /** Ciò che la pagina chiede a chi la ospita. */
    interface Ospite {
        /**
         * May return null; every caller treats null the same as a stopped igate.
         */
        fun motoreIgate(): MotoreIgate?
        fun accendiIgate(call: String, beacon: Boolean)
        fun spegniIgate()
        fun chiudiIgate()
    }

    private val ctx = att
    /**
     * Holds "igate_qra" (last accepted callsign) and "igate_beacon"; both are read once, when the
     * fields are built.
     */
    private val pref = ctx.getSharedPreferences("ijvdisplay", Context.MODE_PRIVATE)

    private fun dp(v: Float) = Stile.dp(ctx, v)
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    /**
     * Formats the time of each log row as 24-hour hours and minutes.
     */
    private val orario = SimpleDateFormat("HH:mm", Locale.US)

    /**
     * Property initializers run in declaration order, so every view here already exists when vista
     * calls costruisci below; declaring vista above them would hand costruisci uninitialised
     * fields.
     */
    private val qra = campo(s(R.string.igate_qra), true).apply {
        setText(pref.getString("igate_qra", "") ?: "")
        // Nine characters fit a six-character call plus a two-digit SSID such as "-10".
        filters = arrayOf(InputFilter.LengthFilter(9))
    }
    private val beacon = CheckBox(ctx).apply {
        text = s(R.string.igate_posizione)
        textSize = 12f
        setTextColor(Stile.TESTO_2)
        // The saved state is restored before costruisci attaches the change listener, so restoring
        // it does not write the preference back.
        isChecked = pref.getBoolean("igate_beacon", false)
    }
    private val pbAccendi = Stile.bottone(ctx, s(R.string.igate_accendi), Stile.TEAL, 14f)
        .apply { setTypeface(Typeface.DEFAULT_BOLD) }
    private val stato = TextView(ctx).apply {
        textSize = 12f; setTextColor(Stile.TESTO); setPadding(dp(4f), dp(6f), dp(4f), 0)
    }
    private val vicine = TextView(ctx).apply {
        textSize = 12f; setTextColor(Stile.TESTO_2)
        setPadding(dp(4f), dp(2f), dp(4f), dp(4f))
    }
    private val lista = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val scorre = ScrollView(ctx).apply { isFillViewport = true; addView(lista) }
    private val dest = campo(s(R.string.igate_dest), true).apply {
        filters = arrayOf(InputFilter.LengthFilter(9))
    }
    private val testo = campo(s(R.string.igate_testo), false).apply {
        // Caps the message text at 67 characters, the length of APRS message text.
        filters = arrayOf(InputFilter.LengthFilter(Posta.TESTO_MAX))
        imeOptions = EditorInfo.IME_ACTION_SEND
        // The keyboard's Send key triggers invia; returning true consumes that action, and any
        // other action falls through to the default handling.
        setOnEditorActionListener { _, azione, _ ->
            if (azione == EditorInfo.IME_ACTION_SEND) { invia(); true } else false
        }
    }
    private val pbScegli = Stile.bottone(ctx, s(R.string.igate_scegli), Stile.SUPERFICIE_2, 12f)
    private val pbInvia = Stile.bottone(ctx, s(R.string.igate_invia), Stile.ARANCIO, 14f)
        .apply { setTypeface(Typeface.DEFAULT_BOLD) }

    // Quante voci della posta sono mostrate: la lista si ricostruisce solo quando il numero cambia,
    // altrimenti si aggiornano le righe esistenti.
    private var mostrati = -1

    /** Il contenitore intero: si lascia nell'albero e si mostra/nasconde. */
    val vista: FrameLayout = costruisci()
    /**
     * True only between mostra and nascondi, since the root starts GONE.
     */
    val aperta: Boolean get() = vista.visibility == View.VISIBLE

    /**
     * With maiuscole, the field forces capital letters and disables suggestions for callsigns;
     * without it, only sentences are capitalised, for free text.
     */
    private fun campo(suggerimento: String, maiuscole: Boolean): EditText = EditText(ctx).apply {
        hint = suggerimento
        setSingleLine(true)
        textSize = 15f
        setTextColor(Stile.TESTO)
        setHintTextColor(Stile.TESTO_3)
        background = Stile.scheda(ctx, Stile.SUPERFICIE_2, 10f)
        setPadding(dp(10f), dp(8f), dp(10f), dp(8f))
        inputType = if (maiuscole)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }

    /**
     * The log's ScrollView gets height 0 with weight 1, so it takes whatever height the header,
     * the callsign rows and the two reply rows leave free.
     */
    private fun costruisci(): FrameLayout {
        val radice = FrameLayout(ctx).apply {
            background = Stile.fondoPagina()
            isClickable = true   // i tocchi non passano a ciò che sta sotto
            visibility = View.GONE
        }
        val colonna = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f), dp(10f), dp(12f), dp(8f))
        }
        colonna.addView(Stile.testata(ctx, s(R.string.igate_pulsante),
            R.drawable.ic_igate, Stile.VIOLA) { ospite.chiudiIgate() })

        // Nominativo e accensione.
        val riga = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        riga.addView(qra, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        riga.addView(pbAccendi, LinearLayout.LayoutParams(0, dp(44f), 1f).apply { leftMargin = dp(8f) })
        colonna.addView(riga)
        colonna.addView(beacon)
        colonna.addView(stato)
        colonna.addView(vicine)

        // La posta (si riempie lei lo spazio).
        colonna.addView(scorre, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(4f) })

        // Le risposte: destinatario + testo + invia.
        val rigaDestinatario = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6f), 0, 0)
        }
        rigaDestinatario.addView(dest, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Weights 1 : 0.6 give the recipient field 1/1.6 of the width, about 62%.
        rigaDestinatario.addView(pbScegli, LinearLayout.LayoutParams(0, dp(42f), 0.6f).apply { leftMargin = dp(6f) })
        colonna.addView(rigaDestinatario)
        val rigaTesto = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6f), 0, 0)
        }
        rigaTesto.addView(testo, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Weights 1 : 0.45 give the text field about 69% of the width and the send button the
        // rest.
        rigaTesto.addView(pbInvia, LinearLayout.LayoutParams(0, dp(42f), 0.45f).apply { leftMargin = dp(6f) })
        colonna.addView(rigaTesto)
        radice.addView(colonna, FrameLayout.LayoutParams(-1, -1))

        pbAccendi.setOnClickListener { accendiSpegni() }
        pbScegli.setOnClickListener { scegliDestinatario() }
        pbInvia.setOnClickListener { invia() }
        // The beacon choice is saved on every toggle, whereas the callsign is saved only on a
        // successful start.
        beacon.setOnCheckedChangeListener { _, on ->
            pref.edit().putBoolean("igate_beacon", on).apply()
        }
        // mostrati is declared above vista, so it is already -1 here and this first refresh builds
        // the log.
        aggiorna()
        return radice
    }

    /** Demo: campi già compilati, niente accensione. */
    fun demoCampi(d: String, t: String) {
        // With an engine present, its igate callsign replaces the field; otherwise the field is
        // set to its own current text.
        qra.setText(ospite.motoreIgate()?.igate?.call ?: qra.text)
        dest.setText(d)
        testo.setText(t)
    }

    fun mostra() {
        vista.visibility = View.VISIBLE
        // Raising it above its siblings, together with the clickable root, keeps touches from
        // reaching the views underneath.
        vista.bringToFront()
        mostrati = -1   // ricostruisce la posta
        aggiorna()
        Stile.entra(vista, 0L, 12f)
    }

    fun nascondi() {
        vista.visibility = View.GONE
        // Via la tastiera.
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the overlay's window token, which stays valid after GONE because the view remains
        // in the tree.
        imm.hideSoftInputFromWindow(vista.windowToken, 0)
    }

    private fun accendiSpegni() {
        val motore = ospite.motoreIgate()
        // While running, the button means stop, and the callsign field is not read at all.
        if (motore?.attivo == true) { ospite.spegniIgate(); aggiorna(); return }
        // Accredito con SSID predefinito per il solo IGATE: puoi inserire un nominativo già completo.
        var proposto = qra.text.toString().trim().uppercase()
        // Validity is checked on the SSID form that will be sent, not on the typed text; a failure
        // shows a toast and nothing starts.
        val conSsid = Igate.conSsidIgate(proposto)
        if (!Igate.nominativoValido(conSsid)) {
            Toast.makeText(ctx, R.string.igate_qra_sbagliato, Toast.LENGTH_LONG).show(); return
        }
        // The field and the preference take the SSID form only when ssidAggiunto reports it;
        // otherwise the trimmed, uppercased input is kept, while accendiIgate always receives
        // conSsid.
        if (Igate.ssidAggiunto(proposto, conSsid)) proposto = conSsid
        // Rewrites the field only when it differs, so an unchanged field keeps its cursor.
        if (qra.text.toString() != proposto) qra.setText(proposto)
        pref.edit().putString("igate_qra", proposto).apply()
        ospite.accendiIgate(conSsid, beacon.isChecked)
        aggiorna()
    }

    fun scegliDestinatario() {
        val motore = ospite.motoreIgate()
        // Nearby stations come first, then three fixed names; distinct drops repeats while keeping
        // first-seen order.
        val vicini = (motore?.igate?.vicine() ?: emptyList()) +
                listOf("IJVSRV", "EMAIL-2", "SMSGTE")
        val voci = vicini.distinct().toTypedArray()
        AlertDialog.Builder(att).setTitle(R.string.igate_dest)
            .setItems(voci) { _, indice ->
                val scelto = voci[indice]
                // A plain valid call without a dash gets "-0" appended; an entry like "EMAIL-2",
                // or one failing nominativoValido, goes in unchanged.
                dest.setText(if (scelto.contains('-') || !Igate.nominativoValido(scelto))
                    scelto else "$scelto-0")
                testo.requestFocus()
            }.show()
    }

    private fun invia() {
        val motore = ospite.motoreIgate()
        // A missing or stopped engine shows a toast and sends nothing; past this check motore is
        // smart-cast non-null.
        if (motore?.attivo != true) {
            Toast.makeText(ctx, R.string.igate_spento, Toast.LENGTH_SHORT).show(); return
        }
        val chi = Igate.destinatarioConSsid(dest.text.toString())
        val cosa = Posta.pulisci(testo.text.toString().trim())
        // An empty recipient or text returns silently and leaves both fields as they are.
        if (chi.isEmpty() || cosa.isEmpty()) return
        if (Igate.ssidAggiunto(dest.text.toString(), chi)) dest.setText(chi)
        motore.scrivi(chi, cosa)
        // Only the text is cleared, so the recipient stays ready for a follow-up.
        testo.setText("")
    }

    /** Ridisegna stato e posta. */
    fun aggiorna() {
        val motore = ospite.motoreIgate()
        val acceso = motore?.attivo == true
        pbAccendi.text = s(if (acceso) R.string.igate_spegni else R.string.igate_accendi)
        pbAccendi.background = Stile.pulsante(ctx, if (acceso) Stile.ROSSO else Stile.TEAL)
        // The callsign is locked while running; an edit takes effect only on the next start.
        qra.isEnabled = !acceso

        if (acceso) {
            val stradaRete = when {
                // acceso is true only when motore is non-null, so !! cannot throw here; verificato
                // wins over internetOk.
                motore!!.igate.verificato -> s(R.string.igate_verificato)
                motore.internetOk -> s(R.string.igate_collegato)
                else -> s(R.string.igate_scollegato)
            }
            // Format arguments in order: route label, count to internet, count to air, successful
            // transmissions, failed transmissions.
            stato.text = s(R.string.igate_stato,
                stradaRete, motore.igate.versoInternetN, motore.igate.versoAriaN,
                motore.txOk, motore.txFalliti)
            val vic = motore.igate.vicine()
            vicine.text = s(R.string.igate_vicine,
                if (vic.isEmpty()) s(R.string.igate_nessuna) else vic.joinToString(" "))
        } else {
            stato.text = s(R.string.igate_spento)
            vicine.text = ""
        }

        // La posta: si ricostruisce solo se ha cambiato lunghezza, altrimenti si aggiornano le righe.
        val posta = motore?.igate?.posta?.elenco() ?: emptyList()
        // Example: with 3 rows shown, a fourth message makes size 4 ≠ 3 and triggers a rebuild,
        // while a status change on an existing message keeps size 3 and is handled only by the
        // loop below.
        if (posta.size != mostrati) {
            lista.removeAllViews()
            if (posta.isEmpty()) {
                // The placeholder has no tag, so the update loop skips it.
                lista.addView(TextView(ctx).apply {
                    text = s(R.string.igate_nessun_messaggio)
                    textSize = 12f; setTextColor(Stile.TESTO_3)
                    setPadding(dp(4f), dp(8f), dp(4f), dp(8f))
                })
            }
            for (voce in posta) {
                lista.addView(TextView(ctx).apply {
                    // The tag carries the Voce so that later refreshes can rewrite this row
                    // without rebuilding it.
                    tag = voce
                    textSize = 14f
                    setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
                    background = Stile.scheda(ctx,
                        if (voce.entrata) Stile.SUPERFICIE else Stile.SUPERFICIE_2, 12f)
                    setOnClickListener {   // tocca la riga → risposta pronta
                        dest.setText(voce.chi)
                        testo.requestFocus()
                    }
                }, LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(4f)
                    // In entrata a sinistra, in uscita a destra.
                    if (voce.entrata) rightMargin = dp(36f) else leftMargin = dp(36f)
                })
            }
            mostrati = posta.size
            // Posting defers the scroll until after layout, when the new rows have a height and
            // the newest entry can be reached at the bottom.
            scorre.post { scorre.fullScroll(View.FOCUS_DOWN) }
        }
        for (i in 0 until lista.childCount) {
            // Children that are not tagged TextViews, such as the placeholder, are skipped.
            val etichetta = lista.getChildAt(i) as? TextView ?: continue
            val voce = etichetta.tag as? Posta.Voce ?: continue
            etichetta.text = riga(voce)
            // Incoming rows use normal text; outgoing ones turn green when delivered, light blue
            // while in progress, and red for the other two states.
            etichetta.setTextColor(when {
                voce.entrata -> Stile.TESTO
                voce.stato == Posta.Stato.CONSEGNATO -> Stile.VERDE
                voce.stato == Posta.Stato.IN_CORSO -> Stile.CELESTE
                else -> Stile.ROSSO
            })
        }
    }

    private fun riga(v: Posta.Voce): String {
        // ARIA is labelled RF; any other route is labelled APRS-IS.
        val strada = if (v.strada == Posta.Strada.ARIA) "RF" else "APRS-IS"
        val verso = if (v.entrata) "← " else "→ "
        // Produces, for example, "14:05  ← IJVSRV  (APRS-IS)" on the first line and the message
        // text on the second.
        var t = "${orario.format(Date(v.ora))}  $verso${v.chi}  ($strada)\n${v.testo}"
        // Only outgoing messages get a third, status line; the when covers all four states.
        if (!v.entrata) t += "\n" + when (v.stato) {
            Posta.Stato.CONSEGNATO -> "✓ " + s(R.string.igate_consegnato)
            // The in-progress string receives the attempts made and the most allowed.
            Posta.Stato.IN_CORSO -> s(R.string.igate_in_corso, v.tentativi, Posta.TENTATIVI)
            Posta.Stato.RIFIUTATO -> "✗ " + s(R.string.igate_rifiutato)
            Posta.Stato.NON_CONSEGNATO -> "✗ " + s(R.string.igate_non_consegnato)
        }
        return t
    }
}
