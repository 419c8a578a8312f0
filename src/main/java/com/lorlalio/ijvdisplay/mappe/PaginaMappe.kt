/*
 * Shows a full-screen map page where the user drags a rectangle, has a server weigh it, downloads
 * the map file for it or loads one from the phone, and then saves the file or writes it into the
 * radio. The Riquadro overlay turns finger drags into a ZonaMappa through riquadroCambiato, which
 * bumps giro, clears peso and, once the finger lifts, schedules pesa 300 ms later. pesa and crea
 * call ServerMappe on daemon threads and hand results back through runOnUiThread, where comparing
 * against giro drops answers for older rectangles. accendi recomputes every button from scegli,
 * peso, trascina, occupato and file, so each state change ends with a call to it. Writing first
 * claims CavoComandi, opens the command channel and runs MappaV6.scrivi over a LinkV6 built on the
 * Sorgente, releasing the channel in finally and the cable on the UI thread.
 */
package com.lorlalio.ijvdisplay.mappe

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.lorlalio.ijvdisplay.R
import com.lorlalio.ijvdisplay.dati.LatLon
import com.lorlalio.ijvdisplay.ingresso.Sorgente
import com.lorlalio.ijvdisplay.radio.CavoComandi
import com.lorlalio.ijvdisplay.radio.FiloRadio
import com.lorlalio.ijvdisplay.radio.LinkV6
import com.lorlalio.ijvdisplay.radio.RadioMuta
import com.lorlalio.ijvdisplay.radio.ScritturaFallita
import com.lorlalio.ijvdisplay.radio.SenzaCollegamentoDati
import com.lorlalio.ijvdisplay.ui.Accesso
import com.lorlalio.ijvdisplay.ui.Credenziali
import com.lorlalio.ijvdisplay.ui.Stile

import java.util.Calendar
import java.util.Locale

import kotlin.math.abs

import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * La pagina delle mappe: la testa, la mappa e i bottoni sotto.
 *
 * Quello che vede chi la usa:
 *
 *  - sulla mappa compare un riquadro colorato, la zona della mappa da fare;
 *  - il bottone di selezione attiva il disegno: un dito traccia il riquadro;
 *  - il bottone di creazione scarica dal server il file della zona;
 *  - un altro bottone prende un file di mappa dal telefono;
 *  - il file si può salvare o scrivere nella radio.
 *
 * Il peso della zona si chiede al server solo quando il dito ha lasciato, e
 * vale solo la risposta per l'ultima zona.
 *
 * Le attese di rete e di radio passano per filoni di sfondo.
 */
