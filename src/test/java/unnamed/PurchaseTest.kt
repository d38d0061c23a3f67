/*
 * Drives the purchase flow against the billing stub. One test types search commands to list,
 * restore and clear purchases. Others call verifyAndAcknowledgePurchases,
 * AcknowledgePurchaseListener and PurchaseVerificationRunner directly, using runTest's virtual
 * clock. The stub client is reached through the application's purchase manager. Setting its
 * responseCode before a call makes that call answer with the chosen code. The test purchase never
 * passes verification, so the manager must never become pro from it.
 */
package unnamed

import android.widget.Button
import android.widget.LinearLayout
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.Phone
import dralalio.launcher.util.PVException
import dralalio.launcher.util.reportedErrors
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.jvm.internal.Ref

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /**
     * These are getters, not stored values, so each use looks up the application's current manager
     * and client.
     */
    private val app get() = LauncherApplication.get(RuntimeEnvironment.getApplication())
    private val manager get() = app.getPurchaseManager()
    private val client get() = manager.billingSession.client
    /**
     * JUnit builds a new instance per test, so each test starts with an unacknowledged purchase.
     * The stub flips isAcknowledged in place only on a successful acknowledgePurchase.
     */
    private val purchase = Purchase("pro_iap", "GPA.1", "{}", "c2ln", "token")

    /**
     * Opens search and submits the command, then idles the main looper. This lets the command's
     * dialog or state change run before the caller asserts.
     */
    private fun type(activity: HomeActivity, command: String) {
        app.navigator.openSearch()
        activity.findViewById<androidx.appcompat.widget.SearchView>(R.id.toolbar_search_view)!!.setQuery(command, true)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Reads the newest alert dialog, so it must follow the command that shows it.
     */
    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun commandsListRestoreAndClear() {
        val activity = Phone.start().get()
        val states = ArrayList<PurchaseManager.State>()
        manager.addListener(object : PurchaseManager.Listener {
            override fun onPurchaseStateChanged(state: PurchaseManager.State) { states.add(state) }
        }, false)
        type(activity, "/purchases")
        assertEquals("No purchases", message())
        type(activity, "/restore")
        // Polls up to 100 times, 20 ms apart (about 2 s of real time). Each round idles the main
        // looper so posted state changes reach the listener, stopping once the latest state is no
        // longer verifying.
        for (i in 0 until 100) if (states.last().verifying) Thread.sleep(20).also { shadowOf(android.os.Looper.getMainLooper()).idle() }
        assertTrue(states.last().let { !it.isPro() && !it.verifying && !it.verificationFailed && it.error == null })
        // The stub's queryPurchases returns nothing until a purchase is added, so /purchases now
        // lists its productId and orderId.
        client.addPurchase(purchase)
        type(activity, "/purchases")
        assertEquals("pro_iap GPA.1", message())
        type(activity, "/clearpurchases")
        assertFalse(states.last().isPro())
    }

    @Test
    fun unverifiedPurchasesNeverMakeThePro() = runTest {
        client.addPurchase(purchase)
        try {
            verifyAndAcknowledgePurchases(manager, Ref.BooleanRef())
            // Reached only if verification returned normally, which fails the test.
            throw AssertionError()
        } catch (e: PVException) {
            assertFalse(e.isRetryable() || e.isFatal())
        }
        // Runs a pass with zero delay and zeroed counters against the same unverifiable purchase.
        PurchaseVerificationRunner(manager, Ref.LongRef(), Ref.IntRef(), Ref.IntRef())
        assertTrue(manager.getState().verificationFailed && !manager.getState().isPro())
        assertFalse(purchase.isAcknowledged)
    }

    /**
     * Hands the listener the continuation and a BillingResult for code, or null when code is null.
     * The coroutine ends however the listener resumes it.
     */
    private suspend fun acknowledge(code: Int?) = suspendCancellableCoroutine<Unit> {
        AcknowledgePurchaseListener(it, manager, purchase).onAcknowledgePurchaseResponse(code?.let(::BillingResult))
    }

    @Test
    fun acknowledgementResponses() = runTest {
        acknowledge(0)
        assertTrue(manager.also { it.updateState() }.getState().busy)
        reportedErrors.clear()
        // Each pair is an input code and the PVException code expected from it. Every failure must
        // carry a PurchaseRetryAction.
        for ((code, expected) in listOf(-1 to 0, 2 to 0, 6 to 0, 3 to 6, null to 6)) {
            // Set to 5 each round. The check after the catch shows only code -1 brings it back to
            // 0, and the stub does that only in startConnection.
            client.responseCode = 5
            try {
                acknowledge(code)
                throw AssertionError()
            } catch (e: PVException) {
                assertEquals(expected, e.code)
                assertTrue(e.action is PurchaseRetryAction)
            }
            assertEquals(code == -1, client.responseCode == 0)
        }
        // Only two of the five failures are reported.
        assertEquals(2, reportedErrors.size)
    }

    @Test
    fun runnerBacksOffOnRetryableFailures() = runTest {
        // currentTime is runTest's virtual clock. Starting from 3 failures and zero delay, the
        // waits move it 6000 ms with no real sleeping, the delay ends at 12000 and failures at 9.
        client.responseCode = -1
        val delay = Ref.LongRef()
        val failures = Ref.IntRef().apply { element = 3 }
        PurchaseVerificationRunner(manager, delay, failures, Ref.IntRef())
        assertEquals(6000L, currentTime)
        assertEquals(12000L, delay.element)
        assertEquals(9, failures.element)
        assertTrue(manager.getState().verificationFailed)
    }

    @Test
    fun runnerReconnectsOnFatalFailures() = runTest {
        client.responseCode = 3
        // A 16000 ms delay is waited out in virtual time. Code 3 makes the runner reconnect, which
        // in the stub resets responseCode to 0, so all state flags end cleared.
        PurchaseVerificationRunner(manager, Ref.LongRef().apply { element = 16000 }, Ref.IntRef(), Ref.IntRef())
        assertEquals(16000L, currentTime)
        assertEquals(0, client.responseCode)
        manager.getState().let { assertTrue(!it.reconnecting && !it.verificationFailed && !it.verifying && it.error == null) }
    }

    @Test
    fun proPageEndsUnpaidAndRunsErrorActions() {
        val page = Robolectric.buildActivity(PurchaseProActivity::class.java).setup().get()
        // The page's first content child is a LinearLayout holding one button per product.
        val buttons = page.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        assertEquals(listOf("PRO_IAP", "PRO_SUB"), (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text })
        // The stub's launchBillingFlow never completes a purchase, so the page shows the failure
        // message.
        buttons.getChildAt(1).performClick()
        assertEquals("The purchase did not complete.", message())
        var ran: PurchaseFragment? = null
        // The error's action records the fragment it receives. Building a second page after
        // updateState must run it.
        manager.setVerificationError(PVException(4, { ran = it }, null))
        manager.updateState()
        Robolectric.buildActivity(PurchaseProActivity::class.java).setup()
        assertTrue(ran != null)
    }
}
