/*
 * Tests two kinds of DispatchHandler task callbacks. transform turns a finished registration task
 * into an id or a matching exception. handleResult releases what its target holds: a wake lock, a
 * pending service request or a scheduled timeout. Tasks are finished by hand through succeed, fail
 * and cancel, and thrown() captures whatever transform raises.
 */
package app.notifications

import android.content.Intent
import android.os.Bundle
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import messaging.NotificationIntentHandler
import messaging.ServiceRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPowerManager
import runtime.TaskSource
import tasks.CompletedTask
import tasks.TaskExecutionException

@RunWith(RobolectricTestRunner::class)
class TaskCallbacksTest {
    /**
     * The target is a plain string, which getTarget hands back unchanged.
     */
    private val handler = DispatchHandler(1, "held")

    /**
     * Builds a task that has already succeeded with a Bundle of the given string pairs.
     */
    private fun response(vararg keys: Pair<String, String>) = CompletedTask().apply {
        succeed(Bundle().apply { keys.forEach { putString(it.first, it.second) } })
    }

    private fun thrown(task: CompletedTask): Exception =
        try {
            handler.transform(task)
            // AssertionError is an Error, not an Exception, so it gets past the catch and fails
            // the test when transform returns normally.
            throw AssertionError("no exception")
        } catch (e: Exception) {
            e
        }

    @Test
    fun transformTurnsTheRegistrationResponseIntoAnIdOrAnError() {
        assertEquals("held", handler.getTarget(object : TaskSource {}))
        // registration_id wins even when an error is present too.
        assertEquals("id-1", handler.transform(response("registration_id" to "id-1", "error" to "X")))
        // With no id, the unregistered value is returned.
        assertEquals("app", handler.transform(response("unregistered" to "app")))
        // RST is reported as INSTANCE_ID_RESET, while codes such as TOO_MANY_REGISTRATIONS pass
        // through unchanged.
        assertEquals("INSTANCE_ID_RESET", (thrown(response("error" to "RST")) as IOException).message)
        assertEquals("TOO_MANY_REGISTRATIONS", thrown(response("error" to "TOO_MANY_REGISTRATIONS")).message)
        // An empty Bundle and a null result both give SERVICE_NOT_AVAILABLE.
        assertEquals("SERVICE_NOT_AVAILABLE", (thrown(response()) as IOException).message)
        assertEquals("SERVICE_NOT_AVAILABLE", thrown(CompletedTask().apply { succeed(null) }).message)
        // A task that never finished gives IllegalStateException, and a cancelled one gives
        // CancellationException.
        assertTrue(thrown(CompletedTask()) is IllegalStateException)
        assertTrue(thrown(CompletedTask().apply { cancel() }) is CancellationException)
        val io = IOException("io")
        // An IOException failure is rethrown as is. Any other cause is wrapped in
        // TaskExecutionException.
        assertSame(io, thrown(CompletedTask().apply { fail(io) }))
        val other = IllegalArgumentException()
        assertSame(other, (thrown(CompletedTask().apply { fail(other) }) as TaskExecutionException).cause)
    }

    @Test
    fun handleResultEndsTheWakeLockTheServiceRequestAndTheTimeout() {
        val failed = CompletedTask().apply { fail(IOException()) }
        val intent = Intent("push")
        // Starting the wakeful intent acquires the wake lock checked below.
        NotificationIntentHandler.startWakefulIntent(RuntimeEnvironment.getApplication(), intent)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        DispatchHandler(2, Intent("push")).handleResult(failed)
        // A different Intent instance with the same action doesn't release it.
        assertTrue(wakeLock.isHeld)
        DispatchHandler(2, intent).handleResult(CompletedTask().apply { succeed(null) })
        // The intent that started the lock releases it, here on a success with a null result.
        assertFalse(wakeLock.isHeld)

        val router = ServiceRouter()
        DispatchHandler(3, router).handleResult(failed)
        // Even a failed result completes the router's pending request.
        assertTrue(router.completion.isDone)

        val executor = Executors.newSingleThreadScheduledExecutor()
        val timeout = executor.schedule({}, 1, TimeUnit.HOURS)
        DispatchHandler(4, timeout).handleResult(failed)
        // The pending timeout is cancelled, so it never fires.
        assertTrue(timeout.isCancelled)
        executor.shutdown()
    }
}
