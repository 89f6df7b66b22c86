package com.talvino.mobile

import app.notification.PlatformUtils
import app.notifications.DispatchHandler
import network.NetworkCallbackHandler
import embedding.FlutterFragmentActivity
import engine.FlutterEngine
import plugin.MethodChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import java.util.NoSuchElementException

class MainActivity : FlutterFragmentActivity() {
    private val networkChannelName = "com.talvino.mobile/network"
    private val notificationChannelName = "com.talvino.mobile/notifications"
    var networkChannel: MethodChannel? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: NetworkCallbackHandler? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Setup network connectivity method channel
        val dartExecutor = flutterEngine.dartExecutor
        val binaryMessenger = dartExecutor.binaryMessenger
        val networkMethodChannel = MethodChannel(
            binaryMessenger,
            networkChannelName
        )
        networkChannel = networkMethodChannel
        
        // Setup notification method channel
        val notifDartExecutor = flutterEngine.dartExecutor
        val notifBinaryMessenger = notifDartExecutor.binaryMessenger
        val notificationMethodChannel = MethodChannel(
            notifBinaryMessenger,
            notificationChannelName
        )
        
        notificationMethodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "dismissNotificationByTag" -> {
                    // A missing or non-string tag is reported to Dart as INVALID_ARGUMENT rather
                    // than a silent success.
                    val tag = call.argument<String>("tag")
                    if (tag != null) {
                        cancelNotificationsByTag(tag)
                        result.success(null)
                    } else {
                        result.error("INVALID_ARGUMENT", "tag is required", null)
                    }
                }
                "updateBadgeCount" -> {
                    updateBadgeCount()
                    result.success(null)
                }
                else -> DispatchHandler(0, this).onMethodCall(call, result)
            }
        }
        
        // Setup network connectivity monitoring
        setupNetworkMonitoring()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Create notification channels for Android 8.0+
        PlatformUtils.createNotificationChannels(applicationContext)
        
        // Handle notification intent if app was opened from notification
        handleNotificationIntent(intent)
        
        // Update badge count when activity is created
        updateBadgeCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup network callback
        val callback = networkCallback ?: return
        try {
            connectivityManager?.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            // Ignore errors during cleanup
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of intent see the newest launch, not the one from onCreate.
        setIntent(intent)
        // Handle notification intent when app is brought to foreground
        handleNotificationIntent(intent)
        // Update badge count when activity resumes
        updateBadgeCount()
    }
    
    override fun onResume() {
        super.onResume()
        // Update badge count when app resumes
        updateBadgeCount()
    }
    
    private fun updateBadgeCount() {
        PlatformUtils.resolveBadgeCount(applicationContext, null)
    }
    
    private fun handleNotificationIntent(intent: Intent?) {
        if (intent == null) return
        
        // Check if this intent came from a notification click
        try {
            val extras = intent.extras ?: return
        
        // A missing tag becomes empty, which routes to the message-id branch below.
        val tag = extras.getString("tag")?.trim() ?: ""
        
            // Check multiple ways to detect if intent came from notification
            val hasMessageId = extras.containsKey("google.message_id") || 
                          extras.containsKey("gcm.message_id") ||
                          intent.action == "FLUTTER_NOTIFICATION_CLICK"
        
        // An explicit tag takes precedence. The message id is used as a tag only when no tag extra
        // is present.
        if (tag.isNotEmpty()) {
            // Notification was tapped with a tag - dismiss all notifications with this tag
            cancelNotificationsByTag(tag)
        } else if (hasMessageId) {
            // If we have a messageId but no tag, try using messageId as tag
            val messageId = extras.getString("google.message_id") ?: extras.getString("gcm.message_id")
            // Blank message ids are ignored, so a click action without an id dismisses nothing.
            if (!messageId.isNullOrBlank()) {
                cancelNotificationsByTag(messageId)
            }
        }
        
        // Resolve badge count when notification intent is handled
        PlatformUtils.resolveBadgeCount(applicationContext, null)
        } catch (e: Throwable) {
            // Safely handle any exceptions - catch all Throwables to prevent crashes
        }
    }

    private fun setupNetworkMonitoring() {
        // Register for default network state changes
        // Wrap in try-catch to ensure app functionality even if network monitoring fails
        try {
            // A null result leaves registration skipped below without throwing.
            connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager

            // Create network callback handler with context
            val callback = NetworkCallbackHandler(this)
            networkCallback = callback

            connectivityManager?.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            // App should continue working even if network monitoring fails
        }
    }

    /**
     * Cancels all notifications with the specified tag.
     * Queries all active notifications from the system to find matching tags.
     */
    fun cancelNotificationsByTag(tag: String) {
        val notificationManager = getNotificationManager()
        // Blank or whitespace-only tags cancel nothing.
        val trimmedTag = tag.trim()
        
        // Early return if tag is empty
        if (trimmedTag.isEmpty()) {
            return
        }
        
        // Query all active notifications from the system
        try {
            // Any failure here or in the loop silently stops the remaining cancellations.
            val activeNotifications = notificationManager.activeNotifications ?: return
            
            var i = 0
            while (i < activeNotifications.size) {
                val statusBarNotification = try {
                    activeNotifications[i]
                } catch (e: ArrayIndexOutOfBoundsException) {
                    throw NoSuchElementException(e.message)
                }
                i++ // Move to next index before processing
                
                // Tag set directly on the notification
                val notificationTag = statusBarNotification.tag?.trim() ?: ""
                
                // Tag stored in the notification extras
                val extrasTag = statusBarNotification.notification?.extras?.getString("tag")?.trim() ?: ""
                
                // Check exact match on either tag, or the notification tag in another letter case
                val matches = notificationTag == trimmedTag || 
                             extrasTag == trimmedTag ||
                             (notificationTag.isNotEmpty() && notificationTag.equals(trimmedTag, ignoreCase = true))
                
                if (matches) {
                    // A tagged notification is only removed by cancel(tag, id). cancel(id) matches
                    // entries whose tag is null.
                    if (statusBarNotification.tag != null) {
                        notificationManager.cancel(
                            statusBarNotification.tag,
                            statusBarNotification.id
                        )
                    } else {
                        notificationManager.cancel(statusBarNotification.id)
                    }
                }
            }
            
            // Also cancel by a stable ID derived from the tag
            val stableId = trimmedTag.hashCode() and Int.MAX_VALUE
            // Masking with Int.MAX_VALUE clears the sign bit, so a negative hash like -5 becomes
            // 2147483643. Only a zero result is skipped.
            if (stableId > 0) {
                // Cancel without tag
                notificationManager.cancel(stableId)
                // Cancel with tag and ID
                notificationManager.cancel(trimmedTag, stableId)
            }
        } catch (e: Throwable) {
            // Ignore failures while querying or cancelling notifications
        }
    }
    
    fun getNotificationManager(): NotificationManager {
        return getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }
}
