/*
 * Reports a Call's outcome: an IOException on failure, or a Response on success.
 */
package unnamed

import java.io.IOException

interface Callback {
    fun onFailure(call: Call, e: IOException)
    fun onSuccess(call: Call, response: Response)
}
