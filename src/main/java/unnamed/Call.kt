/*
 * Runs one HTTP GET on a new thread for each enqueue and reports either the body or an IOException
 * to the callback on that background thread.
 */
package unnamed

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class Response(val code: Int, val body: String)

/**
 * One GET request; an answer other than 200 counts as a failure.
 */
class Call(val url: String) {
    fun enqueue(callback: Callback) = thread {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Any status but 200 becomes an IOException, so the caller learns of it only through
            // onFailure.
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode} for $url")
            callback.onSuccess(this, Response(200, connection.inputStream.bufferedReader().use { it.readText() }))
        } catch (e: IOException) {
            callback.onFailure(this, e)
        }
    }
}