class PaginaMappe(
    private val att: Activity,
    private val ospite: Ospite,
) {

    /**
     * The host activity supplies the file pickers, the current radio source and the home position;
     * salvaFileMappa is followed by the host reading daSalvare and calling salvata, and
     * dopoComandi runs only after CavoComandi has been released.
     */
    interface Ospite {
        /** Chiude la pagina delle mappe. */
        fun chiudiMappe()
        /** Chiede un file di mappa dal telefono. */
        fun chiediFileMappa()
        /** La sorgente attuale, o null. */
        fun sorgenteAttuale(): Sorgente?
        /** Chiede dove salvare il file, col nome proposto. */
        fun salvaFileMappa(nome: String)
        /** Chiamato dopo aver lasciato il cavo comandi. */
        fun dopoComandi()
        /** La posizione di casa, per centrare la mappa; null se non c'è. */
        fun casaAttuale(): LatLon?
    }

    private val ctx: Context = att
    /**
     * Used only to post and cancel pesaDopo, so a pending weight request can be withdrawn when the
     * rectangle changes again.
     */
    private val mano = Handler(Looper.getMainLooper())

    // le credenziali per il server (null se mancano) e l'aggiornamento del livello d'accesso
    private val server = ServerMappe(versione(), {
        // Credentials are read again on every call, so a password saved by chiediPassword is seen
        // by the next request; an empty email or no stored password gives null instead of a pair.
        val email = Accesso.email(ctx)
        val password = Credenziali.leggi(ctx)
        if (email.isEmpty() || password == null) null else email to password
    }, { Accesso.aggiornaLivello(ctx, it) })

    /**
     * Assigned inside costruisci, which runs while vista is initialised, so they are set before
     * any public method can be called.
     */
    private lateinit var mappa: MapView
    private lateinit var testoZona: TextView
    private lateinit var testoFile: TextView
    private lateinit var testoEsito: TextView
    private lateinit var pbSeleziona: TextView
    private lateinit var pbCrea: TextView
    private lateinit var pbScegli: TextView
    private lateinit var pbSalva: TextView
    private lateinit var pbScrivi: TextView
    /**
     * The top-level blocks of the page in top-to-bottom order, handed to Stile.cascata in mostra.
     */
    private val parti = ArrayList<View>()

    /** La pagina intera; cliccabile, così i tocchi non passano a quello che sta sotto. */
    val vista: FrameLayout = costruisci()

    private fun dp(v: Float) = Stile.dp(ctx, v)

    /**
     * Formats a string resource with arguments; it is also called from the worker threads in pesa
     * and scriviNellaRadio.
     */
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)

    /**
     * The installed versionName is handed to ServerMappe; "1.0" is used both when versionName is
     * null and when the lookup throws.
     */
    private fun versione() = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0"
    } catch (e: Exception) {
        "1.0"
    }

    // ── lo stato della zona scelta sulla mappa ─────────────────────────

    /** Il riquadro come l'ho lasciato: è questa la zona che «Crea» scarica. */
    private var zona: ZonaMappa? = null
    /** Il peso di QUESTA zona; null mentre aspetto la risposta o l'ho mossa. */
    private var peso: PesoMappa? = null
    /** Cresce a ogni zona nuova: le risposte di un giro vecchio si scartano. */
    private var giro = 0
    /** «Seleziona zona» è acceso: il dito che strascica tende un riquadro. */
    private var scegli = false
    /** Il dito sta ancora tracciando il riquadro: il peso lo chiedo solo quando lascia. */
    private var trascina = false
    /** Un'operazione è in corso (rete o radio). */
    private var occupato = false

    /** Il file pronto da scrivere: la mappa scelta o quella appena creata. */
    private var file: ByteArray? = null

    /**
     * A single Runnable instance, so removeCallbacks in riquadroCambiato can cancel it. It reads
     * zona when it fires, not when it is posted, so it always weighs the latest rectangle and does
     * nothing if there is none.
     */
    private val pesaDopo = Runnable {
        val z = zona ?: return@Runnable
        pesa(z)
    }

    /**
     * The root starts GONE until mostra, and the column stacks the header, the map, three text
     * lines, three rows of buttons and the attribution.
     */
    private fun costruisci(): FrameLayout {
        val radice = FrameLayout(ctx).apply {
            background = Stile.fondoPagina()
            isClickable = true
            visibility = View.GONE
        }

        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f), dp(10f), dp(12f), dp(8f))
        }

        val testata = Stile.testata(ctx, s(R.string.mappe_titolo),
            R.drawable.ic_radio_map, Color.rgb(0x7C, 0xB3, 0x42), true) { ospite.chiudiMappe() }
        col.addView(testata)
        col.addView(View(ctx), LinearLayout.LayoutParams(1, dp(4f)))

        // La mappa OSM: niente bottoni di zoom, solo i gesti a più dita.
        mappa = MapView(ctx).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            isTilesScaledToDpi = true
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            minZoomLevel = 3.0
            maxZoomLevel = 21.0
            setVerticalMapRepetitionEnabled(false)
            controller.setZoom(5.0)
            controller.setCenter(GeoPoint(42.0, 12.5))
            overlays.add(Riquadro())
        }
        val cornice = FrameLayout(ctx).apply {
            background = Stile.scheda(ctx, Stile.SUPERFICIE, 14f)
            setPadding(dp(2f), dp(2f), dp(2f), dp(2f))
            addView(mappa, FrameLayout.LayoutParams(-1, -1))
        }
        // Height 0 with weight 1 lets the map take all the vertical space the other rows leave.
        col.addView(cornice, LinearLayout.LayoutParams(-1, 0, 1f))

        val blocchi = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4f), dp(8f), dp(4f), dp(4f))
        }
        testoZona = TextView(ctx).apply {
            setTextColor(Stile.TESTO); setTextSize(13f)
            setTypeface(Typeface.DEFAULT_BOLD)
        }
        testoFile = TextView(ctx).apply {
            setTextColor(Stile.TESTO_2); setTextSize(12f)
        }
        testoEsito = TextView(ctx).apply {
            setTextColor(Stile.ARANCIO); setTextSize(13f)
            setTypeface(Typeface.DEFAULT_BOLD)
        }
        blocchi.addView(testoZona); blocchi.addView(testoFile); blocchi.addView(testoEsito)
        col.addView(blocchi)

        // cinque bottoni in tre file
        val riga1 = fila(
            bottone(R.string.mappe_seleziona, Stile.SUPERFICIE_2, 13f).also { pbSeleziona = it },
            bottone(R.string.mappe_crea, Stile.SUPERFICIE_2, 13f).also { pbCrea = it },
        )
        val riga2 = fila(
            bottone(R.string.mappe_scegli, Stile.SUPERFICIE_2, 13f).also { pbScegli = it },
            bottone(R.string.mappe_salva, Stile.SUPERFICIE_2, 13f).also { pbSalva = it },
        )
        val riga3 = fila(
            bottone(R.string.mappe_scrivi, Stile.ARANCIO, 14f)
                .also { it.setTypeface(Typeface.DEFAULT_BOLD) }.also { pbScrivi = it },
        )
        col.addView(riga1); col.addView(riga2); col.addView(riga3)

        val nota = TextView(ctx).apply {
            setText(R.string.mappe_attribuzione)
            setTextSize(10f)
            setTextColor(Stile.TESTO_3)
            gravity = Gravity.CENTER
            setPadding(0, dp(4f), 0, 0)
        }
        col.addView(nota)

        // The order here is the order in which Stile.cascata handles the blocks.
        parti.addAll(listOf(testata, cornice, blocchi, riga1, riga2, riga3, nota))

        pbSeleziona.setOnClickListener { iniziaScelta() }
        pbCrea.setOnClickListener { crea() }
        pbScegli.setOnClickListener { ospite.chiediFileMappa() }
        pbSalva.setOnClickListener { salva() }
        pbScrivi.setOnClickListener { chiediScrittura() }

        radice.addView(col, FrameLayout.LayoutParams(-1, -1))
        // Starting state: no zone, no file, and buttons set from the default flags.
        mostraZona(s(R.string.mappe_nessuna_zona), true)
        mostraFile(null, "")
        accendi()
        return radice
    }

    private fun bottone(id: Int, colore: Int, misura: Float): TextView =
        Stile.bottone(ctx, s(id), colore, misura)

    private fun fila(vararg b: View): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            for (v in b) {
                // Width 0 with weight 1 splits each row evenly, so the single button in riga3
                // fills its row.
                addView(v, LinearLayout.LayoutParams(0, dp(42f), 1f).apply {
                    setMargins(dp(3f), dp(3f), dp(3f), dp(3f))
                })
            }
        }

    /** I bottoni si accendono e si spengono secondo lo stato. */
    private fun accendi() {
        pbSeleziona.background = Stile.scheda(ctx,
            if (scegli) Stile.TEAL else Stile.SUPERFICIE_2, 12f)
        val p = peso
        // Crea needs the weight of the current rectangle, not empty, not flagged troppo, at most
        // 262144 bytes (256 × 1024, the 256 shown in the messages), and no drag in progress. For
        // example, peso.byte = 300000 keeps it disabled, while 200000 enables it.
        val crea = !occupato && p != null && !p.troppo && !p.vuota &&
            p.byte <= MappaV6.MAX_BYTE && !trascina
        pbCrea.isEnabled = crea
        pbCrea.background = Stile.scheda(ctx, if (crea) Stile.TEAL else Stile.SUPERFICIE_2, 12f)
        pbCrea.alpha = if (crea) 1f else 0.5f
        for (b in listOf(pbSalva, pbScrivi)) {
            b.isEnabled = file != null && !occupato
            b.alpha = if (b.isEnabled) 1f else 0.5f
        }
        pbScegli.isEnabled = !occupato
        pbScegli.alpha = if (occupato) 0.5f else 1f
    }

    /**
     * The map is recentred on home at zoom 11 only while there is no zone, so reopening the page
     * keeps the user's rectangle in view.
     */
    fun mostra() {
        vista.visibility = View.VISIBLE
        vista.bringToFront()
        // finché non c'è una zona, la mappa parte da casa
        if (zona == null) ospite.casaAttuale()?.let {
            mappa.controller.setZoom(11.0)
            mappa.controller.setCenter(GeoPoint(it.lat, it.lon))
        }
        Stile.cascata(parti, 40)
    }

    val aperta get() = vista.visibility == View.VISIBLE

    /**
     * Turns selection mode off so a reopened page starts with the map panning normally; zone,
     * weight and file are kept.
     */
    fun nascondi() {
        vista.visibility = View.GONE
        scegli = false
        accendi()
    }

    /**
     * The host must forward its lifecycle here so the MapView can pause and resume.
     */
    fun pausa() = mappa.onPause()
    fun riprendi() = mappa.onResume()

    // ── la zona ─────────────────────────────────────────────────────────

    private fun iniziaScelta() {
        scegli = !scegli
        if (scegli) mostraZona(s(R.string.mappe_trascina), true)
        accendi()
    }

    private fun mostraZona(testo: String, va: Boolean) {
        testoZona.text = testo
        testoZona.setTextColor(if (va) Stile.TESTO else Stile.ROSSO)
    }

    /**
     * Uses the device locale, so the decimal separator follows the device, unlike the file name in
     * salva, which uses Locale.US.
     */
    private fun numero(v: Double, cifre: Int = 1) = String.format(Locale.getDefault(), "%.${cifre}f", v)

    private fun dimensioni(z: ZonaMappa) =
        s(R.string.mappe_zona, numero(z.larghezzaKm), numero(z.altezzaKm))

    /** Le misure della zona e sotto il giudizio, senza bisogno di leggere i numeri. */
    private fun controlla(z: ZonaMappa): Pair<String, Boolean> = when {
        z.kmq < 1.0 ->
            s(R.string.mappe_piccola) to false
        z.larghezzaKm > MappaV6.LATO_MAX_KM || z.altezzaKm > MappaV6.LATO_MAX_KM ->
            "${dimensioni(z)} ${s(R.string.mappe_larga, MappaV6.LATO_MAX_KM.toInt())}" to false
        else ->
            "${dimensioni(z)} ${s(R.string.mappe_controllo)}" to true
    }

    /** Il dito si muove sulla mappa: ho tracciato o spostato la zona. */
    private fun riquadroCambiato(a: GeoPoint, b: GeoPoint, finito: Boolean) {
        // Sorting the corners with min and max makes the result the same whichever corner the drag
        // started from.
        val nuovo = ZonaMappa(
            Math.min(a.latitude, b.latitude), Math.min(a.longitude, b.longitude),
            Math.max(a.latitude, b.latitude), Math.max(a.longitude, b.longitude),
        )
        zona = nuovo
        // Any change clears the old weight and bumps giro, so an answer still in flight for an
        // earlier rectangle is discarded when it arrives.
        peso = null
        giro++
        trascina = !finito
        // Cancelling the pending request means rapid changes produce one request, 300 ms after the
        // last lift.
        mano.removeCallbacks(pesaDopo)
        // Finishing a drag turns selection off, so the next drag pans the map again.
        if (finito) scegli = false

        val (testo, va) = controlla(nuovo)
        mostraZona(testo, va)
        // il peso lo chiedo solo quando la mano ha lasciato e solo se la forma regge
        if (va && finito) mano.postDelayed(pesaDopo, 300)
        accendi()
        mappa.invalidate()
    }

    /** Vado a sapere quanto pesa la zona; vale solo la risposta dell'ultimo giro. */
    private fun pesa(z: ZonaMappa) {
        // mioGiro keeps the giro this request belongs to; every UI-thread block below compares it
        // with the current giro before touching state.
        val mioGiro = giro
        Thread({
            // The message is built on the worker thread, while peso is applied in its own
            // UI-thread block so Crea and the overlay colour update even before the text does.
            val (testo, va) = try {
                val p = server.peso(z)
                att.runOnUiThread {
                    if (mioGiro == giro) {
                        peso = p
                        accendi()
                        mappa.invalidate()
                    }
                }
                when {
                    p.vuota -> "${dimensioni(z)} ${s(R.string.mappe_vuota)}" to false
                    p.troppo || p.byte > MappaV6.MAX_BYTE ->
                        "${dimensioni(z)} ${s(R.string.mappe_troppo, 256)}" to false
                    else -> "${dimensioni(z)} ${s(R.string.mappe_peso,
                        (p.byte + 1023) / 1024, 256)}" to true
                }
            } catch (chiedere: ServerMappe.PasswordDaChiedere) {
                // The dialog appears only if this rectangle is still current, and its retry calls
                // pesa again for the same zone, which then takes the giro of that moment.
                att.runOnUiThread {
                    if (mioGiro == giro) chiediPassword(chiedere.sbagliata) { pesa(z) }
                }
                // While the password is being asked for, only the dimensions are shown, marked as
                // acceptable.
                dimensioni(z) to true
            } catch (e: ServerMappe.Errore) {
                // e.testo is a string resource id, resolved here.
                s(e.testo) to false
            }
            att.runOnUiThread {
                if (mioGiro == giro) mostraZona(testo, va)
            }
        }, "peso-mappa").apply { isDaemon = true }.start()
    }

    /** Chiede la password del server; se ne arriva una, la salva e ripete «poi». */
    private fun chiediPassword(sbagliata: Boolean, poi: () -> Unit) {
        val campo = EditText(ctx).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            hint = s(R.string.acc_password); setSingleLine(true)
        }
        val cornice = FrameLayout(ctx).apply {
            setPadding(dp(20f), dp(4f), dp(20f), 0)
            addView(campo)
        }
        val testo = buildString {
            if (sbagliata) append(s(R.string.mappe_password_sbagliata)).append("\n\n")
            append(s(R.string.mappe_password_testo, Accesso.email(ctx)))
        }
        AlertDialog.Builder(att)
            .setTitle(R.string.mappe_password_titolo)
            .setMessage(testo)
            .setView(cornice)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val p = campo.text.toString()
                if (p.isNotEmpty()) {
                    Credenziali.salva(ctx, p)
                    server.azzera()
                    poi()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ── dimostrazione ───────────────────────────────────────────────────

    /** Mostra una zona già pesata e, se c'è, il suo file, senza passare dal server. */
    fun demo(z: ZonaMappa, kb: Int, dati: ByteArray?, esito: String?) {
        zona = z
        peso = PesoMappa(kb * 1024, false, false)
        // Bumping giro discards any weight answer still pending for an earlier rectangle.
        giro++
        scegli = false
        mostraZona("${dimensioni(z)} ${s(R.string.mappe_peso, kb, 256)}", true)
        if (dati != null) mostraFile(dati, s(R.string.mappe_zona_scelta), z)
        testoEsito.text = esito ?: ""
        // Deferred with post instead of run at once. The BoundingBox takes north, east, south,
        // west and is enlarged by 1.6 to leave a margin around the zone.
        mappa.post {
            mappa.zoomToBoundingBox(
                BoundingBox(z.nord, z.est, z.sud, z.ovest).increaseByScale(1.6f), false)
        }
        accendi()
        mappa.invalidate()
    }

    fun demoPassword() {
        chiediPassword(false) {}
    }

    // ── la mappa dal server ─────────────────────────────────────────────

    private fun crea() {
        val z = zona ?: return
        if (occupato) return
        occupato = true
        testoEsito.text = s(R.string.mappe_creo)
        accendi()
        Thread({
            val dati = try {
                server.scarica(z)
            } catch (chiedere: ServerMappe.PasswordDaChiedere) {
                att.runOnUiThread {
                    // occupato is cleared before the dialog so the retry crea passes the guard.
                    occupato = false
                    testoEsito.text = ""
                    accendi()
                    chiediPassword(chiedere.sbagliata) { crea() }
                }
                return@Thread
            } catch (e: ServerMappe.Errore) {
                att.runOnUiThread {
                    occupato = false
                    testoEsito.text = s(e.testo)
                    accendi()
                }
                return@Thread
            }
            // mostraFile ends with accendi, which re-enables the buttons now that occupato is
            // false.
            att.runOnUiThread {
                occupato = false
                testoEsito.text = ""
                mostraFile(dati, s(R.string.mappe_zona_scelta), z)
            }
        }, "crea-mappa").apply { isDaemon = true }.start()
    }

    // ── la mappa del telefono ───────────────────────────────────────────

    /** Arriva il file scelto dal telefono. */
    fun fileScelto(nome: String, dati: ByteArray?) {
        testoEsito.text = ""
        mostraFile(dati, nome)
    }

    /**
     * file is replaced on every call: unreadable or null data also drops the previous file,
     * disabling Salva and Scrivi. For a fresh download, z overrides the width and height; the
     * south-west corner always comes from the file. The size is shown in KB, for example 153600
     * bytes as 150.0.
     */
    private fun mostraFile(dati: ByteArray?, nome: String, z: ZonaMappa? = null) {
        val info = dati?.let { MappaV6.leggi(it) }
        // il file si tiene solo se è una mappa leggibile
        if (info != null) file = dati else file = null
        // le misure della zona appena creata valgono più di quelle lette dal file
        testoFile.text = when {
            dati == null -> s(R.string.mappe_nessun_file)
            info == null -> s(R.string.mappe_non_mappa, nome)
            else -> s(R.string.mappe_file, nome,
                numero(z?.larghezzaKm ?: info.larghezzaKm),
                numero(z?.altezzaKm ?: info.altezzaKm),
                numero(info.sud, 3), numero(info.ovest, 3),
                numero((dati.size).toDouble() / 1024.0))
        }
        accendi()
    }

    /**
     * The name follows Mappa_YYYYMMDD_HHMMSS.bin in local time. Locale.US keeps the digits ASCII,
     * and the month gets +1 because Calendar counts months from 0.
     */
    private fun salva() {
        val f = file ?: return
        // tengo il file finché il «salva come» non torna
        daSalvare = f
        val c = Calendar.getInstance()
        val nome = String.format(Locale.US, "Mappa_%04d%02d%02d_%02d%02d%02d.bin",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
        ospite.salvaFileMappa(nome)
    }

    /** Il file che aspetta il «salva come».  Resta finché quel dialogo non torna. */
    var daSalvare: ByteArray? = null
        private set

    /**
     * Called by the host after the save attempt; it clears the pending bytes and reports the
     * result.
     */
    fun salvata(riuscita: Boolean) {
        daSalvare = null
        testoEsito.text = s(if (riuscita) R.string.mappe_salvata else R.string.salva_errore)
    }

    // ── scrittura nella radio ───────────────────────────────────────────

    private fun chiediScrittura() {
        val f = file ?: return
        val src = ospite.sorgenteAttuale()
        if (src == null || !src.aperta) {
            testoEsito.text = s(R.string.sstv_e_no_radio)
            return
        }
        AlertDialog.Builder(att)
            .setTitle(R.string.mappe_scrivi)
            .setMessage(R.string.mappe_conferma)
            .setPositiveButton(android.R.string.ok) { _, _ -> scrivi(src, f) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * If CavoComandi.prendi fails, the page reports busy without setting occupato.
     */
    private fun scrivi(src: Sorgente, f: ByteArray) {
        if (occupato) return
        if (!CavoComandi.prendi()) {
            testoEsito.text = s(R.string.sstv_occupata)
            return
        }
        occupato = true
        accendi()
        testoEsito.text = s(R.string.mappe_scrivo, 0)
        Thread({
            val esito = try {
                scriviNellaRadio(src, f)
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
            att.runOnUiThread {
                // The cable is released before dopoComandi, so the host sees it free.
                CavoComandi.lascia()
                occupato = false
                accendi()
                testoEsito.text = esito
                ospite.dopoComandi()
            }
        }, "scrivi-mappa").apply { isDaemon = true }.start()
    }

    /** Gira col cavo comandi: scrive la mappa nella radio e torna l'esito in parole. */
    private fun scriviNellaRadio(src: Sorgente, f: ByteArray): String {
        // Runs on the worker thread; failing to open the command channel returns early, and the
        // finally below does not cover that return.
        if (!src.apriComandi()) return s(R.string.sstv_e_no_radio)
        // Adapts the Sorgente to FiloRadio. A refused write becomes RadioMuta, which the catch
        // below turns into pos_e_vfo.
        val cavo = object : FiloRadio {
            override fun scrivi(dati: ByteArray) {
                if (!src.scrivi(dati)) throw RadioMuta(LinkV6.MSG_MUTA)
            }
            override fun leggi(attesaMs: Int): ByteArray = src.leggiComandi(attesaMs)
        }
        val link = LinkV6(cavo)
        // The last percent shown. Starting at -1 makes the first progress value always show; for
        // example, 0, 0, 1 posts two updates.
        var ultimoPercento = -1
        return try {
            // info is tried twice before giving up with pos_e_vfo.
            val i = link.info() ?: link.info() ?: return s(R.string.pos_e_vfo)
            if (!i.collegamentoDati) return s(R.string.fax_e_no_dati)
            val scrittura = MappaV6.scrivi(link, f) { frazione -> val percento = (frazione * 100).toInt()
                // il testo si aggiorna solo quando l'avanzamento cambia
                if (percento != ultimoPercento) {
                    ultimoPercento = percento
                    att.runOnUiThread {
                        testoEsito.text = s(R.string.mappe_scrivo, percento)
                    }
                }
            }
            // Every EsitoMappa value maps to a message. PIU_PICCOLA reports primaByte in KB.
            when (scrittura.esito) {
                EsitoMappa.SENZA_MODULO -> s(R.string.mappe_no_modulo)
                EsitoMappa.SCRITTA -> s(R.string.mappe_scritta)
                EsitoMappa.NON_ANCORA -> s(R.string.mappe_non_ancora)
                EsitoMappa.SENZA_POSTO ->
                    s(if (scrittura.tolta) R.string.mappe_no_posto_tolta else R.string.mappe_no_posto)
                EsitoMappa.PIU_PICCOLA ->
                    s(R.string.mappe_piu_piccola, numero(scrittura.primaByte / 1024.0))
            }
        } catch (e: SenzaCollegamentoDati) {
            s(R.string.fax_e_no_dati)
        } catch (e: RadioMuta) {
            s(R.string.pos_e_vfo)
        } catch (e: ScritturaFallita) {
            s(R.string.mappe_e_scrittura)
        } catch (e: VerificaFallita) {
            s(R.string.mappe_e_verifica)
        } finally {
            // Errors while closing the data link are swallowed so chiudiComandi always runs,
            // including after the early returns above.
            try { link.chiudiDati() } catch (e: Exception) {}
            src.chiudiComandi()
        }
    }

    // ── il riquadro disegnato sulla mappa ──────────────────────────────

    private inner class Riquadro : Overlay() {
        private val bordo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = dp(2f).toFloat()
        }
        private val pieno = Paint().apply { style = Paint.Style.FILL }
        /**
         * Reused on every draw instead of allocated each frame.
         */
        private val p1 = Point(); private val p2 = Point()
        private var inizio: GeoPoint? = null
        private var giu = Point()

        /**
         * Only the non-shadow pass draws. The colour is chosen by the same rules as controlla and
         * accendi, and the fill uses the same colour at alpha 38 of 255.
         */
        override fun draw(c: Canvas, mv: MapView, shadow: Boolean) {
            if (shadow) return
            val z = zona ?: return
            val (_, bene) = controlla(z)
            // rosso se non va, giallo in attesa del peso, verde se va
            val p = peso
            val colore = when {
                !bene -> Color.rgb(0xC6, 0x28, 0x28)
                p == null -> Color.rgb(0xF9, 0xA8, 0x25) // in attesa
                p.troppo || p.vuota || p.byte > MappaV6.MAX_BYTE -> Color.rgb(0xC6, 0x28, 0x28)
                else -> Color.rgb(0x2E, 0x7D, 0x32)
            }
            mv.projection.toPixels(GeoPoint(z.nord, z.ovest), p1)
            mv.projection.toPixels(GeoPoint(z.sud, z.est), p2)
            pieno.color = Color.argb(38, Color.red(colore), Color.green(colore), Color.blue(colore))
            bordo.color = colore
            // min and max rebuild the rectangle from the two projected corners whatever their
            // screen order.
            val l = minOf(p1.x, p2.x).toFloat(); val t = minOf(p1.y, p2.y).toFloat()
            val r = maxOf(p1.x, p2.x).toFloat(); val b = maxOf(p1.y, p2.y).toFloat()
            c.drawRect(l, t, r, b, pieno)
            c.drawRect(l, t, r, b, bordo)
        }

        /**
         * Returning true while selecting consumes the event, so the map does not pan. A move
         * counts only once its Manhattan distance from the down point exceeds 6 dp; smaller moves
         * are ignored.
         */
        override fun onTouchEvent(e: MotionEvent, mv: MapView): Boolean {
            // fuori dalla scelta i tocchi restano alla mappa
            if (!scegli) return false
            val sotto = mv.projection.fromPixels(e.x.toInt(), e.y.toInt()) as GeoPoint
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    inizio = sotto; giu = Point(e.x.toInt(), e.y.toInt())
                }
                MotionEvent.ACTION_MOVE -> {
                    val a = inizio ?: return true
                    if (abs(e.x - giu.x) + abs(e.y - giu.y) > dp(6f)) {
                        riquadroCambiato(a, sotto, false)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val a = inizio ?: return true
                    // A lift finishes the zone only if this gesture actually dragged, since
                    // trascina was set by a move. A plain tap leaves selection mode on.
                    if (zona != null && trascina) riquadroCambiato(a, sotto, true)
                    inizio = null
                }
                // A cancelled gesture forgets its starting point; a drag already under way ends on
                // the rectangle last drawn.
                MotionEvent.ACTION_CANCEL -> {
                    val z = zona
                    if (inizio != null && z != null && trascina) riquadroCambiato(GeoPoint(z.sud, z.ovest), GeoPoint(z.nord, z.est), true)
                    inizio = null
                }
            }
            return true
        }
    }
}
