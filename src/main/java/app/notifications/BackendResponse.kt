package app.notifications

import java.net.URL

// [url] is the new endpoint of a redirect; [waitMillis] is how long the backend asks to wait.
data class BackendResponse(val code: Int, val url: URL?, val waitMillis: Long)
