// Stand-in for Capacitor's Android bridge, which can't be had here.
package com.getcapacitor

import android.app.Activity
import android.content.pm.PackageManager
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray
import org.json.JSONObject

annotation class PluginMethod

class JSObject : JSONObject()

class JSArray : JSONArray()

/**
 * Capacitor also has PROMPT and PROMPT_WITH_RATIONALE; in this stub a permission never asked for
 * reads as DENIED.
 */
enum class PermissionState { GRANTED, DENIED }

class PluginCall(private val options: JSONObject, private val answer: (JSObject?, String?, String?) -> Unit) {
    fun getString(name: String) = options.optString(name, null)

    fun resolve(data: JSObject) = answer(data, null, null)

    fun reject(message: String, code: String) = answer(null, message, code)
}

open class Plugin {
    lateinit var activity: Activity
    private var answered: (() -> Unit)? = null

    private fun permissions(alias: String) =
        javaClass.getAnnotation(CapacitorPlugin::class.java)!!.permissions.first { it.alias == alias }.strings

    fun getPermissionState(alias: String) =
        if (permissions(alias).all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) PermissionState.GRANTED
        else PermissionState.DENIED

    fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) {
        answered = { javaClass.getDeclaredMethod(callbackName, PluginCall::class.java).apply { isAccessible = true }.invoke(this, call) }
        activity.requestPermissions(permissions(alias), 0)
    }

    fun permissionsAnswered() = answered?.also { answered = null }?.invoke()
}

open class BridgeActivity : Activity() {
    private val plugins = mutableMapOf<String, Plugin>()

    fun registerPlugin(pluginClass: Class<out Plugin>) {
        plugins[pluginClass.getAnnotation(CapacitorPlugin::class.java)!!.name] =
            pluginClass.getDeclaredConstructor().newInstance().also { it.activity = this }
    }

    fun callPlugin(pluginName: String, methodName: String, options: JSObject, answer: (JSObject?, String?, String?) -> Unit) {
        val plugin = plugins.getValue(pluginName)
        plugin.javaClass.getMethod(methodName, PluginCall::class.java).invoke(plugin, PluginCall(options, answer))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        plugins.values.forEach { it.permissionsAnswered() }
    }
}
