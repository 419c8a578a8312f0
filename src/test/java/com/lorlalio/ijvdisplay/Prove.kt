/*
 * Provides helpers for Robolectric tests of MainActivity. entrato commits two preference values
 * before the activity is built, so the activity reads them when it is created; avvia does both
 * steps and runs the activity through setup. aspetta advances the paused main looper and also
 * sleeps in real time, so work finished on other threads can post back to the UI. The lookup
 * helpers walk the tree under the window's decor view and keep only views that are shown; tocca
 * and sorgente idle the looper after clicking so an assertion sees the result.
 */
package com.lorlalio.ijvdisplay

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers: start the app signed in, wait for the UI thread, find views by text. */
object Prove {
    fun ctx(): Context = RuntimeEnvironment.getApplication()

    fun entrato() {
        // commit writes synchronously, so the values are on disk before the activity that reads
        // them is built.
        ctx().getSharedPreferences("ijvdisplay", Context.MODE_PRIVATE).edit()
            .putBoolean("accesso_fatto", true).putString("accesso_nome", "Test").commit()
    }

    fun avvia(): MainActivity {
        entrato()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until [cond] holds, or fails after [ms]. */
    fun aspetta(ms: Long = 10_000, cond: () -> Boolean) {
        // The deadline is wall-clock time, while idleFor moves only the looper's virtual clock.
        val fine = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            // The deadline is checked only after cond has failed, so a condition already true on
            // the first pass passes even with ms 0.
            assertTrue("timed out", System.currentTimeMillis() < fine)
            // The real sleep gives background threads time to deliver before the next idle.
            Thread.sleep(20)
        }
    }

    /**
     * Pre-order walk: each parent comes before its children, so the first match is the outermost,
     * earliest view.
     */
    fun figli(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { figli(g.getChildAt(it)) } } ?: emptyList())

    fun testi(v: View): List<TextView> = figli(v).filterIsInstance<TextView>()

    /**
     * Needs an exact text match and isShown, so identical labels on hidden pages are skipped.
     */
    fun testo(a: Activity, t: String): TextView? =
        testi(a.window.decorView).firstOrNull { it.text.toString() == t && it.isShown }

    fun tocca(a: Activity, t: String) {
        val v = testo(a, t) ?: throw AssertionError("no view '$t'")
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [t] into the shown field whose hint is [hint]. */
    fun scrivi(a: Activity, hint: String, t: String) =
        testi(a.window.decorView).filterIsInstance<EditText>().first { it.hint == hint && it.isShown }.setText(t)

    /** Chooses [voce] in the source entry of the home page. */
    fun sorgente(a: Activity, voce: Int) {
        tocca(a, a.getString(R.string.home_radio))
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // first throws NoSuchElementException when no item equals the string, so a missing entry
        // fails the test.
        shadowOf(d).clickOnItem((0 until d.listView.adapter.count).first { d.listView.adapter.getItem(it) == a.getString(voce) })
    }

    /**
     * Unlike testo, this matches on a substring.
     */
    fun mostra(a: Activity, t: String) = testi(a.window.decorView).any { it.isShown && it.text.toString().contains(t) }
}
