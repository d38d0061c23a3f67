/*
 * Runs the verify-and-acknowledge step on the IO dispatcher for six loop iterations. The retry
 * delay, failure count and retry count live in Ref holders, so their values persist across calls
 * for whoever passes them in. Failures update the model's error, failed and reconnecting flags,
 * and the final flags are set after the loop.
 */
package unnamed

import dralalio.launcher.util.PVException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun PurchaseVerificationRunner(
    model: PurchaseManager,
    retryDelay: Ref.LongRef,
    failures: Ref.IntRef,
    retries: Ref.IntRef,
) {
    val verificationSuccessful = Ref.BooleanRef()
    verificationSuccessful.element = false
    for (attempt in 0 until 6) {
        try {
            val attemptMessage = "verifyAndAcknowledgePurchases (attempt #" + attempt + ")"
            withContext(Dispatchers.IO) {
                verifyAndAcknowledgePurchases(
                    model,
                    verificationSuccessful
                )
            }
            verificationSuccessful.element = true
        } catch (e: PVException) {
            val failureMessage = "Verification failed: " + e
            // A retryable failure raises the delay to at least 6000 ms and counts toward both
            // counters. Once retries reaches 2, it goes straight to the next iteration without
            // recording the error or waiting.
            if (e.isRetryable()) {
                if (retryDelay.element < 6000L) {
                    retryDelay.element = 6000L
                }
                failures.element++
                retries.element++
                // Retryable failures skip the back-off for the first attempts
                if (retries.element >= 2) {
                    continue
                }
            }
            model.setVerificationError(e)
            // Only retryable failures increase this counter.
            if (failures.element >= 4) {
                model.setVerificationFailed(true)
                model.updateState()
            }
            // The failed and reconnecting flags stay set while the reconnect is awaited, and both
            // are cleared afterwards.
            if (e.isFatal()) {
                model.setReconnecting(true)
                model.setVerificationFailed(true)
                model.updateState()
                model.scope.reconnect().await()
                model.setReconnecting(false)
                model.setVerificationFailed(false)
                model.updateState()
            }
            delay(retryDelay.element)
            // The delay doubles with a cap: from 6000 it goes to 12000, then 24000 is capped to
            // 16000.
            retryDelay.element = (retryDelay.element * 2.0).toLong().coerceAtMost(
                16000L
            )
        }
    }
    val finishMessage = "finishing verification: verificationSuccessful=" + verificationSuccessful.element
    model.setVerifying(false)
    // If any iteration succeeded, the stored error is cleared; otherwise the model is marked
    // failed.
    if (verificationSuccessful.element) {
        model.setVerificationError(null)
    } else {
        model.setVerificationFailed(true)
    }
    model.updateState()
}
