/*
 * Records microphone audio to M4A files in the app's private "voices" folder, finds or downloads
 * voice message files, and plays them back one at a time. One VoiceManager holds at most one
 * MediaRecorder and one MediaPlayer. startRecording must come before stopRecording or
 * cancelRecording, and both of those release the recorder and clear it. getOrFetchVoice checks the
 * given path, the files-dir cache and then the cache-dir folder before asking ApiClient to
 * download into the files-dir cache. playVoice calls stopPlayback first, so starting a new clip
 * ends the old one.
 */
package com.example.neondash.voice

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import com.example.neondash.api.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VoiceManager(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Path of the file being recorded. cancelRecording deletes it, and a failed start or stop
     * deletes the partial file.
     */
    private var currentRecordingFile: File? = null

    /**
     * Wall-clock milliseconds taken just after start(). stopRecording uses it to work out the
     * duration.
     */
    private var recordStartTime = 0L
    
    /**
     * Path string exactly as passed to playVoice. It is null whenever stopPlayback has run.
     */
    private var currentlyPlayingPath: String? = null

    fun getCurrentlyPlayingPath(): String? = currentlyPlayingPath

    fun getVoicesDir(): File {
        val dir = File(context.filesDir, "voices")
        // Creates the folder on first use, so callers can build file paths inside it straight
        // away.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Starts recording audio to a local M4A file.
     */
    fun startRecording(): Boolean {
        return try {
            val file = File(getVoicesDir(), "rec_${System.currentTimeMillis()}.m4a")
            currentRecordingFile = file

            // On API 31 and up the context constructor is used, and older devices fall back to the
            // no-argument one.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // MediaRecorder needs source, output format, encoder and output file set in this order
            // before prepare and start. Any call out of order throws and lands in the catch below.
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(96000)
                setAudioSamplingRate(44100)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }

            recordStartTime = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            Log.e("VoiceManager", "Error starting recording", e)
            // Released and cleared so a later stopRecording() returns null instead of using a
            // failed recorder; the partial file is deleted.
            recorder?.release()
            currentRecordingFile?.delete()
            currentRecordingFile = null
            recorder = null
            false
        }
    }

    /**
     * Stops recording and returns the recorded file and duration in seconds.
     */
    fun stopRecording(): Pair<File, Int>? {
        val rec = recorder ?: return null
        val file = currentRecordingFile ?: return null

        return try {
            rec.stop()
            rec.release()
            recorder = null

            val durationMs = System.currentTimeMillis() - recordStartTime
            // Integer division truncates, so 2,900 ms gives 2 seconds. 400 ms gives 0, which is
            // raised to 1.
            val durationSeconds = (durationMs / 1000).toInt().coerceAtLeast(1)
            Pair(file, durationSeconds)
        } catch (e: Exception) {
            Log.e("VoiceManager", "Error stopping recording", e)
            // release may also throw after a failed stop. That is ignored so the file is still
            // deleted and null returned.
            try {
                rec.release()
            } catch (ignored: Exception) {
            }
            recorder = null
            file.delete()
            null
        }
    }

    fun cancelRecording() {
        try {
            // stop throws if the recorder never started or captured nothing. That is ignored so
            // release and delete still run.
            recorder?.stop()
        } catch (ignored: Exception) {
        }
        recorder?.release()
        recorder = null
        currentRecordingFile?.delete()
        currentRecordingFile = null
    }

    /**
     * Caches a downloaded voice file locally with its clean filename.
     */
    fun cacheVoiceFile(tempFile: File, serverFilename: String): File {
        // Keeps only the last path segment, so "a/b/x.m4a" is stored as "x.m4a" directly in the
        // voices folder.
        val cleanName = File(serverFilename).name
        val targetFile = File(getVoicesDir(), cleanName)
        // The copy is skipped when the source already is the target. A failed copy is only logged,
        // and the target is returned either way.
        if (tempFile.absolutePath != targetFile.absolutePath) {
            try {
                tempFile.copyTo(targetFile, overwrite = true)
            } catch (e: Exception) {
                Log.e("VoiceManager", "Failed to cache voice file", e)
            }
        }
        return targetFile
    }

    /**
     * Resolves voice message media_data. Checks the given path and the local caches;
     * if none has the file, tries to download it, and returns null if that fails.
     */
    suspend fun getOrFetchVoice(mediaData: String): File? = withContext(Dispatchers.IO) {
        if (mediaData.isBlank()) return@withContext null

        val possibleFile = File(mediaData)
        // Files of zero length count as missing here and in the checks below.
        if (possibleFile.exists() && possibleFile.length() > 0) {
            return@withContext possibleFile
        }

        val cleanName = possibleFile.name
        val cachedFile = File(getVoicesDir(), cleanName)
        if (cachedFile.exists() && cachedFile.length() > 0) {
            return@withContext cachedFile
        }

        // Check temp folder cache
        val tempDir = File(context.cacheDir, "voices")
        val tempFile = File(tempDir, cleanName)
        if (tempFile.exists() && tempFile.length() > 0) {
            return@withContext tempFile
        }

        // Attempt a direct fetch
        val downloaded = ApiClient.downloadVoiceFile(cleanName, cachedFile)
        if (downloaded && cachedFile.exists() && cachedFile.length() > 0) {
            return@withContext cachedFile
        }

        return@withContext null
    }

    /**
     * Plays the provided voice message file.
     */
    fun playVoice(path: String, onComplete: () -> Unit) {
        stopPlayback()

        val file = File(path)
        // A missing file calls onComplete at once, so callers reset their state the same way as
        // after playback.
        if (!file.exists()) {
            onComplete()
            return
        }

        try {
            player = MediaPlayer()
            player?.apply {
                setDataSource(file.absolutePath)
                prepare()
                start()
                currentlyPlayingPath = path
                
                // On completion the player is released and the path cleared before the caller's
                // callback runs.
                setOnCompletionListener {
                    stopPlayback()
                    onComplete()
                }
            }
        } catch (e: Exception) {
            Log.e("VoiceManager", "Error playing audio", e)
            stopPlayback()
            onComplete()
        }
    }

    fun isPlaying(): Boolean = player != null && player!!.isPlaying

    /**
     * A match on file name alone also counts, so one voice reached through different folders is
     * treated as the same clip.
     */
    fun isPlaying(path: String): Boolean {
        return isPlaying() && 
            (currentlyPlayingPath == path || 
             (currentlyPlayingPath != null && File(currentlyPlayingPath!!).name == File(path).name))
    }

    fun stopPlayback() {
        try {
            player?.stop()
        } catch (ignored: Exception) {
        }
        player?.release()
        player = null
        currentlyPlayingPath = null
    }
}
