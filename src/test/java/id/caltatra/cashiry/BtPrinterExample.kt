/*
 * Drives the BtPrinter plug-in through the real activity under Robolectric and prints each answer
 * and the bytes a printer would receive. Host fakes bonded printers and the permission prompt, and
 * calls plug-in methods by name. Every call clears the shared outcome, which the plug-in's answer
 * callback fills in. A method that is waiting on permission leaves outcome null until answerPrompt
 * runs.
 */
package id.caltatra.cashiry

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.util.Base64
import com.getcapacitor.JSObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Robolectric plays Android, Bluetooth, the user and printers, which share one socket. */
open class Host {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * The answer callback writes this, possibly from another thread, so readers that poll it see
     * the update.
     */
    @Volatile var outcome: String? = null

    fun call(method: String, vararg options: Pair<String, String>): String? {
        outcome = null
        activity.callPlugin("BtPrinter", method, JSObject().apply { options.forEach { put(it.first, it.second) } }) {
            data, message, code -> outcome = data?.toString() ?: "$code: $message"
        }
        return outcome
    }

    fun pair(vararg printers: Pair<String?, String>) {
        shadowOf(adapter).setEnabled(true)
        val devices = printers.map { ShadowBluetoothDevice.newInstance(it.second).also { d -> shadowOf(d).setName(it.first) } }
        shadowOf(adapter).setBondedDevices(devices.toSet())
    }

    fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * The result passed carries no answer of its own; only whether grant() ran decides what the
     * plug-in's permission check sees when it resumes.
     */
    fun answerPrompt(granted: Boolean): String? {
        if (granted) grant()
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, 0, null) }
        return outcome
    }

    val sink get() = shadowOf(adapter.bondedDevices.first().createRfcommSocketToServiceRecord(null)).outputStreamSink

    /**
     * Takes only the bytes available now and does not wait for a write still in progress.
     */
    fun received(): ByteArray = sink.run { readNBytes(available()) }
}

@RunWith(RobolectricTestRunner::class)
class BtPrinterExample : Host() {
    @Test
    fun run() {
        // The printers property holds comma-separated name=address pairs, so
        // Kasir=00:11:22:33:44:55 gives ("Kasir", "00:11:22:33:44:55").
        pair(*System.getProperty("printers").split(",").map { it.substringBefore("=") to it.substringAfter("=") }.toTypedArray())
        val text = System.getProperty("text")?.let { "bytesBase64" to Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }
        val address = System.getProperty("address")?.let { "address" to it }
        println("isSupported: ${call("isSupported")}")
        call("listPaired")
        println("listPaired: ${answerPrompt(true)}")
        println("printBytes: ${call("printBytes", *listOfNotNull(address, text).toTypedArray())}")
        val bytes = received()
        println("the printer got ${bytes.contentToString()}:\n${String(bytes)}")
    }
}
