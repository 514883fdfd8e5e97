/*
 * Searches users by free text for an authenticated caller, running the blocking call on the IO
 * dispatcher. It parses the JSON body and fails with the server's "error" text on a non-2xx
 * status. Otherwise it maps each array entry through ApiClient.parseUser, and any thrown exception
 * becomes Result.failure.
 */
package com.example.neondash.api

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * GET /api/users/search?q=query
 * Requires: Authorization: Bearer <token>
 * Returns { "users": [User, ...] }
 */
suspend fun searchUsersRequest(query: String, token: String): Result<List<User>> = withContext(Dispatchers.IO) {
    try {
        // The query is encoded so characters like '&', '#' or '+' stay part of the search text
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/users/search?q=$encodedQuery")
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        val json = JSONObject(body)
        if (!response.isSuccessful) return@withContext Result.failure(Exception(json.optString("error", "Ошибка поиска")))
        // An absent "users" array gives an empty result list.
        val usersArray = json.optJSONArray("users") ?: JSONArray()
        val users = (0 until usersArray.length()).map { i ->
            val obj = usersArray.getJSONObject(i)
            ApiClient.parseUser(obj)
        }
        Result.success(users)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
