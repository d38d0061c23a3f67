/*
 * Robolectric tests for the post stream. Each test serves files from a temporary folder through a
 * local StreamServer and points the post source's preference at it. The stored list of post ids
 * decides which posts StreamModel fetches and in what order, and the repository caches fetched
 * posts, so a later refresh with the server down still returns them.
 */
package dralalio.launcher.stream

import android.os.Looper
import android.widget.ListView
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import streamserver.StreamServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StreamTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: StreamServer
    private val app get() = LauncherApplication.get(RuntimeEnvironment.getApplication())
    private val repository get() = app.postSource().repository()

    @Before
    fun serve() {
        // File names are post ids, and the assertions expect each file's first line as the title.
        File(folder.root, "1").writeText("First\nbody")
        File(folder.root, "2").writeText("Second\nbody")
        server = StreamServer(folder.root)
        // Uses the port the server was given when it started.
        app.getPreferences().edit().putString(PostSource.KEY, "http://127.0.0.1:${server.port}/posts/").apply()
    }

    @After
    fun stop() = server.stop()

    private fun ids(ids: String) = app.getPreferences().edit().putString("dralalio.launcher.key.STREAM_POST_IDS", ids).apply()

    @Test
    fun streamPageListsThePostsInIdOrder() {
        ids("2,1")
        val list = Robolectric.setupActivity(NiagaraStreamActivity::class.java).findViewById<android.view.ViewGroup>(android.R.id.content)
            .getChildAt(0) as ListView
        // Polls up to 100 times, 20 ms apart, and idles the main looper each time, so the adapter
        // has about 2 seconds to appear.
        for (i in 0 until 100) if (list.adapter == null) Thread.sleep(20).also { shadowOf(Looper.getMainLooper()).idle() }
        // The order follows the stored ids 2,1, not the order the files were written in.
        assertEquals(listOf("Second", "First"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
    }

    @Test
    fun refreshFetchesCachesAndSkipsFailures() = runBlocking {
        // Id 7 has no file, so its fetch fails and is skipped.
        ids("1,7,2")
        StreamModel().refreshPosts()
        assertEquals(listOf(1, 2), repository.posts.map { it.id })
        server.stop()
        File(folder.root, "1").delete()
        // With the server stopped and file 1 deleted, nothing can be fetched, so the titles must
        // come from the cache.
        StreamModel().refreshPosts()
        assertEquals(listOf("First", "Second"), repository.posts.map { it.title })
        // Only cached ids come back, in the order asked for; 7 was never cached.
        assertEquals(listOf(1, 2), repository.loadCached(listOf(1, 2, 7)).map { it.id })
    }

    @Test
    fun storedIdsDecideWhatLoads() = runBlocking {
        // With no ids stored, nothing loads and nothing is cached.
        StreamModel().refreshPosts()
        assertTrue(repository.posts.isEmpty() && repository.loadCached(listOf(1, 2)).isEmpty())
        ids("1,x")
        try {
            // A non-numeric id must make the refresh throw NumberFormatException; reaching the
            // AssertionError means it did not.
            StreamModel().refreshPosts()
            throw AssertionError()
        } catch (e: NumberFormatException) {
        }
    }
}
