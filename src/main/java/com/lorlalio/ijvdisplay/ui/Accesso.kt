/*
 * Builds a full-screen login view, checks an email and password against a login endpoint over
 * HTTP, and keeps the signed-in user's name, email and licence level in the "ijvdisplay" shared
 * preferences. The companion functions read and clear that stored state without needing an
 * instance. An instance builds its view at construction and exposes it through getVista().
 * mostra() plays the entrance animation, and the fatto callback runs only after a successful login
 * has faded the view out. Network work runs on a background thread, and every view change happens
 * back on the UI thread.
 */
package com.lorlalio.ijvdisplay.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.lorlalio.ijvdisplay.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Schermata di accesso con sfondo SfondoIJV e card vetro (Stile).
 * Verifica email+password contro il servizio di login e salva nelle
 * preferenze nome, email e livello di licenza (license_tier).
 */
class Accesso(private val att: Activity, private val fatto: () -> Unit) {

    companion object {
        private const val PREF = "ijvdisplay"
        private val URL_LOGIN get() = System.getProperty("ijvdisplay.accesso", "https://www.portale.example/api/auth/login")
        /**
         * The "accesso_fatto" flag gates chi, nome and pro. Those three return empty or false
         * until a successful login sets the flag, and again after esci removes it.
         */
        fun fatto(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("accesso_fatto", false)

        fun chi(ctx: Context): String {
            val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            if (!p.getBoolean("accesso_fatto", false)) return ""
            val nome = p.getString("accesso_nome","").orEmpty().ifEmpty { p.getString("accesso_email","").orEmpty() }
            val livello = p.getString("accesso_livello","").orEmpty().uppercase()
            val tipo = when {
                livello.isEmpty() -> ""
                // This test uses substring matching, so any level containing PRO, ALFA or ADMIN
                // shows as PRO. pro() instead requires an exact PRO token.
                listOf("PRO","ALFA","ADMIN").any { livello.contains(it) } -> "PRO"
                else -> "BASE"
            }
            return if (tipo.isNotEmpty()) "$nome ($tipo)" else nome
        }

        /**
         * Removes all four login keys, so fatto() becomes false, then also calls Credenziali.togli
         * for the credentials saved at login.
         */
        fun esci(ctx: Context) {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .remove("accesso_fatto").remove("accesso_nome").remove("accesso_email")
                .remove("accesso_livello").apply()
            Credenziali.togli(ctx)
        }
        /**
         * Unlike chi, this returns only the trimmed display name and never falls back to the
         * email.
         */
        fun nome(ctx: Context): String {
            val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            if (!p.getBoolean("accesso_fatto", false)) return ""
            return p.getString("accesso_nome","").orEmpty().trim()
        }

        /** Email dell'account salvato (vuota se non c'e'). */
        fun email(ctx: Context): String =
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("accesso_email", "").orEmpty()

        /** TRUE se si e' fatto l'accesso e il livello salvato contiene PRO. */
        fun pro(ctx: Context): Boolean {
            // A stored level that says PRO still counts only while the login flag is set.
            if (!fatto(ctx)) return false
            val liv = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString("accesso_livello", "").orEmpty().uppercase()
            return proNeiLivelli(liv)
        }

        /** Dalla stringa dei livelli (es. "PRO,BASE", separati da virgola,
         *  spazio o punto e virgola) ritorna TRUE se uno di essi e' PRO. */
        fun proNeiLivelli(liv: String?): Boolean {
            // Splits on commas, spaces and semicolons, so "pro; base" becomes ["PRO", "", "BASE"]
            // and returns true. A token that only contains PRO, such as "PROFESSIONAL", returns
            // false. Null or empty input returns false.
            val parti = (liv ?: "").uppercase().split(',', ' ', ';').map { it.trim() }
            return parti.any { it == "PRO" }
        }

        /** Aggiorna il livello di licenza salvato senza riautenticare. */
        fun aggiornaLivello(ctx: Context, livelli: String) {
            // Overwrites only the level, without checking the login flag, so pro() still returns
            // false after logout.
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("accesso_livello", livelli).apply()
        }
    }

    private val ctx = att
    private fun dp(v: Float) = Stile.dp(ctx, v)

    // ---- Campi / stato ----
    private val email = campo(ctx.getString(R.string.acc_email), InputType.TYPE_CLASS_TEXT or
        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, R.drawable.ic_email)
    private val password = campo(ctx.getString(R.string.acc_password), InputType.TYPE_CLASS_TEXT or
        InputType.TYPE_TEXT_VARIATION_PASSWORD, R.drawable.ic_lucchetto)
    private val errore = TextView(ctx).apply {
        setTextColor(Stile.ROSSO); textSize = 13f; visibility = View.GONE; gravity = Gravity.CENTER
    }
    private val attesa = ProgressBar(ctx).apply {
        visibility = View.GONE
        indeterminateTintList = ColorStateList.valueOf(Stile.ARANCIO)
    }
    private val pbEntra = Stile.pulsanteIcona(ctx, ctx.getString(R.string.acc_entra), R.drawable.ic_entra, true, testoSp = 16f)

    // Elementi da animare a cascata all'ingresso
    private val parti = mutableListOf<View>()

    /**
     * Kotlin runs property initializers in declaration order, so this must stay below the fields
     * that costruisci() adds to the layout and to parti.
     */
    private val vista = costruisci()
    fun getVista(): FrameLayout = vista

    /**
     * Builds one rounded, single-line input field with a leading icon. The stroke width is at
     * least 1 px, so it never rounds to zero on low-density screens.
     */
    private fun campo(hint: String, tipo: Int, icona: Int) = EditText(ctx).apply {
        this.hint = hint
        inputType = tipo
        isSingleLine = true
        setTextColor(Stile.TESTO)
        setHintTextColor(Stile.TESTO_3)
        textSize = 16f
        background = GradientDrawable().apply {
            cornerRadius = dp(16f).toFloat()
            setColor(Stile.SUPERFICIE_2)
            setStroke(maxOf(1, dp(1f)), Stile.BORDO)
        }
        setCompoundDrawablesRelativeWithIntrinsicBounds(icona, 0, 0, 0)
        compoundDrawableTintList = ColorStateList.valueOf(Stile.TESTO_2)
        compoundDrawablePadding = dp(14f)
        setPadding(dp(16f), dp(16f), dp(16f), dp(16f))
    }

    private fun costruisci(): FrameLayout {
        // Clickable so the root consumes touches instead of letting them reach views underneath
        // it.
        val radice = FrameLayout(ctx).apply { isClickable = true }
        // Sfondo IJV a tutto schermo
        radice.addView(SfondoIJV(ctx), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val contenuto = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20f), dp(56f), dp(20f), dp(24f))
        }

