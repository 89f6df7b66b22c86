/*
 * Reports connectivity changes to the activity's network channel as onNetworkChanged: true when a
 * network becomes available, false when one is lost.
 */
package network

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import com.talvino.mobile.MainActivity

class NetworkCallbackHandler(private val activity: MainActivity) : ConnectivityManager.NetworkCallback() {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAvailable(network: Network) = report(true)

    override fun onLost(network: Network) = report(false)

    private fun report(connected: Boolean) {
        // Network callbacks arrive off the main thread, so the call is posted to the main looper;
        // a null channel skips it.
        mainHandler.post { activity.networkChannel?.invokeMethod("onNetworkChanged", connected) }
    }
}
