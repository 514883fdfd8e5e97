package com.example.neondash.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.example.neondash.api.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageManager(private val context: Context) {

    private fun imagesDir(): File = File(context.filesDir, "images").apply { mkdirs() }

    /**
     * Decodes the image, scales it down to at most MAX_SIDE px on the long side and writes it as a
     * JPEG into cacheDir/images. Returns null when the image cannot be read or written.
     */
    suspend fun compressAndPrepareImage(uri: Uri): File? = withContext(Dispatchers.IO) {
        try {
            // A bounds-only pass first, so a large photo is decoded subsampled instead of in full.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
                ?: return@withContext null
            val longSide = maxOf(source.width, source.height)
            val bitmap = if (longSide > MAX_SIDE) {
                val scale = MAX_SIDE.toFloat() / longSide
                Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true)
            } else source
            val dir = File(context.cacheDir, "images").apply { mkdirs() }
            val out = File(dir, "img_${System.currentTimeMillis()}.jpg")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            out.takeIf { it.length() > 0 }
        } catch (e: Exception) {
            Log.e("ImageManager", "Failed to compress image", e)
            null
        }
    }

    /**
     * Copies a sent or downloaded image into filesDir/images under the base name of [name].
     */
    fun cacheImageFile(file: File, name: String): File {
        val target = File(imagesDir(), File(name).name)
        // copyTo with overwrite deletes the target first, so a file is never copied onto itself.
        if (file.absolutePath != target.absolutePath) {
            try {
                file.copyTo(target, overwrite = true)
            } catch (e: Exception) {
                Log.e("ImageManager", "Failed to cache image file", e)
            }
        }
        return target
    }

    /**
     * Resolves an image message's media_data: the given path, then the local caches, then a
     * download. Returns null when none of them gives a non-empty file.
     */
    suspend fun getOrFetchImage(mediaData: String): File? = withContext(Dispatchers.IO) {
        if (mediaData.isBlank()) return@withContext null
        val possibleFile = File(mediaData)
        if (possibleFile.exists() && possibleFile.length() > 0) return@withContext possibleFile

        val cachedFile = File(imagesDir(), possibleFile.name)
        if (cachedFile.exists() && cachedFile.length() > 0) return@withContext cachedFile

        val tempFile = File(File(context.cacheDir, "images"), possibleFile.name)
        if (tempFile.exists() && tempFile.length() > 0) return@withContext tempFile

        val downloaded = ApiClient.downloadImageFile(possibleFile.name, cachedFile)
        if (downloaded && cachedFile.exists() && cachedFile.length() > 0) cachedFile else null
    }

    private companion object {
        const val MAX_SIDE = 1280
    }
}
