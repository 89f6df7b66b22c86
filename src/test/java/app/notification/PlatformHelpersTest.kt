/*
 * Exercises a wide range of PlatformUtils helpers, one area per test, on a freshly set-up
 * Robolectric Activity. Version-dependent branches are reached by rewriting Build.VERSION.SDK_INT
 * through atSdk, which puts the old value back afterwards. Typefaces are loaded through a
 * PlatformUtils subclass whose overrides return null for every other source, so only the stream
 * and raw-resource paths are exercised.
 */
package app.notification

import engine.FlutterEngine
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Build
import android.view.*
import android.widget.*
import com.talvino.mobile.R
import completion.CompletionTarget
import coroutines.CoroutineBlock
import display.DisplayHost
import fontres.FamilyResourceEntry
import fonts.FontEntry
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import messaging.ReadableStream
import orientation.AxisHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import recycler.*
import result.FailureValue
import tooltip.TooltipHandler
import viewcompat.UnhandledKeyListener
import viewcompat.UnhandledKeyTracker
import java.io.*
import java.lang.ref.WeakReference
import java.util.ArrayDeque

@RunWith(RobolectricTestRunner::class)
class PlatformHelpersTest {
    private val pu = PlatformUtils
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    // Runs body as on an older Android.
    private fun atSdk(sdk: Int, body: () -> Unit) {
        // The real level is saved first so the finally block can restore it even when body fails
        // an assertion; otherwise later tests would run at the rewritten level.
        val old = Build.VERSION.SDK_INT
        fun set(v: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", v)
        set(sdk)
        try { body() } finally { set(old) }
    }

    @Test
    fun typefacesLoadThroughADeletedTempFile() {
        // Font-family and font-info loading return null and byte writing does nothing, so only the
        // stream and raw-resource loaders produce typefaces.
        val factory = object : PlatformUtils() {
            override fun writeBytes(bytes: ByteArray, offset: Int, length: Int) {}
            override fun createFromFamilyEntry(context: Context, entry: FamilyResourceEntry, resources: Resources, style: Int) = null
            override fun createFromFontInfo(context: Context, entries: Array<FontEntry>, style: Int) = null
        }
        // Four bytes from a stream are enough for a non-null typeface here.
        assertNotNull(factory.createFromInputStream(activity, ByteArrayInputStream(byteArrayOf(0, 1, 0, 0))))
        val res = activity.resources
        assertNotNull(factory.createFromResourcesFontFile(activity, res, android.R.raw.loaderror, null, 0))
        // A stream that throws on read gives null, not an exception.
        assertNull(factory.createFromInputStream(activity, object : InputStream() { override fun read(): Int = throw IOException() }))
        // Resource id 0 can't be opened and also gives null.
        assertNull(factory.createFromResourcesFontFile(activity, res, 0, null, 0))
        // No file is left in the cache dir after either the successful or the failed loads.
        assertEquals(0, activity.cacheDir.listFiles()!!.size)
        val fonts = arrayOf(FontEntry(600, false), FontEntry(700, true))
        // With style 1 the weight-700 entry wins over the 600 one.
        assertSame(fonts[1], factory.findBestMatch(fonts, 1))
        assertNull(factory.findBestMatch(arrayOf(), 1))
        // An empty font list with no fallback ends in IllegalStateException.
        assertThrows(IllegalStateException::class.java) { factory.createFromFontInfoWithFallback(activity, listOf<Any>(), 0) }
    }

    @Test
    fun startCancellableCompletes() {
        val outcomes = mutableListOf<Any?>()
        // Every resumeWith value is recorded in order, so outcomes shows what each run delivered.
        val completion = object : CompletionTarget { override fun resumeWith(value: Any?) { outcomes.add(value) } }
        // The block returns its first argument. Because both targets are the same object, the
        // value resumed is that completion.
        pu.startCancellable(CoroutineBlock { r, _ -> r }, completion, completion)
        val error = IllegalStateException()
        // The exception reaches the caller as the same instance, and the completion also receives
        // it wrapped in a FailureValue.
        assertSame(error, assertThrows(IllegalStateException::class.java) {
            pu.startCancellable(CoroutineBlock { _, _ -> throw error }, completion, completion)
        })
        assertSame(completion, outcomes[0])
        assertSame(error, (outcomes[1] as FailureValue).exception)
        // throwIfFailure rethrows a failure's exception and returns quietly for any other value,
        // such as 1.
        assertSame(error, assertThrows(IllegalStateException::class.java) { pu.throwIfFailure(pu.failure(error)) })
        pu.throwIfFailure(1)
    }

    @Test
    fun readAllBytes() {
        // Sizes run from empty up to 3000 bytes, and each must come back byte for byte.
        for (size in listOf(0, 100, 128, 3000)) {
            val bytes = ByteArray(size) { it.toByte() }
            assertArrayEquals(bytes, pu.readAllBytes(ReadableStream(ByteArrayInputStream(bytes))))
        }
        val first = byteArrayOf(1, 2)
        // When the first chunk already holds the full length of 2, the same array comes back with
        // no copy.
        assertSame(first, pu.combineChunks(ArrayDeque(listOf(first, byteArrayOf(3))), 2))
        // Otherwise the chunks are copied in order until 3 bytes are filled, so the trailing 4 is
        // left out.
        assertArrayEquals(byteArrayOf(1, 2, 3), pu.combineChunks(ArrayDeque(listOf(first, byteArrayOf(3, 4))), 3))
    }

    @Test
    fun viewsJsonAndSmallHelpers() {
        val root = FrameLayout(activity)
        root.addView(FrameLayout(activity).apply { addView(TextView(activity)) })
        // The TextView sits two levels down, so the search has to descend into nested groups.
        assertTrue(pu.containsMatchingView(root) { it is TextView })
        assertFalse(pu.containsMatchingView(root) { it is EditText })
        // An IntArray becomes a nested JSON array, a null value stays null, and BigDecimal 1.5 is
        // written as a string.
        val json = pu.toJsonValue(mapOf("a" to listOf(1, intArrayOf(2)), "b" to null, "c" to java.math.BigDecimal("1.5")))
        assertEquals("""{"a":[1,[2]],"b":null,"c":"1.5"}""", json.toString())
        // Two wrappers are unwrapped to reach the activity. An application context has no activity
        // behind it and gives null.
        assertSame(activity, pu.findActivity(ContextWrapper(ContextWrapper(activity))))
        assertNull(pu.findActivity(activity.application))
        // Characters alternate, starting with the first string. A second string longer than the
        // first is rejected.
        assertEquals("abcde", pu.interleave("ace", "bd"))
        assertThrows(IllegalArgumentException::class.java) { pu.interleave("a", "bc") }
        assertEquals(listOf("x"), pu.singletonListOf("x"))
    }

    @Test
    fun windowMetricsReachTheEngine() {
        val bounds = activity.windowManager.maximumWindowMetrics.bounds
        // The expected values are the maximum window width and height, then the display density,
        // in that order.
        val expected = floatArrayOf(bounds.width().toFloat(), bounds.height().toFloat(), activity.resources.displayMetrics.density)
        // Each level, reached through a wrapped activity context, must deliver the same three
        // values to the engine.
        for (sdk in listOf(Build.VERSION.SDK_INT, 29, 21)) {
            val engine = FlutterEngine()
            atSdk(sdk) { pu.updateWindowMetrics(ContextWrapper(activity), DisplayHost(engine)) }
            assertArrayEquals(expected, engine.displayMetrics, 0f)
        }
        val engine = FlutterEngine()
        // With no activity behind the context, nothing is delivered and the engine's metrics stay
        // null.
        pu.updateWindowMetrics(activity.application, DisplayHost(engine))
        assertNull(engine.displayMetrics)
    }

    @Test
    fun scrollDeltas() {
        val parent = FrameLayout(activity)
        // first lies at 10..60 and last at 60..200 inside a parent 300 high.
        val (first, last) = List(2) { View(activity).also(parent::addView) }
        parent.layout(0, 0, 100, 300)
        first.layout(0, 10, 100, 60)
        last.layout(0, 60, 100, 200)
        val helper = AxisHelper(parent, true)
        val manager = ScrollLayoutManager(parent)
        fun end(flag: Boolean, items: Int = 5) = pu.getScrollDeltaEnd(ScrollState(items), helper, first, last, manager, flag)
        fun start(flag: Boolean, from: View? = first) = pu.getScrollDeltaStart(ScrollState(5), helper, from, last, manager, flag)
        // From first's top at 10 to last's bottom at 200 the span is 190.
        assertEquals(190, end(true))
        last.bottom = 400
        // The span 10..400 would be 390 but comes back as 300, the parent's height.
        assertEquals(300, end(true))
        // With the flag off, the start delta is 5, the same as the state's item count.
        assertEquals(5, start(false))
        // Zero items give 0, and so does a null start view below.
        assertEquals(0, end(true, 0))
        assertEquals(0, start(false, null))
        // Item positions 1 and 3 now come from the layout params, and both results change.
        first.layoutParams = ItemLayoutParams(100, 50).apply { position = 1 }
        last.layoutParams = ItemLayoutParams(100, 340).apply { position = 3 }
        assertEquals(3, end(false))
        assertEquals(650, start(true))
    }

    @Test
    fun unhandledKeysBelowApi28() {
        val view = View(activity)
        val down = KeyEvent(0, KeyEvent.KEYCODE_A)
        // At the current level the helper doesn't handle the event.
        assertFalse(pu.handleUnhandledKeyEvent(view, down))
        atSdk(27) {
            // The first call at 27 stores an UnhandledKeyTracker in the view's tag, which the next
            // line reads back.
            assertFalse(pu.handleUnhandledKeyEvent(view, down))
            (view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyTracker).capturedKeys.put(KeyEvent.KEYCODE_A, WeakReference(View(activity)))
            // A key-down for a captured key whose view isn't attached is not handled.
            assertFalse(pu.handleUnhandledKeyEvent(view, down))
            val up = KeyEvent(1, KeyEvent.KEYCODE_A)
            // The matching up is consumed and clears the capture, so the repeated up on the next
            // line is not handled.
            assertTrue(pu.handleUnhandledKeyEvent(view, up))
            assertFalse(pu.handleUnhandledKeyEvent(view, KeyEvent(up)))
            // An attached captured view offers the event to its listeners, newest first, until one handles it.
            val target = View(activity).also(activity::setContentView)
            val called = mutableListOf<Int>()
            // Listeners are stored oldest first, and only listener 2 returns true.
            target.setTag(R.id.tag_unhandled_key_listeners, ArrayList((1..3).map { n -> UnhandledKeyListener { _, _ -> called.add(n); n == 2 } }))
            (view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyTracker).capturedKeys.put(KeyEvent.KEYCODE_A, WeakReference(target))
            assertTrue(pu.handleUnhandledKeyEvent(view, KeyEvent(down)))
            // 3 runs first, then 2 handles the event, so 1 is never called.
            assertEquals(listOf(3, 2), called)
        }
    }

    @Test
    fun edgeEffectsAndTooltips() {
        // Robolectric runs API 31+ edge effects as with animations off.
        val effect = EdgeEffect(activity)
        assertEquals(0f, pu.pullEdgeEffect(effect, 0.3f, 0.5f))
        assertEquals(0f, pu.edgeEffectDistance(effect))
        atSdk(30) {
            // At 30 the pull returns the delta passed in, 0.3.
            assertEquals(0.3f, pu.pullEdgeEffect(effect, 0.3f, 0.5f))
        }
        val parent = FrameLayout(activity)
        val (view, old) = List(2) { View(activity).also(parent::addView) }
        activity.setContentView(parent)
        pu.setTooltipText(view, "Hint")
        // At the current level the text goes to View's own tooltipText.
        assertEquals("Hint", view.tooltipText)
        atSdk(25) {
            pu.setTooltipText(old, "Hint")
            // At 25, setting the text makes the view long-clickable, and a long click shows a
            // tooltip anchored to it.
            assertTrue(old.performLongClick())
            assertSame(old, TooltipHandler.active!!.anchor)
            // Empty text hides the shown tooltip and clears long-clickable again.
            pu.setTooltipText(old, "")
            assertNull(TooltipHandler.active)
            assertFalse(old.isLongClickable)
        }
    }

    @Test
    fun channelForwarderKeepsOrder() {
        val seen = mutableListOf<Any?>()
        // Values of mixed types reach the collector in emission order.
        runBlocking { flow.ChannelForwarder(flowOf(1, "two", 3L)) { seen.add(it) } }
        assertEquals(listOf(1, "two", 3L), seen)
    }
}
