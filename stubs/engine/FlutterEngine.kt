// Stand-in for the Flutter engine (it can't be had here): a messenger for the channels, and the
// display metrics the platform last reported.
package engine

import channel.Messenger

class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = Messenger()
    }

    val dartExecutor = DartExecutor()
    var displayMetrics: FloatArray? = null

    fun updateDisplayMetrics(displayId: Int, width: Float, height: Float, density: Float) {
        displayMetrics = floatArrayOf(width, height, density)
    }
}
