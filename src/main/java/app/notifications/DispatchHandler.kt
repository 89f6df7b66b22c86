/*
 * Runs the callbacks of several subsystems through one class, with the integer kind choosing which
 * branch each interface method takes. The branches cover finished-task handling, channel replies
 * and messages for platform-side proxy objects, notification method calls from the app's channel,
 * local event-store database jobs, and a gzip JSON HTTP upload. Every branch casts target to the
 * type it expects, so the kind given at construction must match the target object or the cast
 * throws ClassCastException. transform, send and getTarget ignore kind entirely. The only state is
 * the two constructor values, and no method changes them.
 */
package app.notifications

import android.content.Intent
import android.os.Bundle
import android.util.Log
import callbacks.Callback
import channels.PigeonResultCallback
import com.talvino.mobile.MainActivity
import dispatch.Dispatcher
import encoding.EncodingException
import eventstore.EventStore
import json.JsonEncoder
import keyevents.KeyEventListener
import listutil.EmptyItems
import listutil.ListUtils
import logging.Logger
import logrequest.ResponseParser
import messaging.CursorRowMapper
import messaging.LogBatch
import messaging.NotificationIntentHandler
import messaging.ServiceRouter
import metrics.EventDropReason
import pigeon.PigeonData
import pigeon.PigeonPair
import pigeon.PigeonResultHolder
import app.notification.PlatformUtils
import plugin.CallResult
import plugin.MessageListener
import plugin.MessageReceiver
import plugin.MethodInvocation
import plugin.ReplyHandler
import runtime.EventSpec
import runtime.TaskSource
import scheduling.DeliveryJob
import scheduling.EventStoreHolder
import strings.StringUtils
import tasks.CompletedTask
import tasks.PendingTask
import tasks.TaskConsumer
import tasks.TaskExecutionException
import tasks.TaskListener
import text.StringTrimmer
import transport.ReplyCallback
import webview.InstanceManagerHolder
import webview.InstanceRef
import webview.PigeonException
import webview.ProxyApiRegistrar
import webview.ProxyInstance
import webview.ReferenceCallback
import webview.StringArgHandler
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared implementation of several callback interfaces; [kind] selects the
 * behaviour and [target] holds the object the callback works on.
 */
