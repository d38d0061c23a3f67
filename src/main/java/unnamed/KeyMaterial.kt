/*
 * Each call to encodedPublicKey returns a new StringBuilder of its own.
 */
package unnamed

/**
 * The public key that purchases are verified with. The maker's key is not part of these sources,
 * so it is empty and no signature verifies.
 */
object KeyMaterial {
    fun encodedPublicKey(): CharSequence = StringBuilder()
}
