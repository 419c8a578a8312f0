/*
 * Tests how MainActivity picks its input: a USB radio opened at start, a refused USB permission,
 * and a choice between classic Bluetooth and BLE from the home-page source dialog. OmbraUsbRadio
 * is installed as a shadow for every test in the class. RadioFinta.attacca runs before
 * Prove.avvia, so the device is already present when the activity starts. In the Bluetooth test
 * the adapter, permissions and a bonded device are set on the shadows first. A BLE result is
 * injected through the scanner's registered callback.
 */
package com.lorlalio.ijvdisplay

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.widget.ListView
import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.Prove.tocca
import com.lorlalio.ijvdisplay.controfigure.OmbraUsbRadio
import com.lorlalio.ijvdisplay.controfigure.RadioFinta
import com.lorlalio.ijvdisplay.ingresso.BleSorgente
import com.lorlalio.ijvdisplay.ingresso.BluetoothSorgente
import com.lorlalio.ijvdisplay.ingresso.UsbSorgente
import com.lorlalio.ijvdisplay.radio.FiloRadio
import com.lorlalio.ijvdisplay.radio.LinkV6
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OmbraUsbRadio::class])
class SorgentiTest {
    private val ctx = Prove.ctx()
    private fun s(id: Int) = ctx.getString(id)

    @Test fun radioUsbAllAvvioDatiComandiEDistacco() {
        val radio = RadioFinta.attacca(ctx)
        val a = Prove.avvia()
        aspetta { a.sorgenteAttuale() is UsbSorgente }
        // The line ends in CRLF; the terminal check below looks only for the text without its line
        // end.
        radio.invia("N0CALL>APRS,WIDE1-1:!4903.50N/07201.75W-Test\r\n")
        aspetta { a.terminale.contenuto().contains("N0CALL>APRS,WIDE1-1:!4903.50N/07201.75W-Test") }
        val usb = a.sorgenteAttuale()!!
        // The command channel must open before LinkV6 talks through it, and it is closed again
        // once info returns.
        assertTrue(usb.apriComandi())
        // Adapts the USB source to FiloRadio; asserting each write makes a failed write fail
        // inside the exchange.
        val info = LinkV6(object : FiloRadio {
            override fun scrivi(dati: ByteArray) { assertTrue(usb.scrivi(dati)) }
            override fun leggi(attesaMs: Int) = usb.leggiComandi(attesaMs)
        }).info()!!
        usb.chiudiComandi()
        assertEquals(6, info.formato)
        assertTrue(info.collegamentoDati && info.comandiModuli)
        // Detaching the radio must bring up the disconnect text on screen.
        radio.scollega()
        aspetta { mostra(a, "USB disconnected") }
    }

    @Test fun permessoUsbRifiutato() {
        RadioFinta.attacca(ctx, permesso = false)
        val a = Prove.avvia()
        aspetta { mostra(a, s(R.string.stato_attesa_usb)) }
        // the user refuses: the system answers the request without the permission
        ctx.sendBroadcast(Intent("com.lorlalio.ijvdisplay.PERMESSO_USB").setPackage(ctx.packageName))
        aspetta { mostra(a, "USB access denied") }
    }

    @Test fun sceltaBluetoothClassicoEBle() {
        val adattatore = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adattatore).setEnabled(true)
        // Grants the runtime permissions that scanning and connecting need from API 31.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val abbinato = adattatore.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(abbinato).setName("Radio SPP")
        shadowOf(adattatore).setBondedDevices(setOf(abbinato))
        val a = Prove.avvia()
        fun scegli(riga: String) {
            tocca(a, s(R.string.home_radio))
            // Clicks the second entry of the source list, which is expected to open the device
            // dialog and start a BLE scan.
            shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
            val ble = ble@{
                val scanner = shadowOf(adattatore.bluetoothLeScanner)
                // Takes the first registered scan callback and fails if no scan has started.
                val cb = scanner.scanCallbacks.firstOrNull() ?: throw AssertionError("no scan")
                val dev = adattatore.getRemoteDevice("66:77:88:99:AA:BB")
                shadowOf(dev).setName("Radio BLE")
                // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES; the result has no
                // scan record, an RSSI of -50 and a timestamp of 0.
                cb.onScanResult(1, ScanResult(dev, null, -50, 0))
            }
            ble()
            val d = ShadowDialog.getLatestDialog()
            // The BLE row arrives through the callback, so the test waits until the dialog shows
            // riga.
            aspetta { Prove.testi(d.window!!.decorView).any { it.text.contains(riga) } }
            val lista = Prove.figli(d.window!!.decorView).filterIsInstance<ListView>().first()
            // The match is on a substring, because a row may hold more than the name; the adapter
            // items are cast to String.
            val k = (0 until lista.adapter.count).first { (lista.adapter.getItem(it) as String).contains(riga) }
            // A null view and id 0 are enough to fire the list's item click listener.
            lista.performItemClick(null, k, 0)
        }
        scegli("Radio SPP")
        assertTrue(a.sorgente is BluetoothSorgente)
        // Each call reopens the dialog and its scan, so the same steps work for both kinds.
        scegli("Radio BLE")
        assertTrue(a.sorgente is BleSorgente)
    }
}
