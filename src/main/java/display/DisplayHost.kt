/*
 * A MetricsTarget bound to one Flutter engine, exposed as engine.
 */
package display

import engine.FlutterEngine
import views.MetricsTarget

class DisplayHost(val engine: FlutterEngine) : MetricsTarget
