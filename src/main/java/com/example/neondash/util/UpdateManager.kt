/*
 * Downloads an update APK through ApiClient's shared OkHttp client on the IO dispatcher and
 * returns it as a Result. installApk then passes that file to the system installer through a
 * FileProvider content URI. Because of this, the download folder must be one that the package's
 * ".fileprovider" authority exposes.
 */
package com.example.neondash.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.neondash.api.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object UpdateManager {

    /** Downloads the APK into the FileProvider's shared cache folder, reporting progress in percent. */
    suspend fun downloadApk(context: Context, url: String, onProgress: (Int) -> Unit): Result<File> = withContext(Dispatchers.IO) {
        try {
            val response = ApiClient.client.newCall(Request.Builder().url(url).get().build()).execute()
            val body = response.body
            // A non-2xx reply or a missing body closes the response and fails with the status
            // code.
            if (!response.isSuccessful || body == null) {
                response.close()
                return@withContext Result.failure(Exception("HTTP ${response.code}"))
            }
            // contentLength is -1 when the server sends no length. In that case no partial
            // progress is reported, only the final 100.
            val total = body.contentLength()
            // Every download overwrites the same file.
            val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, "update.apk")
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // Runs on the IO thread. Example: 4096 of 8192 bytes read gives 50.
                        if (total > 0) onProgress((done * 100 / total).toInt())
                    }
                }
            }
            onProgress(100)
            Result.success(file)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun installApk(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK allows starting
            // from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
