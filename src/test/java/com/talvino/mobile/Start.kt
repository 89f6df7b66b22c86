// The start: launches MainActivity under Robolectric with the Flutter stand-in, then plays the Dart
// side and the phone from typed lines (see README).
package com.talvino.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import codec.PigeonCodec
import plugin.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import kotlin.system.exitProcess

/**
 * Printed at start and again after any command that fails.
 */
const val USAGE = "usage: call <notifications|network> <method> [json args] | post <id> <tag> | " +
    "tap tag <tag> | tap message <id> | network <down|up> | status | quit"

fun main() {
    // Running StartHost through JUnitCore gives the loop a Robolectric environment. Failure traces
    // are printed, and the exit code is 0 only when the run succeeded.
    val result = JUnitCore.runClasses(StartHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartHost {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        // Each message sent to Dart is decoded with PigeonCodec(0) and printed as a method and its
        // argument.
        messenger.dartListener = { channel, bytes ->
            val call = PigeonCodec(0).decodeMessage(bytes) as List<*>
            println("to Dart on $channel: ${call[0]}(${call[1]})")
        }
        val nm = activity.getSystemService(NotificationManager::class.java)!!
        // Channel ids are read once at launch, and post always uses the first.
        val channels = nm.notificationChannels.map { it.id }
        println("launched: channels $channels, badge ${badge(activity)}")
        println(USAGE)
        while (true) {
            // End of input ends the loop the same way quit does.
            val line = readLine()?.trim() ?: break
            // The limit of 4 keeps a JSON argument that contains spaces whole, as the fourth word.
            val words = line.split(Regex("\\s+"), 4)
            try {
                when (words[0]) {
                    "quit" -> break
                    "call" -> {
                        val args = words.getOrNull(3)?.let { text ->
                            val json = JSONObject(text)
                            // JSONObject.NULL becomes Kotlin null, so handlers see a plain null
                            // for that key.
                            json.keys().asSequence().associateWith { json.get(it).takeIf { v -> v != JSONObject.NULL } }
                        }
                        val reply = MethodChannel(messenger, "com.talvino.mobile/" + words[1]).callFromDart(words[2], args)
                        // No reply means nothing handled the method, one element is a success
                        // value, and more are an error code and message.
                        println(when (reply?.size) {
                            null -> "not implemented"
                            1 -> "reply: ${reply[0]}"
                            else -> "error: ${reply[0]} ${reply[1]}"
                        })
                    }
                    "post" -> {
                        val tag = words[2]
                        // With no channels, first() throws, and the catch prints the usage.
                        val notification = Notification.Builder(activity, channels.first())
                            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(tag).build()
                        // The tag is also put into the extras, besides being the notify tag.
                        notification.extras.putString("tag", tag)
                        nm.notify(tag, words[1].toInt(), notification)
                        println("posted ${words[1]} $tag")
                    }
                    "tap" -> {
                        // Any kind other than tag or message makes getValue throw, which ends in
                        // the usage text.
                        val key = mapOf("tag" to "tag", "message" to "google.message_id").getValue(words[1])
                        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra(key, words[2]))
                        println("tapped ${words[1]} ${words[2]}")
                    }
                    "network" -> {
                        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
                        // One network object is passed to every registered callback.
                        val network = ShadowNetwork.newInstance(1)
                        shadowOf(cm).networkCallbacks.forEach {
                            when (words[1]) {
                                "down" -> it.onLost(network)
                                "up" -> it.onAvailable(network)
                                else -> throw IllegalArgumentException()
                            }
                        }
                    }
                    "status" -> {
                        val active = nm.activeNotifications.map { "${it.id}:${it.tag}" }
                        println("active $active, badge ${badge(activity)}")
                    }
                    else -> throw IllegalArgumentException()
                }
            } catch (e: Exception) {
                println(USAGE)
            }
            // Idling after each command lets posted work, such as messages to Dart, run before the
            // next line is read.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Running the lifecycle to destroy lets the activity's teardown run before the process
        // exits.
        controller.pause().stop().destroy()
    }

    /**
     * Reads the same stored badge key the activity writes, giving -1 when nothing has been saved.
     */
    private fun badge(context: Context) =
        context.getSharedPreferences("demoshop_badge_prefs", Context.MODE_PRIVATE).getInt("last_badge_count", -1)
}
