package com.lorlalio.ijvdisplay

// Riporta nel terminale, sul thread dell'interfaccia, i messaggi dell'IGate.
internal class RegistroIgate(
    private val activity: MainActivity) : (String) -> Unit {

    /**
     * Safe to call from any thread. On the UI thread the block runs immediately.
     */
    override fun invoke(r: String) { activity.runOnUiThread { activity.terminale.registro("[IGATE]", r) } }
}
