/*
 * Bundles an upload's target URL, optional API key and payload.
 */
package app.notifications

import logrequest.LogRequestPayload
import java.net.URL

class BackendRequest(val url: URL, val apiKey: String?, val payload: LogRequestPayload)
