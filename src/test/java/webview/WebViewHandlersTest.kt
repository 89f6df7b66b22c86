/*
 * Drives Pigeon platform handlers as Dart would: most tests register handlers through PU on an
 * in-memory Messenger, send a codec-encoded argument list to a channel name and check the decoded
 * reply, where a one-element list carries a result and a three-element list carries code, message
 * and details. The registrar shares im, so identifiers sent over channels resolve against the same
 * instances the test adds or reads. Other tests call DispatchHandler's handleMessage, handleReply
 * and handleResult directly with an integer and a target. Registering null afterwards removes a
 * channel's handler, so later sends return null.
 */
package webview

import android.graphics.Insets
import android.view.View
import android.view.WindowInsets
import android.webkit.WebViewFactoryProvider
import app.notification.PlatformUtils as PU
import app.notifications.DispatchHandler
import channel.Messenger
import codec.PigeonCodec
import completion.CompletionTarget
import keyevents.KeyEventListener
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import pigeon.PigeonResultHolder
import result.FailureValue
import tasks.CompletedTask
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebViewHandlersTest {
    private val context = RuntimeEnvironment.getApplication()
    private val im = InstanceManager()
    private val registrar = PigeonRegistrar(context, im)
    private val dart = Messenger()
    private val codec = PigeonCodec(3)
    /**
     * A successful reply with no value is a list holding one null.
     */
    private val ok = listOf(null)

    /**
     * Adds the shared channel prefix, encodes args as one list and decodes the reply; gives null
     * when nothing handles the name or nothing replied.
     */
    private fun send(name: String, vararg args: Any?) =
        codec.decodeMessage(dart.send("dev.flutter.pigeon.webview_flutter_android.$name", codec.encodeMessage(args.toList()))) as List<*>?

    @Test
    fun instanceManager() {
        im.handle(1, "a")
        im.handle(2, "b")
        PU.setUpInstanceManagerHandlers(dart, im)
        // Dropping identifier 1 removes "a" while 2 still holds "b".
        assertEquals(ok, send("PigeonInternalInstanceManager.removeStrongReference", 1L))
        assertEquals(listOf(null, "b"), listOf(im[1], im[2]))
        assertEquals(ok, send("PigeonInternalInstanceManager.clear"))
        assertNull(im[2])
        PU.setUpInstanceManagerHandlers(dart, null)
        assertNull(send("PigeonInternalInstanceManager.clear"))
    }

    @Test
    fun assetManager() {
        PU.setUpAssetManagerHandlers(dart, ProxyApi(registrar))
        assertEquals(ok, send("FlutterAssetManager.instance", 5L))
        assertEquals(listOf(context.assets.list("images")!!.asList()), send("FlutterAssetManager.list", 5L, "images"))
        assertEquals(listOf("flutter_assets/a/logo.png"), send("FlutterAssetManager.getAssetFilePathByName", 5L, "a/logo.png"))
        // Registering 5 again fails, and the error reply destructures into code, message and
        // details, the message naming the reused identifier.
        val (code, message, details) = send("FlutterAssetManager.instance", 5L)!!
        assertEquals(listOf("IllegalArgumentException", "java.lang.IllegalArgumentException: Identifier is already in use: 5"), listOf(code, message))
        assertTrue((details as String).startsWith("Cause: null, Stacktrace: java.lang.Illegal"))
    }

    @Test
    fun view() {
        val view = View(context)
        im.handle(7, view)
        PU.setUpViewHandlers(dart, ProxyApi(registrar))
        send("View.scrollTo", 7L, 10L, 20L)
        send("View.scrollBy", 7L, 1L, 2L)
        // scrollTo(10, 20) then scrollBy(1, 2) leaves 11 and 22, returned as one list inside the
        // reply list.
        assertEquals(listOf(listOf(11L, 22L)), send("View.getScrollPosition", 7L))
        send("View.setVerticalScrollBarEnabled", 7L, true)
        send("View.setHorizontalScrollBarEnabled", 7L, true)
        send("View.setOverScrollMode", 7L, 2L)
        // Mode 2 is View.OVER_SCROLL_NEVER, read back as an Int.
        assertEquals(listOf(true, true, 2), listOf(view.isVerticalScrollBarEnabled, view.isHorizontalScrollBarEnabled, view.overScrollMode))
        assertEquals(ok, send("View.setInsetListenerToSetInsetsToZero", 7L))
        val bars = WindowInsets.Type.systemBars()
        // System-bar insets of 1, 2, 3 and 4 come back as Insets.NONE once the listener is set.
        val insets = view.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(bars, Insets.of(1, 2, 3, 4)).build())
        assertEquals(Insets.NONE, insets.getInsets(bars))
        // Identifier 8 was never added, so the call fails with an error reply coded
        // NullPointerException.
        assertEquals("NullPointerException", send("View.scrollTo", 8L, 0L, 0L)!![0])
        PU.setUpViewHandlers(dart, null)
        assertNull(send("View.getScrollPosition", 7L))
    }

    @Test
    fun handleMessage() {
        val replies = ArrayList<Any?>()
        DispatchHandler(23, InstanceManagerHolder(registrar)).handleMessage(listOf(1L)) { replies += it }
        // Identifier 2 is sent twice: "x" is stored, and the second send, with "y", gets an error
        // reply because 2 is taken.
        for (v in listOf("x", "y")) DispatchHandler(0, ProxyApiRegistrar(registrar)).handleMessage(listOf(2L, v)) { replies += it }
        assertTrue(im[1] is ReferenceCallback)
        assertEquals("x", (im[2] as StringArgHandler).value)
        // Two empty successes, then an error list whose first element is the code.
        assertEquals(listOf(ok, ok, "IllegalArgumentException"), replies.take(2) + (replies[2] as List<*>)[0])
    }

    @Test
    fun handleReply() {
        var handled = false
        // The JSON reply's handled flag reaches the KeyEventListener wrapped by the inner
        // DispatchHandler.
        DispatchHandler(11, DispatchHandler(0, KeyEventListener { handled = it })).handleReply(JSONObject("{\"handled\":true}"))
        assertTrue(handled)
        // A null reply here is logged under PigeonProxyApiRegistrar with identifier 3 at the end
        // of the message.
        DispatchHandler(16, InstanceRef(3)).handleReply(null)
        assertTrue(ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").any { it.msg.endsWith("identifier: 3") })
        val failures = ArrayList<PigeonException>()
        val target = ProxyInstance(object : CompletionTarget {
            override fun resumeWith(value: Any?) { failures += (value as FailureValue).exception as PigeonException }
        })
        // The successful replies add no failure; only the next two calls do.
        for (kind in listOf(17, 99)) DispatchHandler(kind, target).handleReply(ok)
        // A null reply becomes a PigeonException coded channel-error.
        DispatchHandler(17, target).handleReply(null)
        // A three-element reply becomes a PigeonException with that code and message.
        DispatchHandler(99, target).handleReply(listOf("code", "message", null))
        assertEquals(listOf("channel-error", "code", "message"), failures.map { it.code } + failures[1].errorMessage)
    }

    @Test
    fun handleResult() {
        val replies = ArrayList<Any?>()
        fun holder(variant: Int) = PigeonResultHolder(variant, mutableListOf("v"), { replies += it })
        // Variant 0 replies with null in place of the task's value, followed by the holder's "v";
        // variant 4 passes [1L] through, and a failed task replies with the exception's code,
        // message and details.
        DispatchHandler(12, holder(0)).handleResult(CompletedTask().apply { succeed("ignored") })
        DispatchHandler(13, holder(4)).handleResult(CompletedTask().apply { succeed(listOf(1L)) })
        DispatchHandler(13, holder(4)).handleResult(CompletedTask().apply { fail(PigeonException("c", "m", 1)) })
        assertEquals(listOf(listOf(null, "v"), listOf(listOf(1L), "v"), listOf("c", "m", 1)), replies)
    }

    @Test
    fun providerFactory() {
        val loader = javaClass.classLoader
        // The device's WebView provider, whose class loader holds the glue
        val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> loader }
        // ShadowWebView returns this proxy as the WebView provider, and every method called on it
        // returns the test's class loader.
        ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", provider)
        val factory = Proxy.newProxyInstance(loader, arrayOf(Features::class.java), PU.createProviderFactory()) as Features
        assertArrayEquals(arrayOf<String>(), factory.getSupportedFeatures())
    }

    interface Features {
        fun getSupportedFeatures(): Array<String>
    }
}
