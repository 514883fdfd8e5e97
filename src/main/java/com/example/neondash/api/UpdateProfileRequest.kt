/*
 * Sends a partial profile update with PUT on the IO dispatcher and returns the user parsed from
 * the reply, wrapping any error in a failed Result.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun updateProfileRequest(
    token: String,
    name: String?,
    username: String?,
    bio: String? = null,
): Result<User> = withContext(Dispatchers.IO) {
    try {
        // Only non-null arguments are added, so a null field is left out of the body rather than
        // sent as JSON null; with all three null the body is {}.
        val body = JSONObject().apply {
            name?.let { put("name", it) }
            username?.let { put("username", it) }
            bio?.let { put("bio", it) }
        }
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/users/profile")
            .addHeader("Authorization", "Bearer $token")
            .put(body.toString().toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val json = JSONObject(response.body?.string() ?: "")
        if (response.isSuccessful && json.optBoolean("success")) {
            Result.success(ApiClient.parseUser(json.getJSONObject("user")))
        } else {
            Result.failure(Exception(json.optString("error", "Ошибка обновления")))
        }
    } catch (e: Exception) { Result.failure(e) }
}
