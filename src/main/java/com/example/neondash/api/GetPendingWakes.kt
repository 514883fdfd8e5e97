/*
 * Fetches the pending wake alerts for the token's user on the IO dispatcher and returns them as a
 * Result. The body is parsed as JSON before the status is checked, so the server's "error" field
 * can become the failure message. Every exception, whether from the network, JSON parsing or a
 * missing field, is caught and returned as a failure instead of being thrown.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * GET /api/wakes/pending
 * Requires: Authorization: Bearer <token>
 * Returns { "wakes": [{ id, chatId, fromUserId, message, createdAt }] }
 */
suspend fun getPendingWakesRequest(token: String): Result<List<WakeAlert>> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/wakes/pending")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        val json = JSONObject(body)
        // A non-2xx status fails with the server's "error" text, or with a fixed fallback message
        // when that field is absent.
        if (!response.isSuccessful) return@withContext Result.failure(Exception(json.optString("error", "Не удалось загрузить сигналы")))
        // A missing "wakes" array gives an empty list, not a failure.
        val wakesArray = json.optJSONArray("wakes") ?: JSONArray()
        val wakes = (0 until wakesArray.length()).map { i ->
            val w = wakesArray.getJSONObject(i)
            // getInt, getString and getLong throw on any missing or mistyped field, so one bad
            // entry fails the whole call instead of being skipped.
            WakeAlert(
                w.getInt("id"),
                w.getInt("chatId"),
                w.getInt("fromUserId"),
                w.getString("message"),
                w.getLong("createdAt")
            )
        }
        Result.success(wakes)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
