// Stand-in for the Flutter embedding's activity base (the Flutter engine can't be had here).
package embedding

import android.app.Activity
import android.os.Bundle
import engine.FlutterEngine

open class FlutterFragmentActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
