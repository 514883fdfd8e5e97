/*
 * Downloads the APK for the pending update while writing its progress into Compose state, then
 * hands the file to UpdateManager for installation or shows the error.
 */
package com.example.neondash.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.neondash.api.AppVersionInfo
import com.example.neondash.util.UpdateManager

suspend fun downloadUpdate(
    context: Context,
    isDownloadingUpdate: MutableState<Boolean>,
    downloadProgress: MutableIntState,
    availableUpdate: MutableState<AppVersionInfo?>
) {
        isDownloadingUpdate.value = true
        downloadProgress.intValue = 0
        Toast.makeText(context, "Скачивание обновления...", Toast.LENGTH_SHORT).show()
        
        // availableUpdate must hold a value before this is called, because the !! throws
        // otherwise. Each value the callback reports goes straight into downloadProgress.
        val dlRes = UpdateManager.downloadApk(context, availableUpdate.value!!.downloadUrl) { progress ->
            downloadProgress.intValue = progress
        }
        // The flag is cleared before the result is checked, so it drops on both success and
        // failure.
        isDownloadingUpdate.value = false
        dlRes.onSuccess { file ->
            Toast.makeText(context, "Запуск установки...", Toast.LENGTH_SHORT).show()
            UpdateManager.installApk(context, file)
        }
        dlRes.onFailure { e ->
            Toast.makeText(context, "Ошибка загрузки: ${e.message}", Toast.LENGTH_LONG).show()
        }
}
