/*
 * Builds and drives the SSTV tab. It is a scrolling column of three cards: the radio image with
 * its status, the transmit setup, and a gallery strip. Radio actions go through esegui, which
 * takes the command cable via CavoComandi, runs an OperazioniSstv job on a daemon thread, and
 * returns to the UI thread to release the cable and report the result. The shown picture, the
 * transmit source sorgenteTx and the highlighted file mostrata are shared state, rewritten by
 * mostra, mostraFile, anteprima and the incoming-data handlers. Text lines arrive in controllo and
 * binary blocks in blocco: an img block waits in bloccoImg for a later end line carrying a crc,
 * while scan blocks feed the live DirettaSstv, which is saved to the gallery when its end line
 * arrives.
 */
package com.lorlalio.ijvdisplay.sstv

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.OvershootInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.lorlalio.ijvdisplay.R
import com.lorlalio.ijvdisplay.ingresso.Formati
import com.lorlalio.ijvdisplay.radio.CavoComandi
import com.lorlalio.ijvdisplay.radio.RadioMuta
import com.lorlalio.ijvdisplay.ui.Stile

import java.io.File
import java.util.Locale

/**
 * La scheda SSTV: legge e cancella le foto della radio, prepara e invia
 * un'immagine, mostra la galleria e le immagini in diretta.
 */
class VistaSstv(private val att: Activity, private val ospite: OspiteSstv) {

    /**
     * The activity serves as the Context for every view, preference and string lookup in this
     * class.
     */
    internal val ctx: Context = att
    /**
     * Each OperazioniSstv built in esegui receives this same Galleria, so pictures saved by radio
     * jobs, by controllo and by fineDiretta all land in one gallery.
     */
    val galleria = Galleria(ctx)
    private val pref = ctx.getSharedPreferences("ijvdisplay", Context.MODE_PRIVATE)

    /**
     * Restores the saved transmit mode by matching its short code against MODI_TX, with "R36" as
     * the default key; when no entry matches, the first mode in the list is used.
     */
    private var modoTx: Sstv.ModoTx =
        Sstv.MODI_TX.firstOrNull { it.corto == pref.getString("sstv_tx_mode", "R36") }
            ?: Sstv.MODI_TX[0]
    /**
     * True fits the whole picture (chipIntera) and false fills the frame (chipRiempi); the flag is
     * passed to PreparaTx.tela and persisted as "sstv_fit".
     */
    private var intera = pref.getBoolean("sstv_fit", false)
    /** L'immagine scelta da trasmettere. */
    private var sorgenteTx: Bitmap? = null
    /** Il file della galleria mostrato ora, o null. */
    private var mostrata: File? = null
    /**
     * Blocks a second radio job while one is running; esegui sets it before starting the thread
     * and clears it on the UI thread when the job ends.
     */
    private var occupata = false

    /* chiavi e dati dell'ultimo blocco img, in attesa della riga di fine con il crc. */
    private var bloccoImg: Pair<Map<String, String>, ByteArray>? = null
    /**
     * Non-null only between a live line that DirettaSstv.apri accepts and the matching live end
     * line.
     */
    private var diretta: DirettaSstv? = null
    /**
     * True when scan data has arrived that is not yet on screen; disegnaDiretta clears it each
     * time it redraws.
     */
    private var direttaSporca = false
    /**
     * Time of the last live redraw in milliseconds. Resetting it to 0 makes the first scan draw at
     * once, because the current time minus 0 is far above 500.
     */
    private var direttaDisegno = 0L

