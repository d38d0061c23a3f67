/*
 * Keeps stream posts as one text file per id under files/posts and builds server calls for them.
 * PostRepository has two tiers: the files on disk and an in-memory map of loaded posts. refresh
 * publishes the loaded posts for a list of ids, in that order. PendingPost moves a cached text
 * into the map, or drops its id from the seen set when no text was read.
 */
package dralalio.launcher.stream

import dralalio.launcher.R
import dralalio.launcher.core.AppContext
import dralalio.launcher.core.LauncherApplication
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import unnamed.Call
import java.io.File

/**
 * Needs LauncherApplication.onCreate to have run, because instance is lateinit.
 */
internal fun context(): AppContext = LauncherApplication.instance.appContext

class Post(val id: Int, val text: String) {
    /**
     * The first line of the text, or all of it when there is no newline; "Hi\nthere" gives "Hi".
     */
    val title get() = text.substringBefore('\n')
}

/**
 * The posts kept in the app's files, and those of the current ids that are loaded.
 */
class PostRepository(private val dir: File) {
    private val loaded = HashMap<Int, Post>()
    var posts: List<Post> = emptyList()
        private set

    /**
     * Returns placeholder posts with empty text for the ids that have a file, without reading the
     * files or filling loaded.
     */
    fun loadCached(ids: List<Int>) = ids.filter { File(dir, "$it").isFile }.map { Post(it, "") }
    /**
     * Null when no file exists for the id.
     */
    operator fun get(id: Int): String? = File(dir, "$id").takeIf { it.isFile }?.readText()
    fun put(post: Post) { loaded[post.id] = post }

    fun store(post: Post) {
        // Creates the folder on the first store; writeText replaces any existing file for that id.
        dir.mkdirs()
        File(dir, "${post.id}").writeText(post.text)
        put(post)
    }

    /**
     * Ids not yet loaded are skipped: ids [3, 1, 7] with 1 and 3 loaded give posts 3, then 1.
     */
    fun refresh(ids: List<Int>) { posts = ids.mapNotNull { loaded[it] } }
}

/**
 * A post found in the cache, loaded from its cached text; an unreadable one is fetched again.
 */
class PendingPost(private val post: Post, private val details: String?, private val dispatcher: CoroutineDispatcher) {
    suspend fun load(owner: CoroutineScope, scope: CoroutineScope, seenIds: HashSet<Int>, repository: PostRepository) =
        withContext(dispatcher) {
            // Runs on the given dispatcher. A null text means the cached read failed, so the id
            // leaves seenIds and can be fetched again.
            if (details == null) seenIds.remove(post.id) else repository.put(Post(post.id, details))
        }
}

/**
 * Reaches the stream server at the address in preferences.
 */
class PostSource(private val app: AppContext) {
    private val repository = PostRepository(File(app.context.filesDir, "posts"))

    fun repository() = repository
    /**
     * The server address comes from the preference, or from the bundled string resource when
     * unset, and the id is appended with no separator: base B and id 7 give B7.
     */
    fun call(id: Int) = Call(app.getPreferences().getString(KEY, app.context.getString(R.string.stream_server_url)) + id)

    companion object {
        const val KEY = "dralalio.launcher.key.STREAM_SERVER"
    }
}
