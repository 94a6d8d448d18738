package com.galvito.player

import android.util.Log
import com.galvito.stremio.FileIndexStats
import com.galvito.stremio.StremioServerClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks with the streaming server that a guessed file index really serves the expected file,
 * and looks up the right index in the server's own file list when it does not.
 */
class NextEpisodeConfirmer(
    private val client: StremioServerClient,
    // Dispatcher the server requests run on.
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {

    /** @return the index that serves [fileName], or null when it cannot be confirmed. */
    suspend fun confirm(infoHash: String, fileName: String, fileIndex: Int): Int? {
        Log.i(TAG, "asking $infoHash/$fileIndex/stats.json for '$fileName'")
        // A missing answer ends the check at once, without consulting any file list.
        val stats = fetch(infoHash, fileIndex) ?: run {
            Log.w(TAG, "streaming server did not answer for file index $fileIndex")
            return null
        }
        // Only last path segments are compared, so different folder prefixes still match.
        if (selects(stats.streamName, fileName)) {
            Log.i(TAG, "index $fileIndex serves '${stats.streamName}': confirmed")
            return fileIndex
        }
        // The index serves another file: find the name in the server's own file list and
        // check that index with one more request.
        val correct = stats.files.indexOfFirst { selects(it.name, fileName) }
        Log.w(TAG, "index $fileIndex serves '${stats.streamName}', not '$fileName'; files[] says $correct")
        // An index equal to fileIndex already failed above, so asking again would repeat the same
        // answer.
        if (correct < 0 || correct == fileIndex) return null
        // The list position is trusted only once the server serves the name at that index.
        val verified = fetch(infoHash, correct) ?: return null
        if (selects(verified.streamName, fileName)) {
            Log.i(TAG, "next episode confirmed at index $correct (built $fileIndex)")
            return correct
        }
        Log.w(TAG, "index $correct does not serve '$fileName' either; no next episode")
        return null
    }

    /**
     * Keeps the server request off the caller's dispatcher.
     */
    private suspend fun fetch(infoHash: String, fileIndex: Int): FileIndexStats? =
        withContext(io) { client.fileIndexStats(infoHash, fileIndex) }

    /** Compares the last path segments of the server's `streamName` and the file name. */
    private fun selects(streamName: String?, fileName: String): Boolean =
        streamName != null && streamName.substringAfterLast('/') == fileName.substringAfterLast('/')

    private companion object {
        const val TAG = "FFNext"
    }
}
