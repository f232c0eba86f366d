/*
 * Checks the BtPrinter plug-in's answers and rejections through Host, with Robolectric playing the
 * adapter, the bonded printers and the permission prompt. Expected rejections are compared as the
 * "code: message" text that Host.call builds. printBytesRejections walks through the failures in
 * the order the plug-in checks them, clearing each one before the next: permission, then
 * arguments, then adapter enabled, then pairing, then the connection.
 */
package id.caltatra.cashiry

import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported

@RunWith(RobolectricTestRunner::class)
class BtPrinterPluginTest : Host() {
    private val denied = "PERMISSION_DENIED: Izin Bluetooth ditolak"
    private val noAdapter = "NO_ADAPTER: Perangkat ini tidak punya Bluetooth"
    private val disabled = "BT_DISABLED: Bluetooth sedang mati — nyalakan dulu"
    private val kasir = "00:11:22:33:44:55"

    @Test
    fun isSupported() {
        assertEquals("""{"supported":true}""", call("isSupported"))
        setIsBluetoothSupported(false)
        assertEquals("""{"supported":false}""", call("isSupported"))
    }

    @Test
    fun listPaired() {
        // The unnamed printer is expected back as "(tanpa nama)".
        pair("Kasir" to kasir, null to "66:77:88:99:AA:BB")
        // The plug-in asks for permission first, so the answer comes only from answerPrompt.
        call("listPaired")
        assertEquals(denied, answerPrompt(false))
        call("listPaired")
        val devices = """[{"name":"Kasir","address":"$kasir"},{"name":"(tanpa nama)","address":"66:77:88:99:AA:BB"}]"""
        assertEquals("""{"devices":$devices}""", answerPrompt(true))
        shadowOf(adapter).setEnabled(false)
        // Permission stays granted, so only the switched-off adapter is reported.
        assertEquals(disabled, call("listPaired"))
        setIsBluetoothSupported(false)
        assertEquals(noAdapter, call("listPaired"))
    }

    @Test
    fun printBytes() {
        pair("Kasir" to kasir)
        val receipt = "TOKO\nTotal 10.000\n".toByteArray()
        // Base64.DEFAULT adds line breaks, unlike the example's NO_WRAP, so the plug-in's decoder
        // meets them here.
        call("printBytes", "address" to kasir, "bytesBase64" to Base64.encodeToString(receipt, Base64.DEFAULT))
        grant()
        // A stuck printer must not hold the UI thread.
        synchronized(sink) { assertEquals(null, answerPrompt(true)) }
        // The ok answer arrives from the plug-in's own thread once the lock is released, which is
        // why the volatile outcome is polled.
        while (outcome == null) Thread.sleep(9)
        assertEquals("""{"ok":true}""", outcome)
        assertArrayEquals(receipt, received())
    }

    @Test
    fun printBytesRejections() {
        val print = arrayOf("address" to kasir, "bytesBase64" to "AA==")
        call("printBytes", *print)
        assertEquals(denied, answerPrompt(false))
        grant()
        assertEquals("BAD_ARGS: address dan bytesBase64 wajib diisi", call("printBytes", print[0]))
        assertEquals(disabled, call("printBytes", *print))
        shadowOf(adapter).setEnabled(true)
        assertEquals("NOT_PAIRED: Printer tidak ditemukan di daftar perangkat yang sudah dipasangkan", call("printBytes", *print))
        pair("Kasir" to kasir)
        val failed = "CONNECT_FAILED: Gagal terhubung ke printer: "
        // A payload that is not valid base-64 also fails under CONNECT_FAILED, after the socket
        // was opened.
        assertEquals(failed + "bad base-64", call("printBytes", print[0], "bytesBase64" to "A"))
        // That print closed the one socket.
        assertEquals(failed + "socket closed", call("printBytes", *print))
        setIsBluetoothSupported(false)
        assertEquals(noAdapter, call("printBytes", *print))
    }
}
