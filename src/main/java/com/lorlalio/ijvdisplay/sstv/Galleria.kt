package com.lorlalio.ijvdisplay.sstv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Galleria: le foto SSTV salvate come PNG nella cartella delle immagini
 * dell'app, piu recenti in cima, tetto di [MAX_MOSTRATE].
 */
class Galleria(ctx: Context) {
    val cartella = File(
        ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: File(ctx.filesDir, "Pictures"),
        ""
    )
    // Mappa persistente "uid : impronta della testa" -> nome del PNG, caricata al primo uso.
    private var viste: LinkedHashMap<String, String>? = null
    private val fileViste = File(ctx.filesDir, "sstv_radio.json")

    /** I file PNG dell'app nella cartella (piu recenti in cima), fino a [MAX_MOSTRATE]. */
    fun elenco(): List<File> = (cartella.listFiles { f -> f.name.startsWith("") && f.name.endsWith(".png") }
        ?: emptyArray()).sortedByDescending { it.lastModified() }.take(MAX_MOSTRATE)

    /** Scrive la foto come PNG nella cartella, ma SOLO se non c'e gia un
     *  file con la stessa impronta: restituisce il file e se e stato appena scritto.
     *  [segno] finisce nel nome del file. */
    @Synchronized
    fun salva(foto: FotoSstv, segno: String): Pair<File, Boolean> =
        salva(bitmap(foto), Sstv.impronta(foto), foto.modo, segno)

    /** Come sopra, da una bitmap gia pronta e con la sua impronta. */
    @Synchronized
    fun salva(bmp: Bitmap, impronta: String, modo: String, segno: String): Pair<File, Boolean> {
        cartella.mkdirs()
        cartella.listFiles { f -> f.name.startsWith("") && f.name.endsWith("_$impronta.png") }?.firstOrNull()
            ?.let { return it to false }
        val stamp = java.util.Calendar.getInstance().let {
            String.format(Locale.US, "",
                it[java.util.Calendar.YEAR], it[java.util.Calendar.MONTH] + 1, it[java.util.Calendar.DAY_OF_MONTH],
                it[java.util.Calendar.HOUR_OF_DAY], it[java.util.Calendar.MINUTE], it[java.util.Calendar.SECOND])
        }
        val nome = "" + stamp + "_" + modo.replace(Regex(""), "") + "_" + segno + impronta + ".png"
        val out = File(cartella, nome)
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out to true
    }

    /** Thumb per griglia: decodifica ridotta di potenza di 2 (memoria bassa). */
    fun miniatura(f: File, lato: Int): Bitmap? {
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, opt)
        var s = 1
        while (opt.outWidth / (s * 2) >= lato) s *= 2
        return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })
    }

    // Chiave: uid + impronta dei primi 28 byte e dei byte 4096..4576 della testa.
    private fun chiave(uid: String, testa: ByteArray): String {
        val bs = ByteArray(508)
        testa.copyInto(bs, 0, 0, Sstv.TESTA_UTILE)
        testa.copyInto(bs, Sstv.TESTA_UTILE, Sstv.TESTA, TESTA_CHIAVE)
        return uid + ":" + Sstv.impronta(bs)
    }

    private fun viste(): LinkedHashMap<String, String> {
        viste?.let { return it }
        val m = LinkedHashMap<String, String>()
        try {
            if (fileViste.exists()) {
                val o = JSONObject(fileViste.readText())
                for (k in o.keys()) m[k] = o.getString(k)
            }
        } catch (_: Exception) {}
        viste = m
        return m
    }

    /** Ricorda quale PNG corrisponde a questa testa di flusso per questo uid;
     *  tiene al massimo [MAX_VISTE] voci, togliendo le piu vecchie. */
    @Synchronized
    fun ricorda(uid: String, testa: ByteArray, f: File) {
        if (uid.isEmpty() || testa.size < TESTA_CHIAVE) return
        val m = viste()
        m[chiave(uid, testa)] = f.name
        while (m.size > MAX_VISTE) m.remove(m.keys.first())   // toglie la piu vecchia all'inserimento
        try { fileViste.writeText(JSONObject(m).toString()) } catch (_: Exception) {}
    }

    /** Foto in galleria gia nota per questo uid e questa testa di flusso, se il file c'e ancora. */
    @Synchronized
    fun conosciuta(uid: String, testa: ByteArray): File? {
        if (uid.isEmpty() || testa.size < TESTA_CHIAVE) return null
        val nome = viste()[chiave(uid, testa)] ?: return null
        return File(cartella, nome).takeIf { it.exists() }
    }

    companion object {
        /** Numero di byte della testa del flusso necessari per la chiave di [conosciuta] e [ricorda]. */
        const val TESTA_CHIAVE = 4576
        /** Voci massime nella mappa delle foto gia viste. */
        private const val MAX_VISTE = 500
        /** Quante foto la galleria MOSTRA (dalla piu recente). */
        const val MAX_MOSTRATE = 60

        /** RGB (3 byte/px) a bitmap ARGB8888 con alfa opaca. */
        fun bitmap(rgb: ByteArray, w: Int, h: Int): Bitmap {
            val px = IntArray(w * h) { i ->
                (0xFF000000.toInt()
                    or ((rgb[i * 3].toInt() and 0xFF) shl 16)
                    or ((rgb[i * 3 + 1].toInt() and 0xFF) shl 8)
                    or (rgb[i * 3 + 2].toInt() and 0xFF))
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        }

        /** Bitmap di una [FotoSstv]: RGB a [FotoSstv.larghezza]x[FotoSstv.altezza]. */
        fun bitmap(f: FotoSstv): Bitmap = bitmap(f.rgb, f.larghezza, f.altezza)

        /** Didascalia dal nome del file: giorno/mese, ora:minuti, modo e provenienza;
         *  il nome intero se non ha la forma attesa. */
        fun didascalia(f: File, inviata: String, diretta: String): String {
            val pz = f.nameWithoutExtension.split(*charArrayOf())
            if (pz.size < 5) return f.name
            val d = pz[1].split(*charArrayOf()); val t = pz[2].split(*charArrayOf())
            val tag = when {
                f.name.contains("") -> "  " + inviata
                f.name.contains("_LIVE_") -> "  " + diretta
                else -> ""
            }
            return if (d.size == 3 && t.size == 3) {
                "${d[2]}/${d[1]} ${t[0]}:${t[1]}  ${Sstv.nomeModo(pz[3])}$tag"
            } else f.name
        }
    }
}
