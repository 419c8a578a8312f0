/*
 * The start command, not part of the test run: starts the app under Robolectric (its host here)
 * as the launcher does, with the sign-in stand-in on loopback, signs in through the login view,
 * starts the demo source (or the radio stand-in replaying the demo file, with
 * -Dijvdisplay.sorgente=radio), lets it run a few seconds, writes target/schermo.png and prints
 * the terminal's text. Run it with the command in README.md.
 */
package com.lorlalio.ijvdisplay.controfigure

import android.graphics.Bitmap
import android.graphics.Canvas
import com.lorlalio.ijvdisplay.MainActivity
import com.lorlalio.ijvdisplay.Prove
import com.lorlalio.ijvdisplay.R
import com.lorlalio.ijvdisplay.ui.ErroreActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [OmbraUsbRadio::class], qualifiers = "w400dp-h800dp")
class Avvio {
    @Test fun avvia() {
        val ctx = Prove.ctx()
        val portale = PortaleFinto().avvia().punta()
        portale.conto("demo@ijv.example", "demo", "Demo")
        val lanciatore = Robolectric.buildActivity(ErroreActivity::class.java).setup().get()
        val a = Robolectric.buildActivity(MainActivity::class.java, shadowOf(lanciatore).nextStartedActivity)
            .setup().get()
        Prove.scrivi(a, ctx.getString(R.string.acc_email), "demo@ijv.example")
        Prove.scrivi(a, ctx.getString(R.string.acc_password), "demo")
        Prove.tocca(a, ctx.getString(R.string.acc_entra))
        Prove.aspetta { !Prove.mostra(a, ctx.getString(R.string.acc_entra)) }
        val radio = System.getProperty("ijvdisplay.sorgente") == "radio"
        if (radio) RadioFinta.attacca(ctx)
        Prove.sorgente(a, if (radio) R.string.src_usb else R.string.src_demo)
        if (radio) RadioFinta.attiva!!.inviaFile(ctx.assets.open("demo.txt").readBytes())
        val fine = System.currentTimeMillis() + 6_000
        Prove.aspetta(10_000) { System.currentTimeMillis() > fine }
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target").mkdirs()
        File("target/schermo.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- terminal ----\n" + a.terminale.contenuto() + "\n---- target/schermo.png written ----")
        portale.ferma()
    }
}
