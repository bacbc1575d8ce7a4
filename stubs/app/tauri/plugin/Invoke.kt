/*
 * Stands in for Tauri's Android library, which no registry here serves: one call of a command,
 * holding its JSON args. Its answer goes back to whoever made it: resolved with data or nothing,
 * or rejected with a message and a code.
 */
package app.tauri.plugin

import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(
    private val args: String,
    private val resolved: (JSObject?) -> Unit,
    private val rejected: (message: String, code: String) -> Unit
) {

    fun <T> getArgs(cls: Class<T>): T = mapper.readValue(args, cls)

    fun d(data: JSObject) = resolved(data)

    fun c() = resolved(null)

    fun b(message: String, code: String) = rejected(message, code)

    private companion object {
        val mapper = ObjectMapper()
    }
}
