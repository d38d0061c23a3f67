/*
 * Checks small helpers under Robolectric: DeviceKeyVerifier's RSA signature check and key-info
 * creation, LinkedHashMapDescriptor, the EmptyContext coroutine context, and view extensions for
 * hiding, RTL and alignment. Exceptions are checked by type with assertThrowsType. It fails when
 * nothing is thrown or when a different type is thrown.
 */
package unnamed

import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import dralalio.launcher.util.SIException
import kotlinx.coroutines.CoroutineName
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class UnitsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun verifySignatureChecksTheSignatureAndTheKeyKind() {
        // A fresh 2048-bit RSA pair signs with SHA512withRSA, so a true result shows
        // verifySignature accepts that algorithm for RSA keys.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val data = "purchase".toByteArray()
        val signature = Signature.getInstance("SHA512withRSA").run {
            initSign(keys.private); update(data); sign()
        }
        assertTrue(DeviceKeyVerifier.verifySignature(keys.public, data, signature))
        // Adding one to the first byte, wrapping through toByte, must make the check return false.
        signature[0] = (signature[0] + 1).toByte()
        assertFalse(DeviceKeyVerifier.verifySignature(keys.public, data, signature))
        val ecKey = KeyPairGenerator.getInstance("EC").generateKeyPair().public
        // An EC key must throw SIException rather than return false.
        assertThrowsType<SIException> { DeviceKeyVerifier.verifySignature(ecKey, data, signature) }
    }

    @Test
    fun createKeyInfoFailsWithoutKeyMaterial() {
        val prefs = context.getSharedPreferences("test", 0)
        // A fresh, empty preferences file gives nothing to build from, and creation must throw
        // IOException.
        assertThrowsType<IOException> { DeviceKeyVerifier.createKeyInfo(context, prefs) }
    }

    @Test
    fun linkedHashMapDescriptorKeepsNameAndElements() {
        val key = String.serializer().descriptor
        val value = Int.serializer().descriptor
        val descriptor = LinkedHashMapDescriptor(key, value)
        assertEquals("kotlin.collections.LinkedHashMap", descriptor.serialName)
        assertSame(key, descriptor.getElementDescriptor(0))
        assertSame(value, descriptor.getElementDescriptor(1))
    }

    @Test
    fun emptyContextRules() {
        val name = CoroutineName("x")
        assertNull(EmptyContext[CoroutineName])
        // fold never calls the operation, so the initial 7 comes back unchanged.
        assertEquals(7, EmptyContext.fold(7) { acc, _ -> acc + 1 })
        // Adding a context to EmptyContext returns that context itself, not a combination.
        assertSame(name, EmptyContext + name)
        assertSame(EmptyContext, EmptyContext.minusKey(CoroutineName))
    }

    @Test
    fun viewUtilsVisibilityAndAlignment() {
        // A Button whose text is only spaces counts as hidden, while a TextView with no text does
        // not.
        val button = Button(context).apply { text = "  " }
        val text = TextView(context)
        assertTrue(button.isHidden())
        assertFalse(text.isHidden())
        // isRtl follows the configuration's layout direction rather than the view's own. Setting
        // the view to RTL leaves it false until the locale is Arabic.
        text.layoutDirection = View.LAYOUT_DIRECTION_RTL
        assertFalse(text.isRtl())
        context.resources.configuration.setLayoutDirection(java.util.Locale("ar"))
        assertTrue(text.isRtl())
        text.setStartAligned()
        assertEquals(Gravity.START or Gravity.CENTER_VERTICAL, text.gravity)
        text.setEndAligned()
        assertEquals(Gravity.END or Gravity.CENTER_VERTICAL, text.gravity)
    }

    /**
     * Reified so the is-check works at runtime. Catching Throwable also catches AssertionErrors
     * thrown by block. The return inside catch keeps a match from falling through to "nothing
     * thrown".
     */
    private inline fun <reified T : Throwable> assertThrowsType(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            assertTrue("got $e", e is T)
            return
        }
        throw AssertionError("nothing thrown")
    }
}
