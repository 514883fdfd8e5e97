/*
 * Saves a user's name and username through an authenticated POST and returns the updated User
 * built by ApiClient.parseUser. The token goes in a Bearer header and the fields travel as a JSON
 * body. Any exception becomes a failed Result.
 */
package com.example.neondash.api

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun completeProfileRequest(
    token: String,
    name: String,
    username: String
): Result<User> = try {
    val jsonObj = JSONObject().apply {
        put("name", name)
        put("username", username)
    }

    val request = Request.Builder()
        .url("${ApiClient.BASE_URL}/api/auth/profile")
        .addHeader("Authorization", "Bearer $token")
        .post(jsonObj.toString().toRequestBody(ApiClient.JSON_MEDIA_TYPE))
        .build()

    val response = ApiClient.client.newCall(request).execute()
    val jsonStr = response.body?.string() ?: ""
    val json = JSONObject(jsonStr)

    // Success needs a 2xx status and "success": true. If the "user" object is missing,
    // getJSONObject throws and the catch below reports a failure.
    if (response.isSuccessful && json.optBoolean("success", false)) {
        val userJson = json.getJSONObject("user")
        Result.success(ApiClient.parseUser(userJson))
    } else {
        Result.failure(Exception(json.optString("error", "Ошибка сохранения профиля")))
    }
} catch (e: Exception) {
    Result.failure(e)
}
