/*
 * Stands in for Tauri's Android library, which no registry here serves: the JSON object a command
 * answers with.
 */
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject()
