package display

import W1.FlutterEngine
import views.MetricsTarget

class DisplayHost(val engine: FlutterEngine) : MetricsTarget
