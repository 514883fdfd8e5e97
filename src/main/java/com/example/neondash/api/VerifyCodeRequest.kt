/*
 * Exchanges a phone number and code on the IO dispatcher, returning the token, the
 * profile-completion flag and the parsed user as a Triple.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun verifyCodeRequest(phone: String, code: String): Result<Triple<String, Boolean, User>> = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().apply { put("phone", phone); put("code", code) }
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/auth/verify-code")
            .post(body.toString().toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()

        val response = ApiClient.client.newCall(request).execute()
        val json = JSONObject(response.body?.string() ?: "")

        // Success needs both a 2xx status and success set to true. A missing token or user object
        // makes getString or getJSONObject throw, which the catch turns into a failure.
        if (response.isSuccessful && json.optBoolean("success", false)) {
            val token = json.getString("token")
            // An absent flag counts as an incomplete profile.
            val isProfileComplete = json.optBoolean("isProfileComplete", false)
            val userObj = json.getJSONObject("user")
            val user = ApiClient.parseUser(userObj)
            Result.success(Triple(token, isProfileComplete, user))
        } else {
            Result.failure(Exception(json.optString("error", "Неверный код")))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
