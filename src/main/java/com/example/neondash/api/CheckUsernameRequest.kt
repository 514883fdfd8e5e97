/*
 * Asks the server whether a username is free and returns the answer as a Result<Boolean>, with
 * exceptions folded into failures.
 */
package com.example.neondash.api

import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

internal suspend fun checkUsernameRequest(username: String): Result<Boolean> = try {
    // Encoding keeps spaces or & from breaking the query string, so "a b" is sent as "a+b".
    val encoded = URLEncoder.encode(username, "UTF-8")

    val request = Request.Builder()
        .url("${ApiClient.BASE_URL}/api/users/check-username?username=$encoded")
        .get()
        .build()

    val response = ApiClient.client.newCall(request).execute()
    val jsonStr = response.body?.string() ?: ""

    val json = JSONObject(jsonStr)
    // Only the body decides the result, not the HTTP status. A missing "available" key gives
    // false.
    if (json.optString("error").isNotEmpty()) {
        Result.failure(Exception(json.optString("error")))
    } else {
        Result.success(json.optBoolean("available", false))
    }
} catch (e: Exception) {
    Result.failure(e)
}