        // Marchio IJV (gradiente) + DISPLAY
        val marchio = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        val wordmark = object : TextView(ctx) {
            override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
                super.onSizeChanged(w, h, oldw, oldh)
                // The gradient spans the view's current width and height, so it is rebuilt
                // whenever the size changes. Colours are placed at 0, 55% and 100% of that span.
                paint.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(),
                    intArrayOf(Stile.ARANCIO_CHIARO, Stile.ARANCIO, Stile.CELESTE),
                    floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            }
        }.apply {
            text = "IJV"
            textSize = 76f
            // Opaque white so the shader's gradient is drawn at full alpha.
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            letterSpacing = -0.02f
            includeFontPadding = false
        }
        marchio.addView(wordmark)
        marchio.addView(TextView(ctx).apply {
            text = "DISPLAY"; textSize = 18f; setTextColor(Stile.TESTO_2)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            letterSpacing = 0.55f; setPadding(dp(8f), dp(6f), 0, 0)
        })
        contenuto.addView(marchio, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(36f) })
        Stile.respiro(wordmark, 0.025f, 2600)

        // Card vetro con titolo, sottotitolo e campi
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = Stile.vetro(ctx, null, 28f)
            setPadding(dp(22f), dp(24f), dp(22f), dp(22f))
        }
        val titolo = TextView(ctx).apply {
            text = ctx.getString(R.string.acc_titolo); textSize = 26f; setTextColor(Stile.TESTO)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        }
        card.addView(titolo)
        val sotto = TextView(ctx).apply {
            text = ctx.getString(R.string.acc_sotto); textSize = 15f
            setTextColor(Stile.TESTO_2); setPadding(0, dp(6f), 0, dp(14f))
        }
        card.addView(sotto)
        // A lambda rather than a single value, so each field gets its own LayoutParams instance
        // with a 12 dp top margin.
        val lp = { LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12f) } }
        card.addView(email, lp())
        card.addView(password, lp())
        card.addView(errore, lp())
        card.addView(pbEntra, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56f)).apply { topMargin = dp(20f) })
        card.addView(attesa, LinearLayout.LayoutParams(dp(36f), dp(36f)).apply { topMargin = dp(14f); gravity = Gravity.CENTER_HORIZONTAL })
        val nota = TextView(ctx).apply {
            text = ctx.getString(R.string.acc_nota)
            textSize = 13f; setTextColor(Stile.TESTO_3); gravity = Gravity.CENTER
            setPadding(0, dp(14f), 0, 0)
        }
        card.addView(nota)
        contenuto.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The order of this list is the order in which mostra() animates the elements in.
        parti.addAll(listOf(marchio, titolo, sotto, email, password, pbEntra, nota))

        // Azioni
        pbEntra.setOnClickListener { entra() }
        // Any editor action on the password field, such as the keyboard's done key, submits the
        // form and reports the event as handled.
        password.setOnEditorActionListener { _, _, _ -> entra(); true }

        radice.addView(ScrollView(ctx).apply { isFillViewport = true; addView(contenuto) },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        return radice
    }

    /** Cascata d'ingresso degli elementi. */
    fun mostra() { Stile.cascata(parti, 60) }

    private fun entra() {
        // occupato is set and cleared only on the UI thread. It ignores taps or editor actions
        // while a request is in flight.
        if (occupato) return
        val e = email.text.toString().trim()
        val p = password.text.toString()
        if (!Patterns.EMAIL_ADDRESS.matcher(e).matches() || p.isEmpty()) {
            scriviErrore(ctx.getString(R.string.acc_mancano)); return
        }
        occupato = true
        pbEntra.isEnabled = false; pbEntra.animate().alpha(0.5f).setDuration(200).start()
        attesa.visibility = View.VISIBLE; errore.visibility = View.GONE
        // A daemon thread keeps the blocking HTTP call off the UI thread and does not keep the
        // process alive. The result is handed back through runOnUiThread because views may only be
        // touched there.
        Thread({
            val err = prova(e, p)
            att.runOnUiThread {
                occupato = false
                pbEntra.isEnabled = true; pbEntra.animate().alpha(1f).setDuration(200).start()
                attesa.visibility = View.GONE
                // A null result means success: the password field is cleared and the whole view
                // fades out over 350 ms. The fatto callback runs only when that fade ends.
                if (err == null) {
                    password.setText("")
                    // dissolvenza morbida e poi si entra
                    vista.animate().alpha(0f).setDuration(350).withEndAction { fatto() }.start()
                } else scriviErrore(err)
            }
        }, "accesso").apply { isDaemon = true; start() }
    }
    private var occupato = false

    private fun scriviErrore(t: String) {
        errore.text = t
        // The entrance animation plays only when the error first becomes visible. The shake moves
        // 8 dp right, then 8 dp left, then back to 0, for 180 ms in total.
        if (errore.visibility != View.VISIBLE) { errore.visibility = View.VISIBLE; Stile.entra(errore, 0, 6f) }
        // piccolo scuotimento
        errore.animate().translationX(dp(8f).toFloat()).setDuration(50)
            .withEndAction { errore.animate().translationX(-dp(8f).toFloat()).setDuration(70)
                .withEndAction { errore.animate().translationX(0f).setDuration(60).start() }.start() }.start()
    }

    /** Ritorna null se l'accesso e' riuscito, altrimenti il messaggio d'errore. */
    private fun prova(e: String, p: String): String? {
        // If the connection cannot be created, the generic network message is returned. The 15 s
        // connect timeout and 90 s read timeout bound how long the spinner can stay up.
        val c = try { (URL(URL_LOGIN).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 90000
            doOutput = true; setRequestProperty("Content-Type","application/json")
            setRequestProperty("Accept","application/json")
            setRequestProperty("User-Agent","IJVDisplay/${versione()} (Android)")
        } } catch (ex: Exception) { return ctx.getString(R.string.acc_rete) }
        // Any exception inside chiamata becomes the network message, including a success body that
        // is not valid JSON. The connection is always disconnected.
        return try { chiamata(c, e, p) } catch (ex: Exception) { ctx.getString(R.string.acc_rete) }
        finally { c.disconnect() }
    }

    private fun chiamata(c: HttpURLConnection, e: String, p: String): String? {
        val corpo = JSONObject().put("email", e).put("password", p).toString()
        c.outputStream.use { it.write(corpo.toByteArray(Charsets.UTF_8)) }
        val stato = c.responseCode
        // errorStream can be null for error statuses, in which case the body is read as an empty
        // string.
        val stream = if (stato in 200..299) c.inputStream else c.errorStream
        val testo = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        // Non-2xx statuses map to messages: 401 means wrong credentials, 429 means too many
        // attempts, and any other status is shown with its number, for example 500.
        if (stato !in 200..299) return when (stato) {
            401 -> ctx.getString(R.string.acc_sbagliate)
            429 -> ctx.getString(R.string.acc_troppi)
            // For 403, the server's "detail" text is shown when present. A missing detail or an
            // unparseable body falls back to the generic blocked message.
            403 -> try { JSONObject(testo).optString("detail").ifEmpty { ctx.getString(R.string.acc_bloccato) } } catch (ex: Exception) { ctx.getString(R.string.acc_bloccato) }
            else -> ctx.getString(R.string.acc_errore_server, stato)
        }
        val j = JSONObject(testo)
        val token = j.optString("access_token")
        // A 2xx response without access_token is treated as a server error and stores nothing. The
        // token itself is not written to preferences here.
        if (token.isEmpty()) return ctx.getString(R.string.acc_errore_server, stato)
        // Utente e livello nelle preferenze
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putBoolean("accesso_fatto", true)
            .putString("accesso_nome", j.optString("display_name",""))
            .putString("accesso_email", j.optString("email", e))
            .putString("accesso_livello", j.optString("license_tier",""))
            .apply()
        Credenziali.salva(ctx, p)
        return null
    }

    /**
     * Used only in the User-Agent header. Falls back to "1.0" when versionName is null or the
     * package lookup throws.
     */
    private fun versione(): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0"
    } catch (ignored: Exception) { "1.0" }
}
