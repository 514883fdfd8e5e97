/*
 * Loads every user with an authenticated GET and maps each element of the "users" array through
 * ApiClient.parseUser into a Result.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun getAllUsersRequest(token: String): Result<List<User>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${ApiClient.BASE_URL}/api/users/all")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()
            val response = ApiClient.client.newCall(request).execute()
            val body = response.body?.string().orEmpty()
            val obj = JSONObject(body)
            // The body is parsed before the status check, so the server's "error" field can become
            // the failure message.
            if (!response.isSuccessful) return@withContext Result.failure(Exception(obj.optString("error", "Не удалось загрузить пользователей")))
            val users = mutableListOf<User>()
            // A missing array gives an empty list, but one malformed element fails the whole call.
            val arr = obj.optJSONArray("users") ?: JSONArray()
            for (i in 0 until arr.length()) {
                users.add(ApiClient.parseUser(arr.getJSONObject(i)))
            }
            Result.success(users)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
