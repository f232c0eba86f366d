/*
 * Gives the web layer access to a Bluetooth printer: it reports whether an adapter exists, lists
 * bonded devices by name and address, and sends base64-decoded bytes to one bonded device over an
 * RFCOMM socket. listPaired and printBytes first check the BLUETOOTH_CONNECT permission. If it is
 * missing, they request it and continue in a named callback, which either does the work or rejects
 * with PERMISSION_DENIED. Each print opens its own socket, writes and flushes the data, and closes
 * the socket in finally.
 */
package id.caltatra.cashiry

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.UUID

/**
 * The same alias must appear in the permission declaration and in every getPermissionState and
 * requestPermissionForAlias call, so all of them refer to one permission group.
 */
private const val ALIAS_BLUETOOTH = "bluetooth"

// UUID standar untuk profil Serial Port (SPP) Bluetooth.
private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * The web side calls these methods under the plugin name given here.
 */
@CapacitorPlugin(
    name = "BtPrinter",
    permissions = [
        Permission(alias = ALIAS_BLUETOOTH, strings = [Manifest.permission.BLUETOOTH_CONNECT]),
    ],
)
class BtPrinterPlugin : Plugin() {

    /**
     * Cek apakah perangkat ini punya adaptor Bluetooth sama sekali.
     */
    @PluginMethod
    fun isSupported(call: PluginCall) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val ret = JSObject()
        ret.put("supported", adapter != null)
        call.resolve(ret)
    }

    @PluginMethod
    fun listPaired(call: PluginCall) {
        if (getPermissionState(ALIAS_BLUETOOTH) != com.getcapacitor.PermissionState.GRANTED) {
            // Capacitor finds the callback by this exact method name, so renaming
            // onListPairedPermissionResult without updating this string would break the permission
            // flow.
            requestPermissionForAlias(ALIAS_BLUETOOTH, call, "onListPairedPermissionResult")
            return
        }
        doListPaired(call)
    }

    @PermissionCallback
    private fun onListPairedPermissionResult(call: PluginCall) {
        if (getPermissionState(ALIAS_BLUETOOTH) == com.getcapacitor.PermissionState.GRANTED) {
            doListPaired(call)
        } else {
            call.reject("Izin Bluetooth ditolak", "PERMISSION_DENIED")
        }
    }

    // Both the direct path and the permission callback call this, so the adapter and enabled
    // checks run on either path before bondedDevices is read.
    private fun doListPaired(call: PluginCall) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            call.reject("Perangkat ini tidak punya Bluetooth", "NO_ADAPTER")
            return
        }
        if (!adapter.isEnabled) {
            call.reject("Bluetooth sedang mati — nyalakan dulu", "BT_DISABLED")
            return
        }

        val devices = JSArray()
        for (device in adapter.bondedDevices) {
            val obj = JSObject()
            // Devices without a name get a placeholder, so every entry carries a string name.
            obj.put("name", device.name ?: "(tanpa nama)")
            obj.put("address", device.address)
            devices.put(obj)
        }

        val ret = JSObject()
        ret.put("devices", devices)
        call.resolve(ret)
    }

    @PluginMethod
    fun printBytes(call: PluginCall) {
        if (getPermissionState(ALIAS_BLUETOOTH) != com.getcapacitor.PermissionState.GRANTED) {
            requestPermissionForAlias(ALIAS_BLUETOOTH, call, "onPrintBytesPermissionResult")
            return
        }
        doPrintBytes(call)
    }

    @PermissionCallback
    private fun onPrintBytesPermissionResult(call: PluginCall) {
        if (getPermissionState(ALIAS_BLUETOOTH) == com.getcapacitor.PermissionState.GRANTED) {
            Thread { doPrintBytes(call) }.start()
        } else {
            call.reject("Izin Bluetooth ditolak", "PERMISSION_DENIED")
        }
    }

    private fun doPrintBytes(call: PluginCall) {
        val address = call.getString("address")
        val bytesBase64 = call.getString("bytesBase64")
        if (address == null || bytesBase64 == null) {
            call.reject("address dan bytesBase64 wajib diisi", "BAD_ARGS")
            return
        }

        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            call.reject("Perangkat ini tidak punya Bluetooth", "NO_ADAPTER")
            return
        }
        if (!adapter.isEnabled) {
            call.reject("Bluetooth sedang mati — nyalakan dulu", "BT_DISABLED")
            return
        }

        // Only bonded devices are searched, and the address is matched as an exact string, so the
        // caller should pass an address as returned by listPaired.
        val device = adapter.bondedDevices.firstOrNull { it.address == address }
        if (device == null) {
            call.reject("Printer tidak ditemukan di daftar perangkat yang sudah dipasangkan", "NOT_PAIRED")
            return
        }

        var socket: BluetoothSocket? = null
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()
            // Decoding happens after connecting, so malformed base64 still opens a socket first;
            // the exception then lands in the catch below.
            val data = Base64.decode(bytesBase64, Base64.DEFAULT)
            socket.outputStream.write(data)
            socket.outputStream.flush()
            val ret = JSObject()
            ret.put("ok", true)
            call.resolve(ret)
        } catch (e: Exception) {
            // Any failure, including decode or write errors, is reported with the CONNECT_FAILED
            // code.
            call.reject("Gagal terhubung ke printer: ${e.message}", "CONNECT_FAILED")
        } finally {
            // Errors from close are ignored, so the resolve or reject already sent stays the
            // call's only result.
            try {
                socket?.close()
            } catch (e: Exception) {
                // tidak ada yang bisa dilakukan kalau close gagal
            }
        }
    }
}
