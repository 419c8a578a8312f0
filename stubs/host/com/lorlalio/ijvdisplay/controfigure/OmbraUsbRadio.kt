/*
 * Stand-in plumbing for the USB cable to RadioFinta, used by the start command and tests: a
 * Robolectric shadow of UsbDeviceConnection (@Config(shadows = [OmbraUsbRadio::class])). Robolectric's
 * own shadow writes every bulk transfer into one outgoing pipe, whatever the endpoint's direction;
 * this one sends OUT transfers to the attached RadioFinta and fills IN transfers from it, -1 on
 * timeout as on Android. Control transfers go to the radio too, and fail once it is unplugged.
 * With no radio attached it behaves as Robolectric's shadow.
 */
package com.lorlalio.ijvdisplay.controfigure

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class OmbraUsbRadio : ShadowUsbDeviceConnection() {

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val radio = RadioFinta.attiva ?: return super.bulkTransfer(endpoint, buffer, offset, length, timeout)
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) radio.versoApp(buffer, offset, length, timeout)
        else radio.dallApp(buffer, offset, length)
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
    ): Int {
        val radio = RadioFinta.attiva ?: return super.controlTransfer(requestType, request, value, index, buffer, length, timeout)
        return if (radio.staccata) -1 else length
    }
}