class DispatchHandler(
    val kind: Int,
    val target: Any?
) :
    TaskConsumer,
    TaskListener,
    Dispatcher,
    MessageReceiver,
    MessageListener,
    Callback,
    ReplyHandler {

    /**
     * Ignores the container and returns the object fixed at construction, whatever kind is.
     */
    override fun getTarget(container: TaskSource): Any? {
        return target
    }

    @Throws(IOException::class)
    override fun transform(task: PendingTask): Any {
        // The cast assumes the PendingTask is a CompletedTask, and any other implementation throws
        // ClassCastException before the lock is taken. Reading under the task's lock means
        // complete, canceled, exception and result are seen together rather than across a
        // concurrent update.
        val completedTask = task as CompletedTask
        val result = synchronized(completedTask.lock) {
            // The checks run in a fixed order: an unfinished task is an IllegalStateException, and
            // a canceled task throws CancellationException even if it also stored an exception.
            if (!completedTask.complete) {
                throw IllegalStateException("Task is not yet complete")
            }
            if (completedTask.canceled) {
                throw CancellationException("Task is already canceled.")
            }
            // A stored IOException is rethrown as the same object, so callers that catch
            // IOException see the original. Any other stored exception is wrapped in
            // TaskExecutionException instead.
            if (IOException::class.java.isInstance(completedTask.exception)) {
                throw IOException::class.java.cast(completedTask.exception)
            }
            val exception = completedTask.exception
            if (exception != null) {
                throw TaskExecutionException(exception)
            }
            completedTask.result
        }
        // The task result must be a Bundle or null. A null bundle is reported with the same
        // SERVICE_NOT_AVAILABLE message as a bundle that has none of the expected keys.
        val bundle = result as Bundle?
        if (bundle == null) {
            throw IOException("SERVICE_NOT_AVAILABLE")
        }
        // Keys are tried in order, so registration_id wins over unregistered and both win over
        // error. For example, a bundle holding registration_id "a" and error "x" returns "a".
        val registrationId = bundle.getString("registration_id")
        if (registrationId != null) {
            return registrationId
        }
        val unregistered = bundle.getString("unregistered")
        if (unregistered != null) {
            return unregistered
        }
        val error = bundle.getString("error")
        // The error value RST maps to the fixed message INSTANCE_ID_RESET. Any other non-null
        // error string becomes the IOException message verbatim.
        if ("RST" == error) {
            throw IOException("INSTANCE_ID_RESET")
        }
        if (error != null) {
            throw IOException(error)
        }
        // Reached only when none of the three keys is present. The new Throwable is logged only to
        // attach the current stack trace to the warning.
        Log.w("FirebaseMessaging", "Unexpected response: $bundle", Throwable())
        throw IOException("SERVICE_NOT_AVAILABLE")
    }

    /**
     * Kinds 2, 3 and 4 run a cleanup on target whether or not the task succeeded. Kind 12 and
     * every other kind expect a PigeonResultHolder and turn success or failure into a reply.
     */
    override fun handleResult(task: PendingTask) {
        when (kind) {
            2 -> (target as Intent).let { NotificationIntentHandler.completeIntent(it) }
            3 -> (target as ServiceRouter).let { it.completion.complete(null) }
            // cancel(false) stops a scheduled run that has not started yet without interrupting
            // one that is already running.
            4 -> (target as ScheduledFuture<*>).let {
                it.cancel(false)
            }
            12 -> {
                // Kind 12 never reads the task's result. On success it only prepends a null slot
                // to the values the holder already has.
                val succeeded = task.succeeded()
                val holder = target as PigeonResultHolder
                if (succeeded) {
                    // All three variant branches insert null at index 0, so for this kind the
                    // variant does not change the reply that is sent.
                    when (holder.variant) {
                        0 -> {
                            val values = holder.values
                            // add(0, ...) shifts the existing entries right, so values [a, b] are
                            // sent as [null, a, b]. The holder's list is changed in place, not
                            // copied.
                            values.add(0, null)
                            holder.reply.handleReply(values)
                        }
                        1 -> {
                            val values = holder.values
                            values.add(0, null)
                            holder.reply.handleReply(values)
                        }
                        else -> {
                            val values = holder.values
                            values.add(0, null)
                            holder.reply.handleReply(values)
                        }
                    }
                } else {
                    // On failure the task's error goes to the holder and handleReply is not
                    // called.
                    holder.fail(task.error())
                }
            }
            else -> {
                // Variant 3 expects a PigeonPair, variant 4 a List, and any other variant a
                // PigeonData. A result of another type throws ClassCastException, while a null
                // result passes the nullable casts and is inserted as null.
                val succeeded = task.succeeded()
                val holder = target as PigeonResultHolder
                if (succeeded) {
                    val success = task.result()
                    when (holder.variant) {
                        3 -> {
                            val pair = success as PigeonPair?
                            val values = holder.values
                            // With values [x] and result p, the reply sent is [p, x].
                            values.add(0, pair)
                            holder.reply.handleReply(values)
                        }
                        4 -> {
                            val list = success as List<*>?
                            val values = holder.values
                            values.add(0, list)
                            holder.reply.handleReply(values)
                        }
                        else -> {
                            val data = success as PigeonData?
                            val values = holder.values
                            values.add(0, data)
                            holder.reply.handleReply(values)
                        }
                    }
                } else {
                    holder.fail(task.error())
                }
            }
        }
    }

    /**
     * Both branches take an identifier from element 0 of the incoming list and run a handler for
     * it on the registrar's instance manager. They reply with a one-element list holding null on
     * success, or a three-element error list when any Throwable is thrown.
     */
    override fun handleMessage(message: Any?, reply: ReplyCallback) {
        when (kind) {
            23 -> {
                val handler = target as InstanceManagerHolder
                // The message must be a List whose first element is a Long. This cast sits outside
                // the try, so a message of another shape throws to the caller and no reply is
                // sent.
                val identifier = (message as List<Any?>)[0] as Long
                val response = try {
                    handler.registrar.instanceManager.handle(identifier, ReferenceCallback(handler))
                    // A list holding only null tells the caller the call succeeded.
                    PlatformUtils.singletonListOf(null)
                } catch (e: Throwable) {
                    // A PigeonException keeps its own code, message and details. Any other
                    // throwable is reported as its simple class name, its toString, and a string
                    // built from its cause and stack trace.
                    if (e is PigeonException) {
                        ListUtils.fromArray(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ListUtils.fromArray(
                            arrayOf(
                                e.javaClass.simpleName,
                                e.toString(),
                                StringUtils.concat("Cause: ", e.cause, ", Stacktrace: ", Log.getStackTraceString(e))
                            )
                        )
                    }
                }
                // One reply is sent per message, whether the handler succeeded or threw.
                reply.handleReply(response)
            }
            else -> {
                val handler = target as ProxyApiRegistrar
                // The default branch also needs a String at index 1, which is passed to
                // StringArgHandler together with the registrar.
                val list = message as List<Any?>
                val identifier = list[0] as Long
                val value = list[1] as String
                val response = try {
                    handler.registrar.instanceManager.handle(identifier, StringArgHandler(value, handler))
                    PlatformUtils.singletonListOf(null)
                } catch (e: Throwable) {
                    if (e is PigeonException) {
                        ListUtils.fromArray(arrayOf<Any?>(e.code, e.errorMessage, e.details))
                    } else {
                        ListUtils.fromArray(
                            arrayOf(
                                e.javaClass.simpleName,
                                e.toString(),
                                StringUtils.concat("Cause: ", e.cause, ", Stacktrace: ", Log.getStackTraceString(e))
                            )
                        )
                    }
                }
                reply.handleReply(response)
            }
        }
    }

    /**
     * Kind 11 handles a key-event reply. Kinds 16 to 27, except 23, and any other kind read a list
     * reply from a platform-side call and report any error it carries.
     */
    override fun handleReply(reply: Any?) {
        when (kind) {
            11 -> {
                // This defaults to false, so a null reply or a JSON error reports the key event as
                // not handled. target is another DispatchHandler, and that handler's own target is
                // the listener that is told the outcome.
                var handled = false
                if (reply != null) {
                    try {
                        // A reply that is not a JSONObject throws ClassCastException, which this
                        // catch does not cover.
                        handled = (reply as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e(
                            "KeyEventChannel",
                            "Unable to unpack JSON message: $e"
                        )
                    }
                }
                ((target as DispatchHandler).target as KeyEventListener).onHandled(handled)
            }
            16 -> {
                // The identifier is read first so it can go into both failure log lines.
                val identifier = (target as InstanceRef).identifier
                // A reply that is not a List means the channel could not be reached. A
                // channel-error failure is built and the identifier is logged.
                if (reply !is List<*>) {
                    PlatformUtils.failure(
                        PigeonException(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                    return
                }
                val errorFields = reply
                // A list of size 0 or 1 counts as success, and nothing is reported.
                if (errorFields.size <= 1) {
                    return
                }
                // Longer lists are read as a code at index 0, a message at index 1 and nullable
                // details at index 2.
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                PlatformUtils.failure(error)
                Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                return
            }
            17 -> {
                // Kinds 17 to 27, except 23, share one pattern and differ only in the channel name
                // and type name they pass on. A reply that is not a list is reported as a
                // channel-error, a list with more than one element is reported as an error, and
                // anything else is silent success.
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    // This reports code channel-error, a message naming the channel, empty
                    // details, the type name, and the ProxyInstance's callback.
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.", "", "AndroidMessage", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                // The error is handed to the reporter together with the type name and the same
                // callback used for channel errors.
                StringUtils.reportError(error, "AndroidMessage", callback)
                return
            }
            18 -> {
                // Same handling as kind 17, for the Certificate creation channel.
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.", "", "Certificate", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                StringUtils.reportError(error, "Certificate", callback)
                return
            }
            19 -> {
                // Same handling as kind 17, for the ClientCertRequest creation channel.
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.", "", "ClientCertRequest", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                StringUtils.reportError(error, "ClientCertRequest", callback)
                return
            }
            20 -> {
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.", "", "ConsoleMessage", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                StringUtils.reportError(error, "ConsoleMessage", callback)
                return
            }
            21 -> {
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.", "", "CookieManager", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                StringUtils.reportError(error, "CookieManager", callback)
                return
            }
            22 -> {
                // Same handling as kind 17, for the CustomViewCallback creation channel.
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.", "", "CustomViewCallback", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                StringUtils.reportError(error, "CustomViewCallback", callback)
                return
            }
            24 -> {
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.", "", "FileChooserParams", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                StringUtils.reportError(error, "FileChooserParams", callback)
                return
            }
            25 -> {
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance'.", "", "FlutterAssetManager", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                StringUtils.reportError(error, "FlutterAssetManager", callback)
                return
            }
            26 -> {
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.GeolocationPermissionsCallback.pigeon_newInstance'.", "", "GeolocationPermissionsCallback", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                StringUtils.reportError(error, "GeolocationPermissionsCallback", callback)
                return
            }
            27 -> {
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.pigeon_newInstance'.", "", "HttpAuthHandler", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                StringUtils.reportError(error, "HttpAuthHandler", callback)
                return
            }
            else -> {
                // Any kind not matched above, including values outside 11 to 27 and kind 23, is
                // handled as the PermissionRequest reply.
                val errorFields = reply
                val callback = (target as ProxyInstance).callback
                if (errorFields !is List<*>) {
                    StringUtils.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PermissionRequest.pigeon_newInstance'.", "", "PermissionRequest", callback)
                    return
                }
                if (errorFields.size <= 1) {
                    return
                }
                val error = PigeonException(errorFields[0] as String, errorFields[1] as String, errorFields[2] as String?)
                StringUtils.reportError(error, "PermissionRequest", callback)
                return
            }
        }
    }

    override fun onMethodCall(methodCall: MethodInvocation, result: CallResult) {
        // A null method name is answered as not implemented. If that answer itself throws, an
        // error is sent instead, and the method returns.
        val method = methodCall.method ?: run {
            try {
                (result as PigeonResultCallback).sendNotImplemented()
            } catch (e: Throwable) {
                (result as PigeonResultCallback).sendError("NOTIF_ERROR", e.message, null)
            }
            return
        }
        // Target must be the main activity here. The cast is outside the try, so a wrong target
        // throws to the caller instead of sending NOTIF_ERROR. Inside the try, every other failure
        // becomes a NOTIF_ERROR reply carrying the exception message.
        val target = target as MainActivity
        try {
            when (method) {
                "getActiveNotificationCount" -> {
                    // Answers with the count computed from the application context and changes no
                    // badge.
                    val count = PlatformUtils.countActiveNotifications(target.applicationContext)
                    (result as PigeonResultCallback).sendSuccess(count)
                }
                "syncBadge" -> {
                    // count may be missing or null. The nullable value is passed on to
                    // resolveBadgeCount, and the value that call returns is sent back.
                    val count = methodCall.argument("count") as Int?
                    val total = PlatformUtils.resolveBadgeCount(target.applicationContext, count)
                    (result as PigeonResultCallback).sendSuccess(total)
                }
                "cancelByTag" -> {
                    // The tag is trimmed, and a null tag becomes empty.
                    val rawTag = methodCall.argument("tag") as String?
                    val tag = rawTag?.let { StringTrimmer.trim(it).toString() }.orEmpty()
                    // A blank tag skips the cancel, but the badge count is still resolved and
                    // returned.
                    if (tag.isNotEmpty()) {
                        target.cancelNotificationsByTag(tag)
                    }
                    // Passing null as the count means the returned total comes from
                    // resolveBadgeCount without any count supplied by the caller.
                    val total = PlatformUtils.resolveBadgeCount(target.applicationContext, null)
                    (result as PigeonResultCallback).sendSuccess(total)
                }
                "cancelBySection" -> {
                    // The section is trimmed and lowercased with Locale.ROOT, so matching does not
                    // depend on the device locale. For example, " Orders " matches the orders
                    // list.
                    val rawSection = methodCall.argument("section") as String?
                    val section = rawSection?.let { StringTrimmer.trim(it).toString() }?.lowercase(Locale.ROOT).orEmpty()

                    // Each section maps to the notification tag prefixes it owns.
                    val prefixes = when (section) {
                        "forum" -> PlatformUtils.singletonListOf("forum-")
                        "orders" -> ListUtils.fromArray(arrayOf("order-", "staff-order-", "admin-order-", "deliverer-order-", "deliverer-unassigned-", "unassign-", "release-order-"))
                        "tasks", "payment_tasks" -> ListUtils.fromArray(arrayOf("activity-", "platform-activity-", "plat-act-", "caisse-sale-", "stock-alert-"))
                        else -> EmptyItems.instance
                    }

                    // An unknown or empty section gives an empty prefix list, which is still
                    // passed on, and the returned total is sent back. Each prefix is cast to
                    // String before the call.
                    val total = PlatformUtils.cancelNotificationsWithTags(target.applicationContext, prefixes.map { it as String })
                    (result as PigeonResultCallback).sendSuccess(total)
                }
                "cancelNotification" -> {
                    // With an id, the untagged notification with that id is cancelled, and also
                    // the tagged one when a tag is present. A non-empty tag is used for the
                    // activity's tag-based cancel even when id is null.
                    val id = methodCall.argument("id") as Int?
                    val rawTag = methodCall.argument("tag") as String?
                    val tag = rawTag?.let { StringTrimmer.trim(it).toString() }.orEmpty()
                    val manager = target.getNotificationManager()
                    if (id != null) {
                        manager.cancel(id)
                        if (tag.isNotEmpty()) manager.cancel(tag, id)
                    }
                    if (tag.isNotEmpty()) target.cancelNotificationsByTag(tag)
                    // After any cancels, the badge total is resolved again with no caller count
                    // and returned.
                    val total = PlatformUtils.resolveBadgeCount(target.applicationContext, null)
                    (result as PigeonResultCallback).sendSuccess(total)
                }
                "cancelAllNotifications" -> {
                    // A failure in cancelAll is swallowed, so the badge is still reset to 0 and 0
                    // is returned.
                    try { target.getNotificationManager().cancelAll() } catch (_: Throwable) {}
                    PlatformUtils.setBadgeCount(target.applicationContext, 0)
                    (result as PigeonResultCallback).sendSuccess(0)
                }
                "setBadgeCount" -> {
                    // forceClear defaults to false when it is missing.
                    val countArg = methodCall.argument("count") as Int?
                    val forceClear = methodCall.argument("forceClear") as Boolean? ?: false
                    // A null count becomes 0 and a negative count is clamped to 0, so -2 becomes
                    // 0.
                    val requested = (countArg ?: 0).coerceAtLeast(0)
                    if (forceClear) {
                        // forceClear ignores count, cancels every notification and sets the badge
                        // to 0.
                        try { target.getNotificationManager().cancelAll() } catch (_: Throwable) {}
                        PlatformUtils.setBadgeCount(target.applicationContext, 0)
                        (result as PigeonResultCallback).sendSuccess(0)
                    } else {
                        val native = PlatformUtils.countActiveNotifications(target.applicationContext)
                        // The badge never falls below the number of notifications still shown.
                        // With 3 active and a count of 1 the badge becomes 3; with 3 active and a
                        // count of 5 it becomes 5.
                        val newBadge = maxOf(native, requested)
                        PlatformUtils.setBadgeCount(target.applicationContext, newBadge)
                        (result as PigeonResultCallback).sendSuccess(newBadge)
                    }
                }
                else -> (result as PigeonResultCallback).sendNotImplemented()
            }
        } catch (e: Throwable) {
            (result as PigeonResultCallback).sendError("NOTIF_ERROR", e.message, null)
        }
    }

    /**
     * Kinds 5, 6 and 7 each run inside one transaction that is ended in finally. If a step throws
     * before setTransactionSuccessful, endTransaction rolls the changes back instead of leaving
     * the transaction open.
     */
    override fun runDatabaseTask(): Any? {
        when (kind) {
            5 -> {
                val dbStore = target as EventStore
                // A fresh, empty batch and a new counts map are passed, together with the store,
                // to the row mapper that reads each row of the dropped-events table.
                val batch = LogBatch()
                batch.header = null
                batch.entries = ArrayList()
                batch.summary = null
                batch.name = ""
                val counts = HashMap<Any?, Any?>()
                val db = dbStore.getDatabase()
                db.beginTransaction()
                val metrics = try {
                    val value = EventStore.readCursor(
                        db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
                        CursorRowMapper(dbStore, counts, batch, 4)
                    )
                    // The transaction is marked successful only after the cursor has been read, so
                    // a failure while mapping rows rolls it back.
                    db.setTransactionSuccessful()
                    value
                } finally {
                    db.endTransaction()
                }
                // Returns whatever readCursor produced through the mapper.
                return metrics
            }
            6 -> {
                val dbStore = target as EventStore
                // Events older than this timestamp are counted as dropped and deleted.
                val clockTime = (dbStore.clock.currentTime() - dbStore.config.eventCleanupAge).toString()
                val db = dbStore.getDatabase()
                db.beginTransaction()
                try {
                    // The same cutoff string binds both the count query and the delete, so the
                    // rows counted as dropped are the rows deleted in this transaction. Example: a
                    // current time of 10000 and a cleanup age of 4000 give a cutoff of 6000, so
                    // events with timestamp_ms below 6000 are counted and removed.
                    val args = arrayOf(clockTime)
                    val cursor = db.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args)
                    // use closes the cursor before the delete runs, and also closes it if
                    // recordDropped throws.
                    cursor.use { c ->
                        while (c.moveToNext()) {
                            val count = c.getInt(0)
                            val transportName = c.getString(1)
                            // One drop record is written per transport name, carrying the number
                            // of too-old events for that transport.
                            dbStore.recordDropped(count, EventDropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    }
                    val deleted = db.delete("events", "timestamp_ms < ?", args)
                    db.setTransactionSuccessful()
                    // Returns the number of deleted rows. Returning inside try still runs
                    // endTransaction in finally.
                    return deleted
                } finally {
                    db.endTransaction()
                }
            }
            7 -> {
                val eventStoreHolder = target as EventStoreHolder
                val dbStore = eventStoreHolder.eventStore
                val db = dbStore.getDatabase()
                db.beginTransaction()
                try {
                    // Clearing the dropped-event rows and stamping the upload time happen in one
                    // transaction, so either both apply or neither does.
                    db.compileStatement("DELETE FROM log_event_dropped").execute()
                    val clockTime = dbStore.clock.currentTime()
                    // The clock value is a Long, and it is written straight into the SQL text
                    // rather than bound as a parameter.
                    val updateSql = "UPDATE global_log_event_state SET last_metrics_upload_ms=$clockTime"
                    db.compileStatement(updateSql).execute()
                    db.setTransactionSuccessful()
                    return null
                } finally {
                    db.endTransaction()
                }
            }
            else -> {
                // Default kind: every event returned by runQuery is handed to the target's
                // scheduler with the fixed arguments 1 and false.
                val dbJob = target as DeliveryJob
                val dbStore = dbJob.eventStore
                val persistedEvents = dbStore.runQuery(EventSpec(7))
                for (persistedEvent in persistedEvents) {
                    dbJob.scheduler.schedule(persistedEvent, 1, false)
                }
                // No transaction is opened on this path, and null is always returned.
                return null
            }
        }
    }

    /**
     * Posts the gzip-compressed JSON payload and maps the outcome to a BackendResponse. Connection
     * failures become 500 and write failures become 400 without throwing. Redirects return the
     * Location URL, 200 returns the wait time parsed from the body, and any other status returns
     * only its code. IOExceptions raised while reading the status or the body are not caught.
     */
    @Throws(IOException::class)
    fun send(request: BackendRequest): BackendResponse {
        // The cast needs a TransportBackend target; send does not look at kind.
        val backend = target as TransportBackend
        val tag = Logger.tag("CctTransportBackend")
        // The URL is logged only when the INFO level is enabled for the tag.
        val loggable = Log.isLoggable(tag, Log.INFO)
        val url = request.url
        if (loggable) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        // openConnection does not connect yet. The connection is made when the output stream is
        // first used inside the try, which is why the connect and host errors are caught there.
        val connection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, while the read timeout comes from the backend.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Redirects are not followed automatically, so 301, 302 and 307 reach the code below and
        // their Location is returned to the caller.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // The gzip Content-Encoding matches the GZIPOutputStream wrapping below. Accept-Encoding
        // lets the server compress its reply, which is unwrapped when its header says gzip.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // The key header is added only when the request carries a key.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Closing the gzip stream at the end of the inner use block writes its trailer before
            // the connection stream is closed.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val dataEncoder = backend.dataEncoder
                    val payload = request.payload
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = dataEncoder.config
                    // A new JsonEncoder is built from the backend encoder's config on each call,
                    // and it writes straight into the gzip stream.
                    val encoder = JsonEncoder(writer, config.objectEncoders, config.valueEncoders, config.defaultEncoder, config.skipNulls)
                    encoder.encode(payload)
                    // finish and then flush push buffered text into the gzip stream before the use
                    // block closes it.
                    encoder.finish()
                    encoder.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            // These catches must come before the IOException catch because both exceptions are
            // IOException subclasses; otherwise they would be reported as 400. Both return no
            // redirect URL and zero wait.
            Logger.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Logger.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Logger.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            // Any other IOException while writing the body is also reported as 400.
            Logger.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        }
        // Reading responseCode waits for the server's answer. An IOException here is not caught
        // and reaches the caller.
        val responseCode = connection.responseCode
        val statusTag = Logger.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        // The headers are passed to Logger.log, whose output rules are not set here.
        Logger.log("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        Logger.log("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // Only 301, 302 and 307 count as redirects. A 303 or 308 takes the non-200 path and
        // returns just its code.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                // Non-200, non-redirect codes return without reading the body, with no URL and
                // zero wait.
                return BackendResponse(responseCode, null, 0L)
            }
            connection.inputStream.use { inputStream ->
                val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use { body ->
                    val waitMillis = ResponseParser.parse(BufferedReader(InputStreamReader(body))).waitMillis
                    return BackendResponse(responseCode, null, waitMillis)
                }
            }
        }
        // Redirect responses carry the new endpoint in the Location header.
        val location = connection.getHeaderField("Location")
        // A redirect returns its own status code together with the new URL and a wait of zero.
        return BackendResponse(responseCode, URL(location), 0L)
    }
}
