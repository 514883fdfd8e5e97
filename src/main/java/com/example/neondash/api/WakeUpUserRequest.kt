/*
 * Posts an empty JSON object to a chat's wake endpoint on the IO dispatcher. The Result is true on
 * success and never holds false, since every other outcome is a failure.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun wakeUpUserRequest(chatId: Int, token: String): Result<Boolean> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/chats/$chatId/wake")
            .addHeader("Authorization", "Bearer $token")
            .post("{}".toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val json = JSONObject(response.body?.string() ?: "")
        // Without a success field the call fails even if the HTTP status is 2xx.
        if (response.isSuccessful && json.optBoolean("success", false)) {
            Result.success(true)
        } else {
            Result.failure(Exception(json.optString("error", "Не удалось разбудить")))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
