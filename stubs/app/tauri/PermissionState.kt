/*
 * Stands in for Tauri's Android library, which no registry here serves: whether Android has
 * granted a plugin's permission.
 */
package app.tauri

enum class PermissionState {
    GRANTED,
    DENIED
}
