/*
 * Checks RSA signatures and builds a DeviceKeyInfo that pairs a decoded public key with a
 * per-device id. createKeyInfo decodes the Base64 X.509 key, then gets the id: on first use it
 * creates a random UUID, saves it in the preferences and appends the system ANDROID_ID.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import dralalio.launcher.util.SIException
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

object DeviceKeyVerifier {
    @Throws(SIException::class)
    fun verifySignature(publicKey: PublicKey, data: ByteArray, signature: ByteArray): Boolean {
        try {
            val sig = Signature.getInstance("SHA512withRSA")
            sig.initVerify(publicKey)
            sig.update(data)
            return sig.verify(signature)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            throw SIException("Invalid key specification.")
        } catch (e: SignatureException) {
            throw SIException("Signature exception.")
        }
    }

    private fun decodePublicKey(key: String): PublicKey {
        try {
            // The key string is Base64 of an X.509 SubjectPublicKeyInfo; if the RSA factory
            // rejects the spec, the error comes out as IOException.
            val data = Base64.decode(key, Base64.DEFAULT)
            val spec = X509EncodedKeySpec(data)
            val fact = KeyFactory.getInstance("RSA")
            return fact.generatePublic(spec)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        }
    }

    private fun getOrCreateDeviceId(context: Context, preferences: SharedPreferences): String {
        var base = preferences.getString(PREF_KEY_ID, null)
        if (base == null) {
            base = UUID.randomUUID().toString()
            // apply writes to disk asynchronously, but later reads from the same preferences
            // object already see the saved value, so the UUID stays stable.
            preferences.edit().putString(PREF_KEY_ID, base).apply()
        }
        val androidId: String? =
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
        // String concatenation turns a null ANDROID_ID into the text null, so the id is always the
        // saved UUID followed by that text.
        return base + androidId
    }

    fun createKeyInfo(context: Context, preferences: SharedPreferences): DeviceKeyInfo {
        val publicKey: PublicKey =
            decodePublicKey(KeyMaterial.encodedPublicKey().toString())
        val deviceId: String = getOrCreateDeviceId(context, preferences)
        return DeviceKeyInfo(publicKey, deviceId)
    }

    private const val PREF_KEY_ID: String = "dralalio.launcher.key.srk3hJ8LmM"

    /**
     * Read-only holder for the key and device id returned by createKeyInfo.
     */
    class DeviceKeyInfo(publicKey: PublicKey, deviceId: String) {
        val publicKey: PublicKey

        val deviceId: String

        init {
            this.publicKey = publicKey
            this.deviceId = deviceId
        }
    }
}
