package metrics

object MetricsSettings {
    var level: Int = 0
}
