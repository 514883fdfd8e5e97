/*
 * Asks the server to send a login code to a phone number, posting a JSON body with no
 * Authorization header. Success needs both a 2xx status and "success": true. The result pairs the
 * server's message with an optional devCode.
 */
package com.example.neondash.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST /api/auth/send-code
 * Body: { "phone": string }
 * Response: { "success": true, "message": string, "devCode": string }
 */
suspend fun sendCodeRequest(phone: String): Result<Pair<String, String?>> = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject().apply { put("phone", phone) }
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/auth/send-code")
            .post(json.toString().toRequestBody(ApiClient.JSON_MEDIA_TYPE))
            .build()
        val response = ApiClient.client.newCall(request).execute()
        val body = response.body?.string() ?: ""
        val obj = JSONObject(body)
        if (response.isSuccessful && obj.optBoolean("success", false)) {
            // An empty or missing devCode becomes null, so callers can test for null: for example,
            // "devCode": "" gives Pair(msg, null).
            val devCode = obj.optString("devCode", "").ifEmpty { null }
            val msg = obj.optString("message", "Код отправлен")
            Result.success(Pair(msg, devCode))
        } else {
            // This branch is reached on a non-2xx status, and also on a status 200 reply whose
            // "success" is false or absent.
            val err = obj.optString("error", "Ошибка отправки СМС")
            Result.failure(Exception(err))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
