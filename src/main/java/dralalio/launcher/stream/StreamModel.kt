/*
 * Refreshes posts by id: the id list is read once from preferences, cached posts go to PendingPost
 * on the IO dispatcher, the rest are fetched one by one, and the repository is refreshed last.
 */
package dralalio.launcher.stream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import unnamed.Call
import unnamed.Callback
import unnamed.Response
import java.io.IOException
import kotlin.coroutines.resume

internal class StreamModel {
    /**
     * Filled only while empty, so later calls reuse the first loaded ids.
     */
    private val postIds = ArrayList<Int>()

    private suspend fun loadPost(id: Int) = suspendCancellableCoroutine { continuation ->
        context().postSource().call(id).enqueue(object : Callback {
            // Failure resumes without an error, so that post is skipped and refreshing continues.
            override fun onFailure(call: Call, e: IOException) = continuation.resume(Unit)

            override fun onSuccess(call: Call, response: Response) {
                context().postSource().repository().store(Post(id, response.body))
                continuation.resume(Unit)
            }
        })
    }

    suspend fun refreshPosts(): Unit = withContext(Dispatchers.Default) refresh@{
        // Restore the stored post id list when none is present yet
        if (postIds.isEmpty()) {
            // Expects comma-separated integers, e.g. "3,7" gives [3, 7]; a non-numeric entry makes
            // toInt throw.
            context().getPreferences().getString("dralalio.launcher.key.STREAM_POST_IDS", null)
                ?.let { storedIds ->
                    postIds.addAll(
                        storedIds.splitToSequence(",")
                            .map(String::toInt)
                            .toList()
                    )
                }
            // No stored ids either, so the repository is left untouched.
            if (postIds.isEmpty()) return@refresh
        }

        // Ids found in the cache, which the fetch loop below skips.
        val seenIds = HashSet<Int>()
        val repository = context().postSource().repository()

        for (post in repository.loadCached(postIds)) {
            seenIds.add(post.id)
            val details = repository[post.id]
            PendingPost(post, details, context().dispatcher()).let {
                withContext(Dispatchers.IO) {
                    it.load(this@refresh, this, seenIds, repository)
                }
            }
        }

        // Load all missing posts
        postIds.forEach { if (it !in seenIds) loadPost(it) }

        // Runs only after every fetch above has resumed.
        repository.refresh(postIds)
    }
}
