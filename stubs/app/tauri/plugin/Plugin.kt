/*
 * Stands in for Tauri's Android library, which no registry here serves: the base of a plugin. It
 * asks Android for the permissions that @TauriPlugin names under an alias, and starts activities
 * for a result. Android answers both through the host's activity (a permission prompt is an
 * activity too), and the host hands each answer back through onResult, which calls the plugin's
 * callback method of the name it was given.
 */
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import app.tauri.PermissionState
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin

abstract class Plugin(private val activity: Activity) {

    // Answers still to come, by request code.
    private val waiting = mutableMapOf<Int, (ActivityResult) -> Unit>()
    private var requests = 0

    private fun permissions(alias: String): Array<String> =
        javaClass.getAnnotation(TauriPlugin::class.java).permissions.first { it.alias == alias }.strings

    fun getPermissionState(alias: String): PermissionState =
        if (permissions(alias).all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            PermissionState.GRANTED
        } else {
            PermissionState.DENIED
        }

    fun requestPermissionForAlias(alias: String, invoke: Invoke, callback: String) {
        activity.requestPermissions(permissions(alias), awaiting { call(callback, PermissionCallback::class.java, invoke) })
    }

    fun startActivityForResult(invoke: Invoke, intent: Intent, callback: String) {
        activity.startActivityForResult(intent, awaiting { call(callback, ActivityCallback::class.java, invoke, it) })
    }

    fun onResult(requestCode: Int, result: ActivityResult) {
        waiting.remove(requestCode)?.invoke(result)
    }

    open fun onDestroy() {}

    private fun awaiting(then: (ActivityResult) -> Unit): Int {
        requests += 1
        waiting[requests] = then
        return requests
    }

    private fun call(name: String, kind: Class<out Annotation>, vararg args: Any) {
        val method = javaClass.declaredMethods.first { it.name == name && it.isAnnotationPresent(kind) }
        method.isAccessible = true
        method.invoke(this, *args)
    }
}
