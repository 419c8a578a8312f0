package com.lorlalio.ijvdisplay.radar

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.lorlalio.ijvdisplay.R
import com.lorlalio.ijvdisplay.dati.Geo
import com.lorlalio.ijvdisplay.dati.LatLon
import com.lorlalio.ijvdisplay.dati.Posizione
import com.lorlalio.ijvdisplay.ui.Stile

import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

import kotlin.math.max
import kotlin.math.min

/**
 * La scheda Radar: in alto la testata (posizione, GPS, selezionato), al centro la
 * mappa con gli anelli di distanza attorno al centro e le stazioni ricevute, sotto
 * i comandi e l'elenco delle stazioni.
 *
 * Quello che si disegna:
 *   - la croce = il centro (GPS, configurazione o telefono);
 *   - gli anelli = metà e tutto il raggio che contiene le stazioni;
 *   - l'icona di ogni stazione col suo simbolo;
 *   - la linea arancio = il collegamento con la stazione scelta;
 *   - gli * = le stazioni del gruppo;
 *   - la linea azzurra = la traccia.
 */
class VistaRadar(private val att: Activity,
                 private val icona: (tabella: String, simbolo: String, px: Int) -> BitmapDrawable?,
                 private val telefono: () -> LatLon?) {

    val radar = Radar()

    private val ctx: Context = att
    private var elencoSporco = false
    private var ultimoElenco = 0L
    private fun dp(d: Float): Int = Stile.dp(ctx, d)

    // Inquadratura automatica: si spegne appena si trascina la mappa.
    private var auto = true
    private var soloGruppo = false
    private fun s(id: Int, vararg a: Any): String = ctx.getString(id, *a)

    private val testata = TextView(ctx).apply {
        setTextColor(Stile.TESTO); textSize = 13f
        typeface = Typeface.MONOSPACE
    }

    private val mappa = MapView(ctx).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setTilesScaledToDpi(true)
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER) // niente bottoni di zoom
        setMinZoomLevel(2.0); setMaxZoomLevel(21.0)
        setVerticalMapRepetitionEnabled(false)
        controller.setZoom(5.0)
        controller.setCenter(GeoPoint(42.0, 12.5))  // apertura sull'Italia
        overlays.add(Disegno())
    }

    private val lista = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    private val pbAuto = Stile.bottone(ctx, s(R.string.radar_auto), Stile.SUPERFICIE_2, 13f)
    private val pbGruppo = Stile.bottone(ctx, s(R.string.radar_gruppo), Stile.SUPERFICIE_2, 13f)
    private val pbPulisci = Stile.bottone(ctx, s(R.string.radar_pulisci), Stile.SUPERFICIE_2, 13f)

    /** La vista della scheda. */
    val vista: LinearLayout = costruisci()

    private fun costruisci(): LinearLayout {
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Stile.FONDO)
        }
        testata.setPadding(dp(10f), dp(4f), dp(10f), dp(4f))
        root.addView(testata, LinearLayout.LayoutParams(-1, -2))

        // La mappa, con l'attribuzione OSM in basso a destra.
        val wrap = FrameLayout(ctx)
        wrap.addView(mappa, FrameLayout.LayoutParams(-1, -1))
        val attribuzione = TextView(ctx).apply {
            // OpenStreetMap tiles require this attribution to stay visible on the map.
            text = "© OpenStreetMap contributors"
            textSize = 9f
            setTextColor(Color.rgb(51, 51, 51))
            setBackgroundColor(Color.argb(176, 255, 255, 255))
            setPadding(6, 1, 6, 1)
        }
        wrap.addView(attribuzione, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END))
        // The map takes 58% of the remaining height and the list takes 42%.
        root.addView(wrap, LinearLayout.LayoutParams(-1, 0, 58f))

        // I comandi, sotto la mappa.
        val riga = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(6f), dp(4f), dp(6f), dp(2f))
        }
        for (b in listOf(pbAuto, pbGruppo, pbPulisci)) {
            riga.addView(b, LinearLayout.LayoutParams(0, dp(36f), 1f).apply {
                setMargins(dp(3f), 0, dp(3f), 0)
            })
        }
        root.addView(riga, LinearLayout.LayoutParams(-1, -2))

        val scorrimento = ScrollView(ctx).apply { addView(lista) }
        root.addView(scorrimento, LinearLayout.LayoutParams(-1, 0, 42f))

        // Auto framing is switched back on and applied straight away, without waiting for new
        // data.
        pbAuto.setOnClickListener { auto = true; accendi(); inquadra(); mappa.invalidate() }
        pbGruppo.setOnClickListener {
            // The ring radius and the framing depend on the filtered list, so switching the filter
            // rebuilds the list and reframes.
            soloGruppo = !soloGruppo; accendi(); disegnaElenco(); inquadra(); mappa.invalidate()
        }
        pbPulisci.setOnClickListener {
            radar.pulisci()
            disegnaElenco(); mappa.invalidate()
        }
        accendi()
        aggiornaTestata(); disegnaElenco()
        return root
    }

    private fun accendi() {
        pbAuto.background = Stile.scheda(ctx, if (auto) Stile.TEAL else Stile.SUPERFICIE_2, 12f)
        pbGruppo.background = Stile.scheda(ctx, if (soloGruppo) Stile.TEAL else Stile.SUPERFICIE_2, 12f)
    }

    /** Una riga di controllo: se tocca selezione o gruppo si rifà anche l'elenco. */
    fun controllo(riga: String) {
        if (radar.controllo(riga, System.currentTimeMillis())) {
            // The list is rebuilt only when the line changes the selection or the group; other
            // control changes refresh only the header and the map.
            cambiato(riga.contains(" sel=") || riga.contains(" grp="))
        }
    }

    /** Una trama ricevuta: se il radar cambia, si aggiorna la vista. */
    fun trama(riga: String) {
        if (radar.trama(riga, System.currentTimeMillis())) cambiato(true)
    }

    // cambiato() non ridisegna se la scheda non è visibile: si ridisegna tutto all'apertura.
    fun allApertura() { aggiornaTestata(); disegnaElenco(); inquadra(); mappa.invalidate() }

    /** Il battito: testata ed elenco, perché le età cambiano. */
    fun tick() { aggiornaTestata(); disegnaElenco() }

    private fun cambiato(elenco: Boolean) {
        // Scheda nascosta: si segna solo che l'elenco va rifatto.
        if (!vista.isShown) { elencoSporco = elencoSporco || elenco; return }
        aggiornaTestata()
        if (elenco) {
            elencoSporco = true
            // L'elenco si ridisegna al massimo una volta al secondo; il resto col tick.
            if (System.currentTimeMillis() - ultimoElenco > ELENCO_MS) disegnaElenco()
        }
        inquadra(); mappa.invalidate()
    }

    private fun aggiornaTestata() {
        val l = mutableListOf<String>()
        val cm = radar.centro(telefono())
        val n = when (cm?.second) {
            FontePos.GPS -> s(R.string.radar_pos_gps)
            FontePos.CFG -> s(R.string.radar_pos_cfg)
            FontePos.TELEFONO -> s(R.string.radar_pos_telefono)
            else -> s(R.string.radar_pos_nessuna)
        }
        l += if (cm != null) "$n  ${Posizione.locatore(cm.first)}" else n
        radar.gps?.let { g ->
            // Lo stato del GPS: fix, satelliti, quota, velocità, rotta e ora;
            // se l'ultimo punto è vecchio di oltre 15 s se ne mostra l'età.
            val b = mutableListOf<String>()
            if (g.fix.isNotEmpty()) b.add(g.fix)
            g.sat?.let { b.add("$it sat") }
            g.altM?.let { b.add("${it} m") }
            g.kmh?.let { b.add("$it km/h") }
            g.rotta?.let { b.add("${it}°") }
            if (g.utc.isNotEmpty()) b.add("${g.utc} UTC")
            // A last GPS point older than 15 s is shown with its age next to it.
            val fermo = System.currentTimeMillis() - g.oraMs > 15_000
            l.add("GPS  " + b.joinToString("  ") +
                (if (fermo) "  (${Radar.eta(System.currentTimeMillis() - g.oraMs)})" else ""))
        }
        val sel = radar.scelta()
        // The SEL line appears whenever a name is selected; distance and bearing are added only
        // when that station and a centre are both known.
        if (radar.sel.isNotEmpty()) {
            var rit = ""
            if (sel != null && cm != null) {
                val dir = Radar.rotta(cm.first, sel.pos)
                rit = "  ${Radar.distanza(Geo.haversineM(cm.first, sel.pos))}  " +
                        "${Radar.cardinale(dir)} ${dir.toInt()}°"
            }
            l.add("SEL  " + radar.sel + rit)
        }
        testata.text = l.joinToString("\n")
    }

    private fun disegnaElenco() {
        elencoSporco = false
        // This timestamp is what cambiato compares against ELENCO_MS.
        ultimoElenco = System.currentTimeMillis()
        lista.removeAllViews()
        val el = radar.elenco(soloGruppo)
        if (el.isEmpty()) {
            lista.addView(TextView(ctx).apply {
                text = s(if (soloGruppo) R.string.radar_gruppo_vuoto else R.string.radar_attesa)
                setTextColor(Stile.TESTO_3); textSize = 14f
                setPadding(dp(12f), dp(10f), dp(12f), 0)
            })
            return
        }
        val centro = radar.centro(telefono())?.first
        val ora = System.currentTimeMillis()
        val lato = dp(30f)
        for (o in el) {
            val riga = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8f), dp(5f), dp(8f), dp(5f))
                isClickable = true
                // An empty selection never highlights a row, even when Radar.base of a name would
                // equal Radar.base of the empty string.
                if (Radar.base(o.nome) == Radar.base(radar.sel) && radar.sel.isNotEmpty())
                    setBackgroundColor(Color.argb(64, 242, 140, 40))   // il selezionato, in arancio
            }
            // Tapping a row turns off auto framing first, so the next update does not pan away
            // from the chosen station.
            riga.setOnClickListener { auto = false; accendi(); mappa.controller.animateTo(GeoPoint(o.pos.lat, o.pos.lon)) }
            // L'icona del simbolo.
            riga.addView(ImageView(ctx).apply {
                icona(o.symTab, o.symCode, lato)?.let { setImageDrawable(it) }
            }, LinearLayout.LayoutParams(lato, lato).apply { rightMargin = dp(8f) })
            riga.addView(TextView(ctx).apply {
                text = (if (radar.nelGruppo(o.nome)) "*" else " ") + o.nome
                setTextColor(Color.WHITE); textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Without a centre, distance and direction are left out and only the age is shown.
            val info = centro?.let {
                "${Radar.distanza(Geo.haversineM(it, o.pos))}  ${Radar.cardinale(Radar.rotta(it, o.pos))}"
            } ?: ""
            riga.addView(TextView(ctx).apply {
                text = "$info  ${Radar.eta(ora - o.ultimaMs)}"
                setTextColor(Stile.TESTO_2); textSize = 13f
                typeface = Typeface.MONOSPACE
            })
            lista.addView(riga)
            lista.addView(View(ctx).apply { setBackgroundColor(Stile.BORDO) },
                ViewGroup.LayoutParams(-1, 1))
        }
    }

    // ── La mappa da vedere ──

    /** Raggio in metri degli anelli: la stazione più lontana dal centro, passata a Radar.scala. */
    private fun raggio(centro: LatLon): Double =
        (radar.elenco(soloGruppo).maxOfOrNull { Geo.haversineM(centro, it.pos) } ?: 0.0)
            .let { Radar.scala(maxOf(it, 1.0)) }

    /**
     * Con l'inquadratura automatica accesa, porta nella mappa il centro e tutte le
     * stazioni dell'elenco: un riquadro di ±raggio attorno al centro, limitato a ±85°
     * di latitudine.
     */
    private fun inquadra() {
        if (!auto) return
        val cm = radar.centro(telefono()) ?: return
        val centro = cm.first
        // For example, a 10 km radius becomes a 10.8 km half-side.
        val raggioM = raggio(centro) * 1.08    // +8%: margine, le stazioni non restano attaccate al bordo
        // Gli scarti in gradi si misurano spostandosi del raggio verso nord e verso est.
        val deltaLat = Geo.destinazione(centro, 0.0, raggioM / 1000.0).lat - centro.lat     // gradi di latitudine
        // The east offset is measured at the centre's latitude, so the longitude span widens as
        // the centre moves away from the equator.
        val deltaLon = Geo.destinazione(centro, 90.0, raggioM / 1000.0).lon - centro.lon     // gradi di longitudine
        // Only latitude is clamped to ±85°, which keeps the box inside the range the map can show.
        val box = BoundingBox(
            min(centro.lat + deltaLat, 85.0),  // north
            centro.lon + deltaLon,        // east
            max(centro.lat - deltaLat, -85.0), // south
            centro.lon - deltaLon          // west
        )
        // Mappa non ancora misurata: si inquadra dopo il layout.
        if (mappa.width == 0 || mappa.height == 0) {
            // The box is computed now but applied after layout, and only if auto framing is still
            // on by then, so a drag made in the meantime is not overridden.
            mappa.post { if (auto) mappa.zoomToBoundingBox(box, false) }
        } else mappa.zoomToBoundingBox(box, false)  // false: niente animazione
    }

    /** Il disegno sopra la mappa: traccia, anelli, selezionato, stazioni e croce del centro. */
    private inner class Disegno : Overlay() {
        // Un trascinamento oltre 12 dp o un pinch spegne l'inquadratura automatica.
        override fun onTouchEvent(e: MotionEvent, mv: MapView): Boolean {
            // The press point is kept so that each later MOVE measures its distance from where the
            // finger went down.
            if (e.actionMasked == MotionEvent.ACTION_DOWN) { giuX = e.x; giuY = e.y }
            // Because && binds tighter than ||, this reads as (move beyond 12 dp) or (more than
            // one pointer), so any event with two fingers counts as a pinch whatever its action.
            val muovi = e.actionMasked == MotionEvent.ACTION_MOVE &&
                    Math.hypot((e.x - giuX).toDouble(), (e.y - giuY).toDouble()) > dp(12f) || e.pointerCount > 1
            if (muovi && auto) { auto = false; accendi() }
            // Returning false leaves the event to the MapView, so dragging and pinching keep
            // working while this overlay only watches.
            return false  // false: il pinch e il drag li fa la MapView
        }

        private var giuX = 0f; private var giuY = 0f

        private val cerchio = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = dp(2f).toFloat(); color = Color.argb(208, 20, 112, 102)
        }
        private val scritta = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dp(12f).toFloat(); color = Color.rgb(16, 80, 72); typeface = Typeface.DEFAULT_BOLD
        }
        private val alone = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dp(12f).toFloat(); color = Color.WHITE; style = Paint.Style.STROKE
            strokeWidth = dp(3f).toFloat(); typeface = Typeface.DEFAULT_BOLD
        }
        private val croce = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = dp(3f).toFloat(); color = Stile.ROSSO }
        private val retta = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = dp(2f).toFloat(); color = Stile.ARANCIO }
        private val pieno = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(144, 242, 140, 40) }
        private val traccia = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = dp(3f).toFloat(); color = Color.argb(192, 43, 108, 240)
        }
        /**
         * These points are reused on every draw instead of being allocated per station.
         */
        private val p1 = Point(); private val p2 = Point()

        private fun px(p: LatLon, out: Point, mv: MapView) =
            mv.projection.toPixels(GeoPoint(p.lat, p.lon), out)

        private fun testo(c: Canvas, t: String, x: Float, y: Float) {
            // Alone bianco dietro e scritta davanti: si legge su ogni sfondo.
            c.drawText(t, x, y, alone); c.drawText(t, x, y, scritta)
        }

        override fun draw(c: Canvas, mv: MapView, shadow: Boolean) {
            // Only the normal pass draws, so nothing is painted twice.
            if (shadow) return
            val centro = radar.centro(telefono())?.first

            // La traccia.
            if (radar.traccia.size > 1) {
                val path = Path()
                var primo = true
                for (p in radar.traccia) {
                    px(p, p1, mv)
                    if (primo) path.moveTo(p1.x.toFloat(), p1.y.toFloat())
                    else path.lineTo(p1.x.toFloat(), p1.y.toFloat())
                    primo = false
                }
                c.drawPath(path, traccia)
            }

            // Gli anelli a metà e a tutto il raggio attorno al centro.
            if (centro != null) {
                px(centro, p1, mv)
                val scala = raggio(centro)
                for (f in listOf(0.5, 1.0)) {
                    val m = scala * f
                    px(Geo.destinazione(centro, 0.0, m / 1000.0), p2, mv)
                    // The ring radius in pixels is the screen distance up to the point m metres
                    // north of the centre; screen y grows downward, so it is positive.
                    val r = (p1.y - p2.y).toFloat()
                    // Rings under 4 px, at low zoom or with a tiny radius, are skipped together
                    // with their label.
                    if (r < 4f) continue
                    c.drawCircle(p1.x.toFloat(), p1.y.toFloat(), r, cerchio)
                    // The label sits just inside the top of its ring, one text height below the
                    // northern point.
                    testo(c, Radar.distanza(m), p1.x.toFloat() + dp(4f), p2.y + scritta.textSize + dp(2f))
                }
            }

            // Il selezionato: linea arancio dal centro e disco pieno.
            val sel = radar.scelta()
            // With the group filter on, a selected station outside the group is not drawn, to
            // match the filtered list.
            if (sel != null && (!soloGruppo || radar.nelGruppo(sel.nome))) {
                px(sel.pos, p2, mv)
                if (centro != null) {
                    px(centro, p1, mv)
                    c.drawLine(p1.x.toFloat(), p1.y.toFloat(), p2.x.toFloat(), p2.y.toFloat(), retta)
                }
                c.drawCircle(p2.x.toFloat(), p2.y.toFloat(), dp(20f).toFloat(), pieno)
            }

            // Le stazioni: icona e nome, * se nel gruppo.
            val lato = dp(28f)
            for (o in radar.elenco(soloGruppo).asReversed()) {   // asReversed: la prima dell'elenco si disegna sopra le altre
                px(o.pos, p2, mv)
                icona(o.symTab, o.symCode, lato)?.run {
                    setBounds(p2.x - lato / 2, p2.y - lato / 2, p2.x + lato / 2, p2.y + lato / 2)
                    draw(c)
                }
                testo(c, (if (radar.nelGruppo(o.nome)) "*" else "") + o.nome,
                    p2.x + lato / 2f + dp(2f), p2.y.toFloat() + dp(4f))
            }

            // Il centro: la croce rossa.
            if (centro != null) {
                px(centro, p1, mv)
                val b = dp(11f).toFloat()
                c.drawLine(p1.x - b, p1.y.toFloat(), p1.x + b, p1.y.toFloat(), croce)
                c.drawLine(p1.x.toFloat(), p1.y - b, p1.x.toFloat(), p1.y + b, croce)
            }
        }
    }

    /** Ciclo di vita della MapView. */
    fun ferma() { mappa.onDetach() }
    /**
     * The MapView is paused and resumed together with the screen.
     */
    fun pausa() { mappa.onPause() }
    fun riprendi() { mappa.onResume() }

    companion object {
        // Intervallo minimo tra due ridisegni dell'elenco.
        private const val ELENCO_MS = 1000L
    }
}