    /**
     * FIT_CENTER letterboxes any picture inside the fixed 4:3 black frame; with adjustViewBounds
     * off, the frame never resizes to fit the bitmap.
     */
    private val immagine = ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER; adjustViewBounds = false
    }
    /**
     * Placeholder text that sits over the same frame and is visible only while no bitmap is shown.
     */
    private val vuota = TextView(ctx).apply {
        text = s(R.string.sstv_vuota); setTextColor(Stile.TESTO_3); textSize = 14f
        gravity = Gravity.CENTER; setPadding(dp(24f), 0, dp(24f), 0)
    }
    private val info = TextView(ctx).apply { setTextColor(Stile.TESTO_2); textSize = 13f }
    /**
     * Hidden until the first message; scriviStato and avanza reveal it.
     */
    private val stato = TextView(ctx).apply {
        setTextColor(Stile.TESTO); textSize = 14f; visibility = View.GONE
    }
    /**
     * Runs from 0 to 100. avanza shows it only during a radio job, and esegui hides it again when
     * the job completes.
     */
    private val barra = ProgressBar(ctx, null,
        android.R.attr.progressBarStyleHorizontal).apply {
        max = 100; visibility = View.GONE
        progressTintList = ColorStateList.valueOf(Stile.ARANCIO)
    }

    private val pbLeggi = Stile.bottone(ctx, s(R.string.sstv_leggi), Stile.SUPERFICIE_2, 12f)
    private val pbCancellaRadio = Stile.bottone(ctx, s(R.string.sstv_cancella_radio),
        Stile.SUPERFICIE_2, 12f)
    private val pbPulisci = Stile.bottone(ctx, s(R.string.sstv_pulisci), Stile.SUPERFICIE_2, 12f)
    private val pbScegli = Stile.bottone(ctx, s(R.string.sstv_scegli), Stile.SUPERFICIE_2)
    private val pbCamera = Stile.bottone(ctx, s(R.string.sstv_camera), Stile.SUPERFICIE_2)

    /**
     * One chip per transmit mode. The tag carries the ModoTx itself, so the click handler and
     * aggiornaChip can identify the mode without an index.
     */
    private val chipModi = Sstv.MODI_TX.map { m ->
        Stile.bottone(ctx, m.nome, Stile.SUPERFICIE_2, 13f).apply { tag = m }
    }
    private val chipRiempi = Stile.bottone(ctx, s(R.string.sstv_riempi),
        Stile.SUPERFICIE_2, 13f)
    private val chipIntera = Stile.bottone(ctx, s(R.string.sstv_intera),
        Stile.SUPERFICIE_2, 13f)
    /**
     * The call sign field. It is saved on focus loss, by impostaNominativo, and each time fileTx
     * encodes a picture.
     */
    private val nominativo = EditText(ctx).apply {
        hint = s(R.string.sstv_nominativo); setText(pref.getString("sstv_call", ""))
        setTextColor(Stile.TESTO); setHintTextColor(Stile.TESTO_3); textSize = 16f
        setSingleLine(true)
        inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        // Input is capped at 12 characters and converted to upper case as it is typed.
        filters = arrayOf(InputFilter.LengthFilter(12), InputFilter.AllCaps())
        background = Stile.scheda(ctx, Stile.SUPERFICIE_2, 12f)
        setPadding(dp(14f), dp(10f), dp(14f), dp(10f))
        /* il nominativo si salva quando il campo perde il fuoco. */
        setOnFocusChangeListener { _, preso ->
            if (!preso) pref.edit().putString("sstv_call", text.toString().trim()).apply()
        }
    }
    private val pbAnteprima = Stile.bottone(ctx, s(R.string.sstv_anteprima),
        Stile.SUPERFICIE_2)
    /**
     * Orange and bold; festa switches it to green for a short time after a successful send.
     */
    private val pbInvia = Stile.bottone(ctx, s(R.string.sstv_invia), Stile.ARANCIO, 15f).apply {
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Holds one card per gallery file and is rebuilt by aggiornaGalleria. Each card's tag is its
     * File, which evidenziaGalleria compares with mostrata.
     */
    private val striscia = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    private val galleriaVuota = TextView(ctx).apply {
        text = s(R.string.sstv_galleria_vuota); setTextColor(Stile.TESTO_3); textSize = 13f
    }

    /**
     * Every card built by scheda is collected here so that allApertura can animate the cards in
     * sequence.
     */
    private val schede = ArrayList<View>()

    /**
     * Declared after all the views because property initializers run in declaration order.
     * costruisci reads those views, and they would still be null if it ran earlier.
     */
    val vista: ScrollView = costruisci()

    private fun dp(v: Float): Int = Stile.dp(ctx, v)

    /** Stringa localizzata con i suoi argomenti. */
    internal fun s(id: Int, vararg a: Any): String = ctx.getString(id, *a)

    /**
     * Assembles the three cards, wires every click handler, and paints the initial chip and
     * gallery state.
     */
    private fun costruisci(): ScrollView {
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f), dp(6f), dp(12f), dp(16f))
        }

        /* la scheda della radio: immagine, stato e comandi. */
        val r = scheda(s(R.string.sstv_titolo_radio))
        // A black rounded frame; clipToOutline with the background outline provider crops the
        // image to the rounded corners.
        val riquadro = FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                setColor(Color.BLACK); cornerRadius = dp(12f).toFloat()
            }
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        riquadro.addView(immagine, FrameLayout.LayoutParams(-1, -1))
        riquadro.addView(vuota, FrameLayout.LayoutParams(-1, -1))
        riquadro.setOnClickListener { schermoIntero() }
        // The height starts at 0, and the layout listener below replaces it once the frame's width
        // is known.
        r.addView(riquadro, LinearLayout.LayoutParams(-1, 0).apply { topMargin = dp(8f) })
        /* l'altezza segue la larghezza in proporzione 3:4. */
        riquadro.addOnLayoutChangeListener { v, l, _, rr, _, ol, _, or, _ ->
            if (rr - l != or - ol) v.post {
                // For example, a width of 400 px gives a height of 300. The listener acts only
                // when the width changes, so setting the height does not retrigger it. Posting the
                // change moves it out of the current layout pass.
                v.layoutParams = v.layoutParams.apply { height = (rr - l) * 3 / 4 }
            }
        }
        r.addView(info, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8f) })
        r.addView(barra, LinearLayout.LayoutParams(-1, dp(6f)).apply { topMargin = dp(8f) })
        r.addView(stato, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6f) })
        r.addView(fila(pbLeggi, pbCancellaRadio, pbPulisci))
        col.addView(r, lpScheda())

        /* la scheda d'invio: immagine, modo, adattamento, nominativo. */
        val t = scheda(s(R.string.sstv_titolo_tx))
        t.addView(fila(pbScegli, pbCamera))
        t.addView(fila(*chipModi.toTypedArray()))
        t.addView(fila(chipRiempi, chipIntera))
        t.addView(nominativo, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
        t.addView(fila(pbAnteprima, pbInvia))
        t.addView(TextView(ctx).apply {
            text = s(R.string.sstv_nota); setTextColor(Stile.TESTO_3); textSize = 12f
            setPadding(0, dp(10f), 0, 0)
        })
        col.addView(t, lpScheda())

        /* la galleria: tocco carica, tocco lungo apre il menu. */
        val g = scheda(s(R.string.sstv_titolo_galleria))
        // The strip scrolls sideways, so any number of thumbnails fits in one row.
        g.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(striscia)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8f) })
        g.addView(galleriaVuota)
        col.addView(g, lpScheda())

        pbLeggi.setOnClickListener { leggi() }
        pbCancellaRadio.setOnClickListener { cancellaRadio() }
        pbPulisci.setOnClickListener { pulisci() }
        pbScegli.setOnClickListener { ospite.chiediImmagine() }
        pbCamera.setOnClickListener { ospite.chiediFotocamera() }
        chipModi.forEach { chip -> chip.setOnClickListener { scegliModo(chip.tag as Sstv.ModoTx) } }
        chipRiempi.setOnClickListener { scegliAdatta(false) }
        chipIntera.setOnClickListener { scegliAdatta(true) }
        pbAnteprima.setOnClickListener { anteprima() }
        pbInvia.setOnClickListener { invia(false) }

        // Paints the chips and fills the gallery before the view is first shown.
        aggiornaChip()
        aggiornaGalleria()
        // isFillViewport stretches the column to at least the screen height when the content is
        // short.
        return ScrollView(ctx).apply { isFillViewport = true; addView(col, ViewGroup.LayoutParams(-1, -2)) }
    }

    /**
     * Builds a titled, padded card and registers it in schede for the opening animation.
     */
    private fun scheda(titolo: String): LinearLayout {
        val l = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; background = Stile.scheda(ctx)
            setPadding(dp(14f), dp(12f), dp(14f), dp(14f))
            addView(Stile.titolo(ctx, titolo))
        }
        schede.add(l); return l
    }

    private fun lpScheda() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) }

    /**
     * Children get width 0 and weight 1, so they share the row equally. Each is at least 46dp
     * tall, text wraps to at most 3 lines, and only the children after the first get an 8dp left
     * gap.
     */
    private fun fila(vararg v: View) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        v.forEachIndexed { i, bn ->
            bn.minimumHeight = dp(46f)
            (bn as? TextView)?.maxLines = 3
            addView(bn, LinearLayout.LayoutParams(0, -1, 1f).apply {
                topMargin = dp(10f); if (i > 0) leftMargin = dp(8f)
            })
        }
    }

    /**
     * Saves the trimmed value at once, without waiting for the field to lose focus.
     */
    fun impostaNominativo(t: String) {
        nominativo.setText(t); pref.edit().putString("sstv_call", t.trim()).apply()
    }

    /**
     * Cascades the cards in with a 70 ms step, then reloads the gallery so it matches the files on
     * disk at that moment.
     */
    fun allApertura() {
        Stile.cascata(schede, 70L)
        aggiornaGalleria()
    }

    /**
     * The selected mode chip and the active fit chip are painted CELESTE; all the others are
     * painted SUPERFICIE_2.
     */
    private fun aggiornaChip() {
        chipModi.forEach { chip ->
            chip.background = Stile.pulsante(ctx,
                if (chip.tag == modoTx) Stile.CELESTE else Stile.SUPERFICIE_2)
        }
        chipRiempi.background = Stile.pulsante(ctx,
            if (!intera) Stile.CELESTE else Stile.SUPERFICIE_2)
        chipIntera.background = Stile.pulsante(ctx,
            if (intera) Stile.CELESTE else Stile.SUPERFICIE_2)
    }

    /**
     * Saves the mode and redraws the preview when a source exists, so the preview always matches
     * the current mode.
     */
    private fun scegliModo(m: Sstv.ModoTx) {
        modoTx = m; pref.edit().putString("sstv_tx_mode", m.corto).apply()
        aggiornaChip()
        if (sorgenteTx != null) anteprima()
    }

    /**
     * Same pattern as scegliModo, for the fill or whole-picture choice.
     */
    private fun scegliAdatta(si: Boolean) {
        intera = si; pref.edit().putBoolean("sstv_fit", si).apply()
        aggiornaChip(); if (sorgenteTx != null) anteprima()
    }

    /** Mostra un'immagine con la sua riga; file è quello della galleria, o null.
        Alla prima immagine la vista entra animata. */
    private fun mostra(bmp: Bitmap?, riga: String, file: File?) {
        // Must be read before setImageBitmap replaces the drawable. After pulisci clears the
        // image, the next picture animates in again.
        val prima = immagine.drawable == null
        immagine.setImageBitmap(bmp)
        vuota.visibility = if (bmp != null) View.GONE else View.VISIBLE
        info.text = riga
        // Only gallery files set mostrata. Previews and live frames pass null, which removes the
        // gallery highlight.
        mostrata = file
        if (bmp != null && prima) Stile.entra(immagine, 0L, 8f)
        evidenziaGalleria()
    }

    /**
     * The first message fades in and returns without a flash; later messages flash red for errors
     * and orange otherwise.
     */
    internal fun scriviStato(t: String, errore: Boolean) {
        stato.text = t
        stato.setTextColor(if (errore) Stile.ROSSO else Stile.TESTO)
        if (stato.visibility != View.VISIBLE) {
            stato.visibility = View.VISIBLE
            Stile.entra(stato, 0L, 6f)
            return
        }
        Stile.lampo(stato, if (errore) Stile.ROSSO else Stile.ARANCIO)
    }

    /** Riga di sommario d'una foto. */
    private fun rigaInfo(f: FotoSstv): String {
        // Fields are joined with three spaces, for example "320 x 256". The not-finished note is
        // added only when the picture was interrupted and has fewer rows than its height.
        val p = ArrayList<String>()
        p.add(Sstv.nomeModo(f.modo))
        p.add("${f.larghezza} x ${f.altezza}")
        p.add(s(R.string.sstv_righe, f.righe, f.altezza) +
            if (f.interrotta && f.righe < f.altezza) ", " + s(R.string.sstv_non_finita) else "")
        // Shown only when positive; 145800000 Hz becomes "145.800 MHz". Locale.US keeps the
        // decimal point a dot.
        if (f.frequenzaHz > 0) p.add("%.3f MHz".format(Locale.US, f.frequenzaHz / 1e6))
        if (f.numero > 0) p.add(s(R.string.sstv_numero, f.numero))
        return p.joinToString("   ")
    }

    private fun mostraFile(f: File) {
        // If the file does not decode, nothing changes. Otherwise the loaded picture also becomes
        // the transmit source.
        val bmp = BitmapFactory.decodeFile(f.path) ?: return
        sorgenteTx = bmp
        mostra(bmp, Galleria.didascalia(f, s(R.string.sstv_segno_inviata),
            s(R.string.sstv_segno_diretta)), f)
    }

    private fun pulisci() {
        // Passing null also clears mostrata, so the gallery refresh below drops the highlight.
        mostra(null, "", null)
        sorgenteTx = null
        stato.visibility = View.GONE
        aggiornaGalleria()
    }

    private fun schermoIntero() {
        // Does nothing when no picture is shown.
        val drw = immagine.drawable ?: return
        val v = ImageView(ctx).apply {
            /* una copia del drawable, se si può, per non condividerlo tra due viste. */
            setImageDrawable(drw.constantState?.newDrawable() ?: drw)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.BLACK)
        }
        // A full-screen black dialog; tapping the picture closes it.
        val d = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        d.setContentView(v); v.setOnClickListener { d.dismiss() }; d.show()
        Stile.entra(v, 0L, 0f)
    }

    // ---- la galleria ----

    fun aggiornaGalleria() {
        // The strip is rebuilt from scratch on every call. Thumbnails are 120dp wide and 90dp tall
        // (lato * 3 / 4); at density 2.0 that is 240 by 180 px.
        striscia.removeAllViews()
        val elenco = galleria.elenco()
        galleriaVuota.visibility = if (elenco.isEmpty()) View.VISIBLE else View.GONE
        val lato = dp(120f)
        elenco.forEach { f ->
            val c = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; tag = f
                setPadding(dp(4f), dp(4f), dp(4f), dp(4f))
                background = Stile.scheda(ctx, Stile.SUPERFICIE_2, 12f)
                isClickable = true
                setOnClickListener {
                    mostraFile(f); scriviStato(s(R.string.sstv_scelta), false)
                }
                setOnLongClickListener { menuGalleria(f); true }
                Stile.animaPressione(this)
            }
            c.addView(ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(galleria.miniatura(f, lato))
            }, LinearLayout.LayoutParams(lato, lato * 3 / 4))
            c.addView(TextView(ctx).apply {
                text = Galleria.didascalia(f, s(R.string.sstv_segno_inviata),
            s(R.string.sstv_segno_diretta))
                setTextColor(Stile.TESTO_2); textSize = 10f; maxLines = 2
                setPadding(dp(2f), dp(4f), dp(2f), 0)
            }, LinearLayout.LayoutParams(lato, -2))
            striscia.addView(c, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8f) })
        }
        evidenziaGalleria()
    }

    /** Bordo sulla miniatura del file mostrato. */
    private fun evidenziaGalleria() {
        for (i in 0 until striscia.childCount) {
            val c = striscia.getChildAt(i)
            // A new drawable is built for each card, since setStroke changes the drawable it is
            // called on. File equality decides which card gets the teal border.
            c.background = (if (c.tag == mostrata)
                Stile.scheda(ctx, Stile.SUPERFICIE_2, 12f).apply { setStroke(dp(2f), Stile.TEAL) }
            else Stile.scheda(ctx, Stile.SUPERFICIE_2, 12f))
        }
    }

    private fun menuGalleria(f: File) {
        // The order here must match the indices 0 to 3 handled in the click handler below.
        val voci = arrayOf<CharSequence>(s(R.string.sstv_menu_carica),
            s(R.string.sstv_menu_condividi), s(R.string.sstv_menu_salva),
            s(R.string.sstv_menu_cancella))
        AlertDialog.Builder(ctx)
            .setTitle(Galleria.didascalia(f, s(R.string.sstv_segno_inviata),
            s(R.string.sstv_segno_diretta)))
            .setItems(voci) { _, i ->
                when (i) {
                    // Loads the file, then goes through invia(false), which still asks for
                    // confirmation before sending.
                    0 -> { mostraFile(f); invia(false) }
                    1 -> ospite.condividi(f)
                    2 -> ospite.salvaCome(f)
                    // Deletion asks again. On success the picture is cleared if it was the one
                    // shown; the gallery is refreshed either way.
                    3 -> AlertDialog.Builder(ctx)
                        .setMessage(R.string.sstv_conferma_cancella_file)
                        .setPositiveButton(R.string.sstv_menu_cancella) { _, _ ->
                            if (f.delete()) {
                                if (mostrata == f) pulisci()
                                scriviStato(s(R.string.sstv_file_cancellato), false)
                            }
                            aggiornaGalleria()
                        }.setNegativeButton(android.R.string.cancel, null).show()
                }
            }.show()
    }

    fun immagineScelta(bmp: Bitmap?) {
        // A null bitmap reports an error and leaves the current source in place.
        if (bmp == null) { scriviStato(s(R.string.sstv_immagine_errore), true); return }
        sorgenteTx = bmp
        anteprima()
        scriviStato(s(R.string.sstv_immagine_pronta), false)
    }

    /** Il file SSTV codificato nel modo scelto, o null senza immagine. */
    private fun fileTx(): ByteArray? {
        // Without a source bitmap there is nothing to encode.
        val src = sorgenteTx ?: return null
        val call = nominativo.text.toString().trim()
        // Saves the trimmed call sign, so the one last encoded persists.
        pref.edit().putString("sstv_call", call).apply()
        // The picture is drawn onto a canvas for the mode, together with the fit choice and the
        // call sign, then turned into RGB data and encoded in the chosen mode.
        return Sstv.codifica(PreparaTx.rgb(PreparaTx.tela(src, modoTx, intera, call)), modoTx)
    }

    /** Mostra l'anteprima e restituisce il file da inviare, o null. */
    private fun anteprima(): ByteArray? {
        // Reports that a picture must be chosen first, and returns null, which also stops invia.
        val file = fileTx() ?: run {
            scriviStato(s(R.string.sstv_prima_scegli), true); return null
        }
        // nella copia per l'anteprima si scrive l'altezza del modo all'offset 12
        val utili = file.copyOf()
        Sstv.put16(utili, 12, modoTx.altezza)
        // If the copy cannot be read back, the method returns null quietly, with no status
        // message.
        val letta = Sstv.leggi(utili) ?: return null
        // sorgenteTx is saved before the display and restored after it, so the preview bitmap
        // never becomes the source; it is shown with no gallery file linked.
        val prima = sorgenteTx
        mostra(Galleria.bitmap(letta), s(R.string.sstv_anteprima_info,
            Sstv.nomeModo(modoTx.corto), letta.larghezza, letta.altezza, modoTx.secondi), null)
        sorgenteTx = prima
        return file
    }

    /**
     * Disables six buttons and fades them to 45% opacity over 200 ms. The chips and the call sign
     * field stay usable.
     */
    private fun abilita(si: Boolean) {
        listOf(pbLeggi, pbCancellaRadio, pbInvia, pbAnteprima, pbScegli, pbCamera)
            .forEach { it.isEnabled = si; it.animate().alpha(if (si) 1f else 0.45f)
                .setDuration(200).start() }
    }

    /**
     * Safe to call from the worker thread, because all of its work is posted to the UI thread. The
     * bar fades in only the first time; later calls just animate the progress value.
     */
    internal fun avanza(testo: String, p: Int) = att.runOnUiThread {
        if (barra.visibility != View.VISIBLE) {
            barra.visibility = View.VISIBLE; Stile.entra(barra, 0L, 4f)
        }
        barra.setProgress(p, true)
        stato.visibility = View.VISIBLE; stato.setTextColor(Stile.TESTO); stato.text = testo
    }

    /** Prende la radio, esegue lavoro su un thread e poi, sull'UI, fine con
        l'esito o lo stato d'errore. */
    private fun <T> esegui(iniziale: String, lavoro: (OperazioniSstv) -> T,
            fine: (T) -> Unit) {
        // The checks run in order: not busy, a radio source that is open, and the command cable
        // taken. Any failure reports a status and returns before a thread starts.
        if (occupata) { scriviStato(s(R.string.sstv_occupata), true); return }
        val sorg = ospite.sorgenteAttuale()
        if (sorg == null || !sorg.aperta) {
            scriviStato(s(R.string.sstv_e_no_radio), true); return
        }
        if (!CavoComandi.prendi()) { scriviStato(s(R.string.sstv_occupata), true); return }
        // occupata is set and the buttons are disabled before the thread starts, so another tap
        // cannot begin a second job.
        occupata = true; abilita(false); avanza(iniziale, 0)
        val ops = OperazioniSstv(sorg, galleria)
        Thread {
            var esito: T? = null; var errore: String? = null
            // Errors are mapped to text: OperazioniSstv.Errore uses its own string, RadioMuta uses
            // the mute message, and any other exception uses its message or, failing that, its
            // description.
            try { esito = lavoro(ops) }
            catch (e: OperazioniSstv.Errore) { errore = s(e.testo) }
            catch (_: RadioMuta) { errore = s(R.string.sstv_e_muta) }
            catch (e: Exception) { errore = e.message ?: e.toString() }
            att.runOnUiThread {
                // The flag and the cable are released before fine runs, so fine can start a new
                // job, such as resending after the receive prompt.
                occupata = false
                CavoComandi.lascia(); abilita(true); barra.visibility = View.GONE
                ospite.dopoComandi()
                // fine runs only when there was no error; an exception thrown by fine is shown as
                // an error status instead.
                errore?.let { scriviStato(it, true) } ?: try {
                    @Suppress("UNCHECKED_CAST")
                    fine(esito as T)
                } catch (e: Exception) { scriviStato(e.message ?: e.toString(), true) }
                // Always refreshed, because the job may have saved pictures to the gallery.
                aggiornaGalleria()
            }
        }.apply { name = "sstv-radio"; isDaemon = true }.start()
    }

    /**
     * The worker reads the picture with progress updates, then tries to save it. The pair it
     * returns carries both results to the completion block.
     */
    private fun leggi() = esegui(s(R.string.sstv_lettura, 0), { ops ->
        val l = ops.leggi { p -> avanza(s(R.string.sstv_lettura, p), p) }
        l to ops.salvaLetta(l)
    }) { (l, nuova) ->
        when {
            // The picture is already in the gallery, so the existing file is shown.
            l.gia != null -> { mostraFile(l.gia); scriviStato(s(R.string.sstv_gia), false) }
            // Nothing was saved, so the picture is shown without a gallery link.
            nuova == null -> {
                /* non salvata: si mostra soltanto, se si riesce a leggerla. */
                l.file?.let { f -> Sstv.leggi(f)?.let { foto ->
                    mostra(Galleria.bitmap(foto), rigaInfo(foto), null) } }
                scriviStato(s(R.string.sstv_senza_righe), false)
            }
            else -> {
                // Otherwise the freshly read file becomes both the shown picture and the source.
                // The second value of nuova tells whether it was newly saved or already there.
                val f = l.file!!
                Sstv.leggi(f)?.let { foto ->
                    sorgenteTx = Galleria.bitmap(foto)
                    mostra(sorgenteTx, rigaInfo(foto), nuova.first)
                }
                scriviStato(s(if (nuova.second) R.string.sstv_salvata else R.string.sstv_gia), false)
            }
        }
    }

    private fun cancellaRadio() {
        // Asks first. Only FATTO is reported as a success; the other outcomes are shown as errors.
        // The progress text reuses the reading string.
        AlertDialog.Builder(ctx)
            .setMessage(R.string.sstv_conferma_cancella_radio)
            .setPositiveButton(R.string.sstv_cancella_radio) { _, _ ->
                esegui(s(R.string.sstv_lettura, 0), { ops ->
                    ops.cancella { p -> avanza(s(R.string.sstv_lettura, p), p) }
                }) { e ->
                    scriviStato(s(when (e) {
                        Sstv.EsitoCancella.FATTO -> R.string.sstv_cancellata_radio
                        Sstv.EsitoCancella.OCCUPATA -> R.string.sstv_e_occupata
                        Sstv.EsitoCancella.VECCHIO -> R.string.sstv_e_vecchio_c
                        Sstv.EsitoCancella.RIFIUTATA -> R.string.sstv_e_no_foto
                    }), e != Sstv.EsitoCancella.FATTO)
                }
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    internal fun invia(interrompi: Boolean) {
        // Re-encodes and shows the preview first; without an image, nothing is sent.
        val file = anteprima() ?: return
        fun parti() {
            esegui(s(R.string.sstv_invio, 0), { ops ->
                ops.invia(file, interrompi) { fase, p ->
                    avanza(s(if (fase == "send") R.string.sstv_invio
                    else R.string.sstv_lettura, p), p)
                }
            }) { r ->
                when (r.esito) {
                    // The radio reported it is receiving. Confirming calls invia(true), which
                    // sends with the interrupt flag and skips the send confirmation.
                    Sstv.EsitoInvio.RICEZIONE -> AlertDialog.Builder(ctx)
                        .setMessage(R.string.sstv_ricezione_domanda)
                        .setPositiveButton(R.string.sstv_interrompi_invia) { _, _ -> invia(true) }
                        .setNegativeButton(android.R.string.cancel, null).show()
                    Sstv.EsitoInvio.FATTO -> {
                        scriviStato(s(R.string.sstv_caricata), false); festa()
                    }
                    else -> scriviStato(s(when (r.esito) {
                        Sstv.EsitoInvio.OCCUPATA -> R.string.sstv_e_occupata
                        Sstv.EsitoInvio.MISURE -> R.string.sstv_e_misure
                        Sstv.EsitoInvio.CRC -> R.string.sstv_e_crc
                        else -> R.string.sstv_e_rifiutata
                    }), true)
                }
            }
        }
        // Only the interrupt path skips the confirmation dialog.
        if (interrompi) parti() else AlertDialog.Builder(ctx)
            .setTitle(R.string.sstv_invia).setMessage(R.string.sstv_conferma_invia)
            .setPositiveButton(R.string.sstv_invia) { _, _ -> parti() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Il pulsante d'invio diventa verde e pulsa dopo un invio riuscito. */
    internal fun festa() {
        // The button grows to 1.08 over 160 ms, springs back with an overshoot over 380 ms, and
        // turns orange again after 1600 ms.
        pbInvia.background = Stile.pulsante(ctx, Stile.VERDE)
        pbInvia.animate().scaleX(1.08f).scaleY(1.08f).setDuration(160L).withEndAction {
            pbInvia.animate().scaleX(1f).scaleY(1f).setDuration(380L)
                .setInterpolator(OvershootInterpolator(4f)).start()
        }.start()
        pbInvia.postDelayed({ pbInvia.background = Stile.pulsante(ctx, Stile.ARANCIO) }, 1600L)
    }

    // ---- righe e blocchi in arrivo ----

    fun controllo(riga: String) {
        // Lines that do not parse, or that belong to another module, are ignored.
        val imp = Formati.intestazione(riga) ?: return
        if (imp.modulo != "SSTV") return
        when {
            "live" in imp.parole ->
                if ("end" in imp.parole) fineDiretta()
                else diretta = DirettaSstv.apri(imp.chiavi).also {
                    // Opening a new live session replaces any current one without saving it.
                    direttaSporca = it != null; direttaDisegno = 0L
                    if (it != null) scriviStato(s(R.string.sstv_diretta_arriva), false) }
            else -> {
                // Only an end line with a crc completes a pending img block; any other line leaves
                // the block waiting.
                val crc = imp.chiavi["crc"]
                val blocchetto = bloccoImg
                if ("end" in imp.parole && crc != null && blocchetto != null) {
                    // The block is cleared before the checks, so a bad block is dropped rather
                    // than checked again on a later line.
                    bloccoImg = null
                    if (!Sstv.crcGiusto(crc, blocchetto.second)) {
                        scriviStato(s(R.string.sstv_crc_rovinata), true); return
                    }
                    // The host's current frequency is attached to the decoded picture.
                    val foto = Sstv.daBlocco(blocchetto.first, blocchetto.second,
                        ospite.frequenzaSstv())
                    if (foto == null) { scriviStato(s(R.string.sstv_formato), true); return }
                    try {
                        val (f, nuova) = galleria.salva(foto, "")
                        sorgenteTx = Galleria.bitmap(foto)
                        mostra(sorgenteTx, rigaInfo(foto), f)
                        scriviStato(s(if (nuova) R.string.sstv_salvata else R.string.sstv_gia), false)
                    } catch (e: Exception) {
                        mostra(Galleria.bitmap(foto), rigaInfo(foto), null)
                        scriviStato(e.message ?: e.toString(), true)
                    }
                    aggiornaGalleria()
                }
            }
        }
    }

    /** Blocchi binari: img per la foto intera, scan per le righe in diretta. */
    fun blocco(annuncio: String, dati: ByteArray) {
        // Blocks that do not parse, or that belong to another module, are ignored.
        val imp = Formati.intestazione(annuncio) ?: return
        if (imp.modulo != "SSTV") return
        when {
            "img" in imp.parole -> bloccoImg = imp.chiavi to dati
            "scan" in imp.parole -> {
                // Scan blocks are dropped when no live session is open or when k is not an
                // integer; a missing c becomes an empty string.
                val d = diretta ?: return
                val k = imp.chiavi["k"]?.toIntOrNull() ?: return
                d.scansione(k, imp.chiavi["c"] ?: "", dati)
                direttaSporca = true; disegnaDiretta()
            }
        }
    }

    /**
     * Only scan arrivals call this. With a draw at time 0 and scans at 200, 400 and 600 ms, only
     * the one at 600 draws. A skipped frame stays undrawn until the next scan arrives.
     */
    private fun disegnaDiretta() {
        val d = diretta ?: return
        val adesso = System.currentTimeMillis()
        if (!direttaSporca || adesso - direttaDisegno < 500L) return  // al più un ridisegno ogni 500 ms
        direttaSporca = false; direttaDisegno = adesso
        mostra(Galleria.bitmap(d.rgb(), d.w, d.h), s(R.string.sstv_diretta,
            Sstv.nomeModo(d.modo), d.w, d.h, d.righe, d.h), null)
    }

    /** Chiude la diretta e, se ha ricevuto qualcosa, la salva in galleria. */
    private fun fineDiretta() {
        // Closing clears the session first. If no periods were received, nothing is saved.
        val d = diretta ?: return
        diretta = null; direttaSporca = false
        if (d.periodi == 0) return
        val foto = d.rgb()
        val img = Galleria.bitmap(foto, d.w, d.h)
        /* larghezza e altezza davanti ai pixel per l'impronta. */
        val chiave = ByteArray(4)
        // For example, a 320 by 256 picture fills the four bytes with 320 followed by 256, two
        // bytes each.
        Sstv.put16(chiave, 0, d.w); Sstv.put16(chiave, 2, d.h)
        try {
            // The fingerprint covers the size bytes plus the pixels. The file gets the prefix
            // "LIVE_" and the live mode, and becomes both the shown picture and the source.
            val (f, _) = galleria.salva(img, Sstv.impronta(chiave + foto), d.modo, "LIVE_")
            sorgenteTx = img
            mostra(img, Galleria.didascalia(f, s(R.string.sstv_segno_inviata),
                s(R.string.sstv_segno_diretta)), f)
            scriviStato(s(R.string.sstv_diretta_salvata), false)
        } catch (e: Exception) {
            // If saving fails, the picture is still shown, without a caption or file link.
            mostra(img, "", null); scriviStato(e.message ?: e.toString(), true)
        }
        aggiornaGalleria()
    }
}
