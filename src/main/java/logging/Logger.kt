/*
 * Prefixes tags with "app."; errors are logged unconditionally, debug lines only when that tag is
 * loggable.
 */
package logging

import android.util.Log

object Logger {
    fun tag(name: String) = "app.$name"

    fun error(tag: String, msg: String, throwable: Throwable) {
        Log.e(tag(tag), msg, throwable)
    }

    fun log(tag: String, format: String, arg: Any?) {
        val logTag = tag(tag)
        // The message is formatted only when it will be logged.
        if (Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, String.format(format, arg))
    }
}
