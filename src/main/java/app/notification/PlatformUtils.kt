/*
 * Collects static platform helpers: typeface creation from streams and font resources, Flutter
 * Pigeon channel registration for WebView instance-manager, asset-manager and view calls, launcher
 * badge and notification-channel handling, conversion of push messages between maps and bundles,
 * and small view, scroll, edge-effect and byte-stream utilities. On the badge path,
 * cancelNotificationsWithTags calls resolveBadgeCount, which calls countActiveNotifications and
 * then setBadgeCount, so every cancellation ends by recounting and republishing the badge.
 * toPushMessage and pushMessageToMap convert in opposite directions and share bundle keys such as
 * collapse_key, google.to, message_type and google.ttl. Most notification helpers catch every
 * Throwable, so a failing platform path returns a fallback instead of reaching the caller.
 */
package app.notification

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EdgeEffect
import badge.BadgeException
import badge.BadgeUpdater
import channel.Messenger
import channels.ChannelSetup
import codec.PigeonCodec
import com.talvino.mobile.R
import collection.IndexedArrayMap
import completion.CompletionTarget
import coroutines.CoroutineBlock
import dispatch.Dispatch
import display.DisplayHost
import edgeeffect.EdgeEffectApi31
import edgeeffect.EdgeEffectPull
import fontres.FamilyResourceEntry
import fonts.FontEntry
import fonts.FontFileUtils
import functions.TwoArgBlock
import intercept.Interception
import messaging.PigeonChannel
import messaging.PushMessage
import messaging.ReadableStream
import orientation.AxisHelper
import recycler.ItemLayoutParams
import recycler.ScrollLayoutManager
import recycler.ScrollState
import result.FailureValue
import result.UnitValue
import tooltip.TooltipApi26
import tooltip.TooltipHandler
import viewcompat.InsetsBuilderApi29
import viewcompat.InsetsBuilderApi30
import viewcompat.InsetsBuilderApi31
import viewcompat.InsetsBuilderApi34
import viewcompat.InsetsBuilderBase
import viewcompat.UnhandledKeyListener
import viewcompat.UnhandledKeyTracker
import viewcompat.WindowInsetsState
import views.MetricsTarget
import views.ViewPredicate
import webview.AssetManagerHandler
import webview.InstanceManager
import webview.InstanceManagerApi
import webview.InstanceManagerHandler
import webview.ProxyApi
import webview.ViewApiHandler
import windowinsets.InsetsCalculator
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Objects
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base for typeface factories. Subclasses supply writeBytes, createFromFamilyEntry and
 * createFromFontInfo. The open methods give a default path that fills a file with font data, loads
 * it with Typeface.createFromFile, and then deletes the file.
 */
abstract class PlatformUtils {

    constructor()

    constructor(mode: Int)

