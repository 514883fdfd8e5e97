/*
 * Downloads a named image from the server and streams it into a local file. It returns true only
 * after the whole body has been copied.
 */
package com.example.neondash.api

import android.util.Log
import java.io.File
import okhttp3.Request

internal suspend fun downloadImageFileRequest(filename: String, destinationFile: File): Boolean {
    return try {
        // Strip any path components so only the bare file name reaches the URL
        val sanitized = File(filename).name
        // For example, "x/y/cat.png" requests only /api/images/cat.png.
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/images/$sanitized")
            .get()
            .build()

        val response = ApiClient.client.newCall(request).execute()
        // On a non-2xx status the body is never read, so the response is closed here before
        // returning false.
        if (!response.isSuccessful) {
            response.close()
            return false
        }

        // The parent folders are created before writing, and a null body gives false.
        response.body?.let { body ->
            destinationFile.parentFile?.mkdirs()
            destinationFile.outputStream().use { out ->
                body.byteStream().use { input -> input.copyTo(out) }
            }
            true
        } ?: false
    } catch (e: Exception) {
        // Any failure, including I/O while copying, is logged and reported as false.
        Log.e("ApiClient", "Failed to download image $filename", e)
        false
    }
}
