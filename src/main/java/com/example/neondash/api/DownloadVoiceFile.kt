/*
 * Downloads a voice file by name from the server and streams it into a local file on the IO
 * dispatcher. The result is only true or false, and any thrown exception is logged and returned as
 * false.
 */
package com.example.neondash.api

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun downloadVoiceFileRequest(filename: String, destinationFile: File): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // For "x/y/a.ogg" this gives "a.ogg", so only the last path segment is put into
                // the URL.
                val cleanFilename = File(filename).name // Извлекаем только имя
                val url = "${ApiClient.BASE_URL}/api/voices/$cleanFilename"
                val request = Request.Builder().url(url).get().build()

                val response = ApiClient.client.newCall(request).execute()
                if (response.isSuccessful) {
                    val body = response.body ?: return@withContext false
                    // Parent directories are created first; without them FileOutputStream throws
                    // and the call returns false.
                    destinationFile.parentFile?.mkdirs()
                    FileOutputStream(destinationFile).use { output -> body.byteStream().use { input -> input.copyTo(output) } }
                    true
                } else {
                    response.close()
                    false
                }
            } catch (e: Exception) {
                Log.e("ApiClient", "Failed to download voice $filename", e)
                false
            }
        }
    }