    /**
     * The default always throws. Only a subclass that overrides it may be used for this call, so
     * callers must choose the factory before calling.
     */
    open fun createFromFontInfoWithFallback(context: Context, fonts: List<*>, style: Int): Typeface? {
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    /**
     * Gets a file from the context-based helper and returns null if it has none. It then fills the
     * file from the stream and loads the typeface from the file's path. A false result from the
     * fill gives null without loading. A RuntimeException also gives null, while any other
     * Throwable is rethrown. The file is deleted on every exit path, so no copy is left behind
     * whatever the outcome.
     */
    open fun createFromInputStream(context: Context, stream: InputStream): Typeface? {
        val file: File = FontFileUtils.getTempFile(context) ?: return null
        val typeface: Typeface?
        try {
            typeface = if (!FontFileUtils.copyToFile(file, stream)) null else Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            file.delete()
            return null
        } catch (e: Throwable) {
            file.delete()
            throw e
        }
        file.delete()
        return typeface
    }

    /**
     * Uses the same file, load and delete flow as createFromInputStream, but fills the file from
     * the resource id. The path and style parameters are not read here.
     */
    open fun createFromResourcesFontFile(context: Context, resources: Resources, id: Int, path: String?, style: Int): Typeface? {
        val file: File = FontFileUtils.getTempFile(context) ?: return null
        val typeface: Typeface?
        try {
            typeface = if (!FontFileUtils.copyToFile(file, resources, id)) null else Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            file.delete()
            return null
        } catch (e: Throwable) {
            file.delete()
            throw e
        }
        file.delete()
        return typeface
    }

    // Picks the entry closest to the requested weight (bit 0: bold) and slant (bit 1: italic).
    open fun findBestMatch(entries: Array<FontEntry>, style: Int): FontEntry? {
        // Bit 0 of style picks the target weight: 400 when clear, 700 when set.
        val weight = if ((style and Typeface.BOLD) == 0) 400 else 700
        val italic = (style and Typeface.ITALIC) != 0
        var best: FontEntry? = null
        var bestScore = Int.MAX_VALUE
        for (entry in entries) {
            // Weight distance counts double and a slant mismatch adds only 1, so weight dominates.
            // For style 1 (bold, upright), an upright 600 entry scores 100*2+0 = 200 and an italic
            // 700 entry scores 0+1 = 1, so the italic 700 wins.
            val score = Math.abs(entry.weight - weight) * 2 + (if (entry.italic == italic) 0 else 1)
            // The strict comparison keeps the earliest entry when scores tie. An empty array
            // leaves best at null, and null is returned.
            if (best == null || bestScore > score) {
                best = entry
                bestScore = score
            }
        }
        return best
    }

    @Throws(IOException::class)
    abstract fun writeBytes(bytes: ByteArray, offset: Int, length: Int)

    /**
     * Subclass hook that builds a typeface from a resource family entry. The nullable return lets
     * an implementation report that it could build nothing.
     */
    abstract fun createFromFamilyEntry(context: Context, entry: FamilyResourceEntry, resources: Resources, style: Int): Typeface?

    abstract fun createFromFontInfo(context: Context, entries: Array<FontEntry>, style: Int): Typeface?

    companion object {
        @JvmField
        var initialized: Boolean = false

        @JvmField
        var cachedMethod: Method? = null

        // Registers handlers on the two instance-manager channel names, both using the codec taken
        // from InstanceManagerApi. The integer passed with the manager tells each handler which
        // call it serves: 0 for removeStrongReference and 1 for clear. A null manager sets null
        // handlers on both names.
        @JvmStatic
        fun setUpInstanceManagerHandlers(binaryMessenger: Messenger, instanceManager: InstanceManager?) {
            val codecHolder = InstanceManagerApi.codec
            val removeChannel = PigeonChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                codecHolder.get(), null)
            if (instanceManager != null) removeChannel.setHandler(InstanceManagerHandler(instanceManager, 0)) else removeChannel.setHandler(null)
            val clearChannel = PigeonChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.clear", codecHolder.get(), null)
            if (instanceManager != null) clearChannel.setHandler(InstanceManagerHandler(instanceManager, 1)) else clearChannel.setHandler(null)
        }

        @JvmStatic
        fun setUpAssetManagerHandlers(binaryMessenger: Messenger, proxyApi: ProxyApi?) {
            val registrar = proxyApi?.registrar
            // A ProxyApi with a registrar supplies its own codec, and anything else falls back to
            // a fresh PigeonCodec(3). The three channels (instance, list, getAssetFilePathByName)
            // map to handler indices 0, 1 and 2. The name strings are what incoming messages are
            // routed by, so they must match the sender's names exactly.
            val codec = if (registrar != null) registrar.codec() else PigeonCodec(3)
            val instanceChannel = PigeonChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.instance", codec, null)
            if (proxyApi != null) instanceChannel.setHandler(AssetManagerHandler(proxyApi, 0)) else instanceChannel.setHandler(null)
            val listChannel = PigeonChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.list", codec, null)
            if (proxyApi != null) listChannel.setHandler(AssetManagerHandler(proxyApi, 1)) else listChannel.setHandler(null)
            val pathChannel = PigeonChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.getAssetFilePathByName", codec, null)
            if (proxyApi != null) pathChannel.setHandler(AssetManagerHandler(proxyApi, 2)) else pathChannel.setHandler(null)
        }

        @JvmStatic
        fun setUpViewHandlers(binaryMessenger: Messenger, proxyApi: ProxyApi?) {
            val registrar = proxyApi?.registrar
            // Codec choice works the same as for the asset manager. The handler indices follow
            // registration order: 0 scrollTo, 1 scrollBy, 2 getScrollPosition, 3 vertical scroll
            // bar, 4 horizontal scroll bar, 5 over-scroll mode, 6 zero-insets listener. Reordering
            // these lines without changing the indices would send calls to the wrong operation.
            val codec = if (registrar != null) registrar.codec() else PigeonCodec(3)
            val scrollToChannel = PigeonChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.View.scrollTo", codec, null)
            if (proxyApi != null) scrollToChannel.setHandler(ViewApiHandler(proxyApi, 0)) else scrollToChannel.setHandler(null)
            val scrollByChannel = PigeonChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.View.scrollBy", codec, null)
            if (proxyApi != null) scrollByChannel.setHandler(ViewApiHandler(proxyApi, 1)) else scrollByChannel.setHandler(null)
            val positionChannel = PigeonChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.View.getScrollPosition", codec, null)
            if (proxyApi != null) positionChannel.setHandler(ViewApiHandler(proxyApi, 2)) else positionChannel.setHandler(null)
            val verticalChannel = PigeonChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setVerticalScrollBarEnabled", codec, null)
            if (proxyApi != null) verticalChannel.setHandler(ViewApiHandler(proxyApi, 3)) else verticalChannel.setHandler(null)
            val horizontalChannel = PigeonChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setHorizontalScrollBarEnabled", codec, null)
            if (proxyApi != null) horizontalChannel.setHandler(ViewApiHandler(proxyApi, 4)) else horizontalChannel.setHandler(null)
            val overScrollChannel = PigeonChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.View.setOverScrollMode", codec, null)
            if (proxyApi != null) overScrollChannel.setHandler(ViewApiHandler(proxyApi, 5)) else overScrollChannel.setHandler(null)
            val insetsChannel = PigeonChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.View.setInsetListenerToSetInsetsToZero", codec, null)
            if (proxyApi != null) insetsChannel.setHandler(ViewApiHandler(proxyApi, 6)) else insetsChannel.setHandler(null)
        }

        @JvmStatic
        fun startCancellable(block: TwoArgBlock, receiver: CompletionTarget, completion: CompletionTarget) {
            // Creates the coroutine from block with receiver and completion, wraps it through
            // Interception.intercepted, and resumes it with the unit value through
            // Dispatch.resumeCancellable. If any of these steps throws, completion first receives
            // a FailureValue holding the exception, and then the exception is rethrown to the
            // caller as well.
            try {
                val continuation = Interception.intercepted((block as CoroutineBlock).create(receiver, completion))
                Dispatch.resumeCancellable(UnitValue.INSTANCE, continuation)
            } catch (e: Throwable) {
                completion.resumeWith(failure(e))
                throw e
            }
        }

        @JvmStatic
        fun resolveBadgeCount(context: Context, fromFirebase: Int?): Int {
            // The badge is the number of counted active notifications, raised to fromFirebase only
            // when that value is positive. With actual 2 and fromFirebase 5 the badge is 5; with
            // fromFirebase null or 0 it is 2. The value is published before it is returned. The
            // return is not clamped, while setBadgeCount clamps, so 1200 is returned but 999 is
            // shown.
            val actual = countActiveNotifications(context)
            val badge = if (fromFirebase != null && fromFirebase > 0) max(actual, fromFirebase) else actual
            setBadgeCount(context, badge)
            return badge
        }

        @JvmStatic
        fun throwIfFailure(value: Any?) {
            if (value is FailureValue) throw value.exception
        }

        // Reads the stream to its end into a deque of chunks that grow in size, then joins them
        // with combineChunks. The first chunk is 128 bytes, because highestOneBit(0)*2 is 0 and
        // max lifts it to 128. Chunks then grow four-fold below 4096 and double from there: 128,
        // 512, 2048, 8192, 16384 and so on. The total is capped at 2147483639 bytes.
        @JvmStatic
        @Throws(IOException::class)
        fun readAllBytes(stream: ReadableStream): ByteArray {
            val chunks = ArrayDeque<ByteArray>(20)
            var bufferSize = min(8192, max(128, Integer.highestOneBit(0) * 2))
            var total = 0
            while (total < 2147483639) {
                val chunkSize = min(bufferSize, 2147483639 - total)
                val chunk = ByteArray(chunkSize)
                chunks.add(chunk)
                var offset = 0
                while (offset < chunkSize) {
                    val read = stream.read(chunk, offset, chunkSize - offset)
                    if (read == -1) {
                        // End of stream can arrive partway through a chunk. The running total, not
                        // the chunk sizes, tells combineChunks how many bytes are real, and the
                        // unfilled tail of the last chunk is dropped there.
                        return combineChunks(chunks, total)
                    }
                    offset += read
                    total += read
                }
                // Growth is computed as a Long and clamped to the Int range. This keeps a very
                // large buffer from wrapping to a negative size.
                val grown = bufferSize.toLong() * (if (bufferSize < 4096) 4 else 2)
                bufferSize = if (grown > Int.MAX_VALUE.toLong()) {
                    Int.MAX_VALUE
                } else if (grown < Int.MIN_VALUE.toLong()) {
                    Int.MIN_VALUE
                } else {
                    grown.toInt()
                }
            }
            // This point is reached only when the cap is hit. One extra read tells an input of
            // exactly the cap size apart from a larger one, and only the larger one raises
            // OutOfMemoryError.
            if (stream.read() != -1) {
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }
            return combineChunks(chunks, 2147483639)
        }

        @JvmStatic
        fun containsMatchingView(view: View?, predicate: ViewPredicate): Boolean {
            if (view == null) return false
            if (predicate.matches(view)) return true
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    if (containsMatchingView(view.getChildAt(i), predicate)) {
                        return true
                    }
                }
                return false
            }
            return false
        }

        @JvmStatic
        fun toJsonValue(value: Any?): Any? {
            if (value == null) return JSONObject.NULL
            if (value is JSONArray) return value
            if (value is JSONObject) return value
            if (value == JSONObject.NULL) return value
            try {
                if (value is Collection<*>) {
                    val array = JSONArray()
                    for (item in value) {
                        array.put(toJsonValue(item))
                    }
                    return array
                }
                if (value.javaClass.isArray) {
                    val array = JSONArray()
                    val length = java.lang.reflect.Array.getLength(value)
                    for (i in 0 until length) {
                        array.put(toJsonValue(java.lang.reflect.Array.get(value, i)))
                    }
                    return array
                }
                if (value is Map<*, *>) {
                    val obj = JSONObject()
                    for (entry in value.entries) {
                        obj.put(entry.key as String, toJsonValue(entry.value))
                    }
                    return obj
                }
                if (value is Boolean || value is Byte || value is Char || value is Double
                    || value is Float || value is Int || value is Long || value is Short) {
                    return value
                }
                if (value is String) return value
                if (value.javaClass.getPackage().name.startsWith("java.")) {
                    return value.toString()
                }
            } catch (_: Exception) {}
            return null
        }

        @JvmStatic
        fun setBadgeCount(context: Context, count: Int) {
            // Clamps the count to 0..999, so -3 becomes 0 and 1500 becomes 999, and stores it in
            // private preferences under last_badge_count. It then sends that same value through
            // each launcher mechanism in turn. Every mechanism has its own catch, so a missing
            // provider or a refused broadcast never stops the ones after it.
            val appContext = context.applicationContext
            val safeCount = count.coerceIn(0, 999)

            try { appContext.getSharedPreferences("demoshop_badge_prefs", Context.MODE_PRIVATE).edit().putInt("last_badge_count", safeCount.coerceAtLeast(0)).apply() } catch (_: Throwable) {}

            val appPackage = appContext.packageName
            // The class name comes from this package's launch intent. When no intent or component
            // resolves, a fixed activity name is used so that every later extra and provider row
            // still carries a class.
            val className = try { val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName); launchIntent?.component?.className ?: "com.demoshop.mobile.MainActivity" } catch (_: Throwable) { "com.demoshop.mobile.MainActivity" }

            try {
                // Both branches go through BadgeUpdater.applyOrThrow, and a count of zero is
                // passed as 0. A BadgeException is only logged, and only when the ShortcutBadger
                // tag is loggable at debug level.
                if (safeCount > 0) {
                    try { BadgeUpdater.applyOrThrow(appContext, safeCount) } catch (e: BadgeException) { if (Log.isLoggable("ShortcutBadger", Log.DEBUG)) Log.d("ShortcutBadger", "Unable to execute badge", e) }
                } else {
                    try { BadgeUpdater.applyOrThrow(appContext, 0) } catch (e: BadgeException) { if (Log.isLoggable("ShortcutBadger", Log.DEBUG)) Log.d("ShortcutBadger", "Unable to execute badge", e) }
                }
            } catch (_: Throwable) {}

            // Generic badge broadcast that carries the count, package and class as extras.
            try { appContext.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE").apply { putExtra("badge_count", safeCount); putExtra("badge_count_package_name", appPackage); putExtra("badge_count_class_name", className) }) } catch (_: Throwable) {}

            // Update first, insert second. Rows are matched on package and class, and a new row is
            // inserted only when nothing matched and the count is positive. Clearing the badge
            // therefore never creates a row.
            try {
                val samsungUri = Uri.parse("content://com.sec.badge/apps")
                val values = ContentValues().apply { put("badgecount", safeCount) }
                val where = "package=? AND class=?"
                val updated = appContext.contentResolver.update(samsungUri, values, where, arrayOf(appPackage, className))
                if (updated == 0 && safeCount > 0) {
                    values.put("package", appPackage); values.put("class", className)
                    appContext.contentResolver.insert(samsungUri, values)
                }
            } catch (_: Throwable) {}

            // Each of these launcher providers gets the same change_badge call with package, class
            // and badgenumber. A provider that is absent on the device throws, and the loop moves
            // on to the next one.
            val transsionAuthorities = arrayOf("content://com.transsion.hilauncher.unreadprovider", "content://com.transsion.XOSLauncher.unreadprovider", "content://com.transsion.itel.launcher.unreadprovider")
            transsionAuthorities.forEach { auth ->
                try {
                    val extras = Bundle().apply { putString("package", appPackage); putString("class", className); putInt("badgenumber", safeCount) }
                    appContext.contentResolver.call(Uri.parse(auth), "change_badge", null, extras)
                } catch (_: Throwable) {}
            }

            val hwAuthorities = arrayOf("content://com.huawei.android.launcher.settings/badge/", "content://com.hihonor.android.launcher.settings/badge/")
            // Same change_badge call and bundle as the previous loop, sent to two further provider
            // authorities.
            hwAuthorities.forEach { auth ->
                try {
                    val extras = Bundle().apply { putString("package", appPackage); putString("class", className); putInt("badgenumber", safeCount) }
                    appContext.contentResolver.call(Uri.parse(auth), "change_badge", null, extras)
                } catch (_: Throwable) {}
            }

            // This provider call carries only the count, under app_badge_count.
            try { appContext.contentResolver.call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, Bundle().apply { putInt("app_badge_count", safeCount) }) } catch (_: Throwable) {}

            try { appContext.sendBroadcast(Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply { putExtra("packageName", appPackage); putExtra("className", className); putExtra("notificationNum", safeCount) }) } catch (_: Throwable) {}

            // This broadcast expects the count as a string plus a show flag. A count of 0 sends an
            // empty message with SHOW_MESSAGE set to false, which keeps a zero from being
            // displayed.
            try { appContext.sendBroadcast(Intent("com.sonyericsson.home.action.UPDATE_BADGE").apply { putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", appPackage); putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", className); putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", if (safeCount > 0) safeCount.toString() else ""); putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", safeCount > 0) }) } catch (_: Throwable) {}
        }

        @JvmStatic
        fun updateWindowMetrics(context: Context?, target: MetricsTarget) {
            // Works only when an Activity can be found by unwrapping the context; otherwise it
            // returns without doing anything. On API 30 and above the bounds come from
            // maximumWindowMetrics. Below that they come from the default display's real size,
            // anchored at 0,0.
            val activity = findActivity(context) ?: return
            val sdk = Build.VERSION.SDK_INT
            val bounds: Rect
            if (sdk >= Build.VERSION_CODES.R) {
                bounds = activity.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
            } else {
                val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = windowManager.defaultDisplay
                val point = Point()
                display.getRealSize(point)
                bounds = Rect(0, 0, point.x, point.y)
            }
            val insets: WindowInsetsState
            if (sdk >= Build.VERSION_CODES.R) {
                if (sdk < Build.VERSION_CODES.R) {
                    throw Exception("Incompatible SDK version")
                }
                insets = InsetsCalculator.INSTANCE.currentInsets(activity)
            } else {
                val builder = if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) InsetsBuilderApi34() else if (sdk >= Build.VERSION_CODES.S) InsetsBuilderApi31() else if (sdk >= Build.VERSION_CODES.R) InsetsBuilderApi30() else if (sdk >= Build.VERSION_CODES.Q) InsetsBuilderApi29() else InsetsBuilderBase()
                insets = builder.build()
            }

            val left = bounds.left
            val top = bounds.top
            val right = bounds.right
            val bottom = bounds.bottom
            // Bounds must not be inverted. Otherwise an IllegalArgumentException reports the
            // offending pair of edges.
            if (left > right) {
                throw IllegalArgumentException("Left must be less than or equal to right, left: $left, right: $right")
            }
            if (top > bottom) {
                throw IllegalArgumentException("top must be less than or equal to bottom, top: $top, bottom: $bottom")
            }
            // Width and height are passed as pixel floats, so bounds 0,0,1080,2400 give 1080f and
            // 2400f. The !! on context cannot throw here, because findActivity returned an
            // Activity, which it does only for a non-null context. The cast to DisplayHost throws
            // if target is anything else.
            val width = Rect(left, top, right, bottom).width().toFloat()
            val height = Rect(left, top, right, bottom).height().toFloat()
            val density = context!!.resources.displayMetrics.density
            (target as DisplayHost).engine.updateDisplayMetrics(0, width, height, density)
        }

        @JvmStatic
        fun cancelNotificationsWithTags(context: Context, tags: List<String>): Int {
            val appContext = context.applicationContext
            if (tags.isEmpty()) return resolveBadgeCount(appContext, null)
            try {
                val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.activeNotifications?.forEach { status ->
                    val tagPart = status.tag?.trim().orEmpty().lowercase(Locale.ROOT)
                    val msgTagPart = status.notification?.extras?.getString("tag")?.trim().orEmpty().lowercase(Locale.ROOT)
                    val matches = tags.any { id -> val key = id.lowercase(Locale.ROOT); (tagPart.isNotEmpty() && tagPart.startsWith(key)) || (msgTagPart.isNotEmpty() && msgTagPart.startsWith(key)) }
                    // A tagged notification can only be cancelled with the same tag and id pair it
                    // was posted with. Untagged notifications are cancelled by id alone.
                    if (matches) { if (status.tag != null) nm.cancel(status.tag, status.id) else nm.cancel(status.id) }
                }
            } catch (_: Throwable) {}
            // Runs even when the cancel loop failed partway, so the badge always reflects what is
            // still showing.
            return resolveBadgeCount(appContext, null)
        }

        @JvmStatic
        fun combineChunks(chunks: ArrayDeque<*>, totalLength: Int): ByteArray {
            if (chunks.isEmpty()) {
                return ByteArray(0)
            }
            val first = chunks.remove() as ByteArray
            if (first.size == totalLength) {
                // When the first chunk is exactly the requested size, it is returned as is,
                // without copying.
                return first
            }
            var remaining = totalLength - first.size
            val result = Arrays.copyOf(first, totalLength)
            while (remaining > 0) {
                val next = chunks.remove() as ByteArray
                val count = min(remaining, next.size)
                System.arraycopy(next, 0, result, totalLength - remaining, count)
                remaining -= count
            }
            return result
        }

        @JvmStatic
        fun getScrollDeltaEnd(state: ScrollState, helper: AxisHelper, startView: View?, endView: View?, layoutManager: ScrollLayoutManager, flag: Boolean): Int {
            if (layoutManager.childCount() == 0 || state.itemCount() == 0 || startView == null || endView == null) {
                return 0
            }
            if (!flag) {
                return abs((startView.layoutParams as ItemLayoutParams).position - (endView.layoutParams as ItemLayoutParams).position) + 1
            }
            val extent = helper.endOf(endView) - helper.startOf(startView)
            return min(helper.totalSpace(), extent)
        }

        @JvmStatic
        fun getScrollDeltaStart(state: ScrollState, helper: AxisHelper, startView: View?, endView: View?, layoutManager: ScrollLayoutManager, flag: Boolean): Int {
            if (layoutManager.childCount() == 0 || state.itemCount() == 0 || startView == null || endView == null) {
                return 0
            }
            if (flag) {
                val laidOutArea = helper.endOf(endView) - helper.startOf(startView)
                val laidOutRange = abs((startView.layoutParams as ItemLayoutParams).position - (endView.layoutParams as ItemLayoutParams).position) + 1
                return (laidOutArea.toFloat() / laidOutRange * state.itemCount()).toInt()
            }
            return state.itemCount()
        }

        @JvmStatic
        fun failure(exception: Throwable): FailureValue {
            return FailureValue(exception)
        }

        @JvmStatic
        fun handleUnhandledKeyEvent(view: View, event: KeyEvent): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                var tracker = view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyTracker?
                var reference: Reference<*>? = null
                // Created lazily on the first event for this view, so views that never get an
                // event carry no tracker.
                if (tracker == null) {
                    tracker = UnhandledKeyTracker()
                    tracker.trackedViews = null
                    tracker.capturedKeys = null
                    tracker.lastEvent = null
                    view.setTag(R.id.tag_unhandled_key_event_manager, tracker)
                }
                val lastEvent = tracker.lastEvent
                // This is an identity check, not equals. A second dispatch of the same event
                // object is skipped and returns false.
                if (lastEvent == null || lastEvent.get() !== event) {
                    tracker.lastEvent = WeakReference(event)
                    if (tracker.capturedKeys == null) {
                        tracker.capturedKeys = SparseArray()
                    }
                    val capturedKeys = tracker.capturedKeys
                    // On key up (action 1), a view captured for this key code is taken out of the
                    // map. The capture therefore ends with the release, while the reference is
                    // still used for this event.
                    if (event.action == KeyEvent.ACTION_UP) {
                        val indexOfKey = capturedKeys.indexOfKey(event.keyCode)
                        if (indexOfKey >= 0) {
                            reference = capturedKeys.valueAt(indexOfKey)
                            capturedKeys.removeAt(indexOfKey)
                        }
                    }
                    // On key down, or on key up with nothing captured, the map is only read, not
                    // changed.
                    if (reference == null) {
                        reference = capturedKeys.get(event.keyCode)
                    }
                    if (reference != null) {
                        val target = reference.get() as View?
                        if (target != null && target.isAttachedToWindow) {
                            val listeners = target.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                            if (listeners != null) {
                                val last = listeners.size - 1
                                for (i in last downTo 0) {
                                    if ((listeners[i] as UnhandledKeyListener).onUnhandledKey(target, event)) break
                                }
                            }
                        }
                        return true
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun createNotificationChannels(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            try {
                val appContext = context.applicationContext
                val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

                // Nom de l'application, avec repli si indisponible ou vide.
                val appName = try {
                    appContext.getString(R.string.app_name)
                } catch (_: Throwable) {
                    "Demoshop"
                }.ifBlank { "Notifications" }

                try { ChannelSetup.cleanUpChannels(nm) } catch (_: Throwable) {}

                val soundUri      = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
                val audioAttrs    = android.media.AudioAttributes.Builder()
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).build()

                com.dexterous.flutterlocalnotifications.a_2.m()
                val channel = ChannelSetup.createAlertChannel("Alertes & Commandes — $appName")
                channel.description = "Notifications instantanées de commandes, livraisons et messages ($appName)"
                ChannelSetup.applyLights(channel)
                ChannelSetup.applyVibration(channel)
                // Pattern values are milliseconds, alternating off and on, starting with a 0 ms
                // delay: 250 on, 120 off, 250 on, 120 off, 350 on.
                channel.vibrationPattern = longArrayOf(0, 250, 120, 250, 120, 350)
                ChannelSetup.applyBadge(channel)
                // Sound, vibration and lights are all set before createNotificationChannel,
                // because the app cannot change these settings on an existing channel after
                // creation.
                channel.setSound(soundUri, audioAttrs)
                ChannelSetup.applyLockscreen(channel)
                nm.createNotificationChannel(channel)

                // Canal des appels vocaux : sonnerie, ou son de notification à défaut.
                val ringtoneUri   = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE) ?: soundUri
                val ringtoneAttrs = android.media.AudioAttributes.Builder()
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                com.dexterous.flutterlocalnotifications.a_2.m()
                val ringtoneChannel = ChannelSetup.createCallChannel("Appels vocaux — $appName")
                ringtoneChannel.description = "Appels vocaux entrants en temps réel ($appName)"
                ChannelSetup.applyLights(ringtoneChannel)
                ChannelSetup.applyVibration(ringtoneChannel)
                // Three 600 ms pulses separated by 300 ms pauses, with no initial delay.
                ringtoneChannel.vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 600)
                ChannelSetup.applyBadge(ringtoneChannel)
                // Falls back to the notification sound when the device has no default ringtone, so
                // the call channel always has a sound.
                ringtoneChannel.setSound(ringtoneUri, ringtoneAttrs)
                ChannelSetup.applyLockscreen(ringtoneChannel)
                nm.createNotificationChannel(ringtoneChannel)
            } catch (_: Throwable) {}
        }

        @JvmStatic
        @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        fun createProviderFactory(): InvocationHandler {
            val classLoader: ClassLoader?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                classLoader = WebView.getWebViewClassLoader()
            } else {
                val factory: Any? = try {
                    val getFactory = WebView::class.java.getDeclaredMethod("getFactory")
                    getFactory.isAccessible = true
                    getFactory.invoke(null)
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException(e)
                } catch (e: InvocationTargetException) {
                    throw RuntimeException(e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(e)
                }
                classLoader = factory!!.javaClass.classLoader
            }
            return Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader)
                .getDeclaredMethod("createWebViewProviderFactory").invoke(null) as InvocationHandler
        }

        @JvmStatic
        fun countActiveNotifications(context: Context): Int = try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm?.activeNotifications?.count { (it.notification?.flags ?: 0) and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_FOREGROUND_SERVICE or Notification.FLAG_GROUP_SUMMARY) == 0 } ?: 0
        } catch (_: Throwable) { 0 }

        @JvmStatic
        fun findActivity(context: Context?): Activity? {
            if (context == null) return null
            if (context is Activity) return context
            if (context is ContextWrapper) return findActivity(context.baseContext)
            return null
        }

        @JvmStatic
        fun edgeEffectDistance(effect: EdgeEffect): Float {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return EdgeEffectApi31.distance(effect)
            }
            return 0.0f
        }

        // Builds a push message from a method-call argument map. arguments["message"] must be a
        // map whose "to" is present and not empty; otherwise it throws NullPointerException or
        // IllegalArgumentException. Optional fields go into bundle under wire keys. Data entries
        // are copied into extras first and bundle is merged over them, so a data key equal to a
        // wire key, such as collapse_key, is overwritten.
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun toPushMessage(arguments: Map<*, *>): PushMessage {
            val message = arguments["message"]
            Objects.requireNonNull(message)
            val messageMap = message as Map<*, *>
            val to = messageMap["to"]
            Objects.requireNonNull(to)
            val recipient = to as String
            val bundle = Bundle()
            val data = IndexedArrayMap<String, String>(0)
            if (TextUtils.isEmpty(recipient)) {
                throw IllegalArgumentException("Invalid to: " + recipient)
            }
            bundle.putString("google.to", recipient)
            val collapseKey = messageMap["collapseKey"] as String?
            val messageId = messageMap["messageId"] as String?
            val messageType = messageMap["messageType"] as String?
            val ttl = messageMap["ttl"] as Int?
            val dataMap = messageMap["data"] as Map<String, String>?
            if (collapseKey != null) bundle.putString("collapse_key", collapseKey)
            if (messageType != null) bundle.putString("message_type", messageType)
            if (messageId != null) bundle.putString("google.message_id", messageId)
            // The TTL is stored as a string, so 60 becomes "60". pushMessageToMap parses it back
            // to an Int.
            if (ttl != null) bundle.putString("google.ttl", ttl.toString())
            if (dataMap != null) {
                data.clear()
                data.putAll(dataMap)
            }
            val extras = Bundle()
            val cursor = data.entries.iterator()
            while (true) {
                if (!cursor.hasNext()) break
                cursor.next()
                extras.putString(cursor.key as String, cursor.value as String)
            }
            extras.putAll(bundle)
            bundle.remove("from")
            return PushMessage(extras)
        }

        @JvmStatic
        fun singletonListOf(element: Any?): List<Any?> {
            return Collections.singletonList(element)
        }

        @JvmStatic
        fun interleave(first: String, second: String): String {
            val diff = first.length - second.length
            if (diff < 0 || diff > 1) {
                throw IllegalArgumentException("Invalid input received")
            }
            val builder = StringBuilder(second.length + first.length)
            for (i in 0 until first.length) {
                builder.append(first[i])
                if (second.length > i) {
                    builder.append(second[i])
                }
            }
            return builder.toString()
        }

        @JvmStatic
        fun pullEdgeEffect(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return EdgeEffectApi31.pullDistance(effect, deltaDistance, displacement)
            }
            EdgeEffectPull.pull(effect, deltaDistance, displacement)
            return deltaDistance
        }

        @JvmStatic
        fun pushMessageToMap(message: PushMessage): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()
            val data = HashMap<String, Any?>()
            if (message.bundle.getString("collapse_key") != null) map["collapseKey"] = message.bundle.getString("collapse_key")
            if (message.bundle.getString("from") != null) map["from"] = message.bundle.getString("from")
            if (message.bundle.getString("google.to") != null) map["to"] = message.bundle.getString("google.to")
            if (message.messageId() != null) map["messageId"] = message.messageId()
            if (message.bundle.getString("message_type") != null) map["messageType"] = message.bundle.getString("message_type")
            if (!message.dataMap().isEmpty()) {
                for (entry in message.dataMap().entries) {
                    data[entry.key as String] = entry.value
                }
            }
            map["data"] = data
            val bundle: BaseBundle = message.bundle
            val ttlValue = bundle.get("google.ttl")
            val ttl = if (ttlValue is Int) {
                ttlValue
            } else if (ttlValue is String) {
                try {
                    Integer.parseInt(ttlValue)
                } catch (e: NumberFormatException) {
                    Log.w("FirebaseMessaging", "Invalid TTL: " + ttlValue)
                    0
                }
            } else {
                0
            }
            map["ttl"] = ttl
            val sentValue = bundle.get("google.sent_time")
            val sentTime = if (sentValue is Long) {
                sentValue
            } else if (sentValue is String) {
                try {
                    java.lang.Long.parseLong(sentValue)
                } catch (e: NumberFormatException) {
                    Log.w("FirebaseMessaging", "Invalid sent time: " + sentValue)
                    0L
                }
            } else {
                0L
            }
            map["sentTime"] = sentTime
            // Notification fields are split into top-level text fields and an "android" sub-map,
            // and only non-null values are added. Localization argument arrays become lists, and
            // link becomes its string form.
            if (message.notificationPayload() != null) {
                val notification = message.notificationPayload()
                val notificationMap = HashMap<String, Any?>()
                val androidMap = HashMap<String, Any?>()
                notification.title?.let { notificationMap["title"] = it }
                notification.titleLocKey?.let { notificationMap["titleLocKey"] = it }
                notification.titleLocArgs?.let { notificationMap["titleLocArgs"] = Arrays.asList(*it) }
                notification.body?.let { notificationMap["body"] = it }
                notification.bodyLocKey?.let { notificationMap["bodyLocKey"] = it }
                notification.bodyLocArgs?.let { notificationMap["bodyLocArgs"] = Arrays.asList(*it) }
                notification.channelId?.let { androidMap["channelId"] = it }
                notification.clickAction?.let { androidMap["clickAction"] = it }
                notification.color?.let { androidMap["color"] = it }
                notification.icon?.let { androidMap["smallIcon"] = it }
                val imageUrl = notification.imageUrl
                // imageUrl is added only when parsing yields a Uri, and it is stored as that
                // parsed Uri's string.
                if ((if (imageUrl != null) Uri.parse(imageUrl) else null) != null) {
                    androidMap["imageUrl"] = Uri.parse(imageUrl).toString()
                }
                notification.link?.let { androidMap["link"] = it.toString() }
                notification.notificationCount?.let { androidMap["count"] = it }
                notification.notificationPriority?.let { androidMap["priority"] = it }
                notification.sound?.let { androidMap["sound"] = it }
                notification.ticker?.let { androidMap["ticker"] = it }
                notification.visibility?.let { androidMap["visibility"] = it }
                notification.tag?.let { androidMap["tag"] = it }
                notificationMap["android"] = androidMap
                map["notification"] = notificationMap
            }
            return map
        }

        @JvmStatic
        @Throws(BadgeException::class)
        fun sendExplicitBroadcast(context: Context, intent: Intent) {
            var receivers: List<*>? = context.packageManager.queryBroadcastReceivers(intent, 0)
            if (receivers == null) {
                receivers = Collections.EMPTY_LIST
            }
            if (receivers!!.size == 0) {
                throw BadgeException("unable to resolve intent: " + intent.toString())
            }
            for (info in receivers) {
                val copy = Intent(intent)
                if (info != null) {
                    copy.setPackage((info as ResolveInfo).resolvePackageName)
                    context.sendBroadcast(copy)
                }
            }
        }

        @JvmStatic
        fun setTooltipText(view: View, text: CharSequence?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TooltipApi26.setText(view, text)
                return
            }
            val pending = TooltipHandler.pending
            if (pending != null && pending.anchor === view) {
                TooltipHandler.setPending(null)
            }
            if (TextUtils.isEmpty(text)) {
                val active = TooltipHandler.active
                if (active != null && active.anchor === view) {
                    active.hide()
                }
                view.setOnLongClickListener(null)
                view.isLongClickable = false
                view.setOnHoverListener(null)
                return
            }
            TooltipHandler(view, text)
        }
    }
}
