/*
 * Stands in for Tauri's Android library, which no registry here serves: the annotations that mark
 * a plugin, its commands, their argument classes and the methods that take Android's answers.
 */
package app.tauri.annotation

// The plugin class, with the Android permissions it may ask for, each under an alias.
annotation class TauriPlugin(val permissions: Array<Permission>)

annotation class Permission(val strings: Array<String>, val alias: String)

// A method the app's JavaScript can call by name.
annotation class Command

// A class that a command's JSON args are read into.
annotation class InvokeArg

// A method that takes an activity's result, named in Plugin.startActivityForResult.
annotation class ActivityCallback

// A method called once the user answers a permission prompt, named in requestPermissionForAlias.
annotation class PermissionCallback
