/*
 * Registers the Bluetooth printer plug-in with the bridge before the activity's own creation runs.
 */
package id.caltatra.cashiry

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(BtPrinterPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
