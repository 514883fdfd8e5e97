/*
 * Fetches the newest app version from the server's version endpoint and turns the JSON reply into
 * an AppVersionInfo inside a Result. Network, HTTP and parsing errors all come back as failures
 * and are never thrown.
 */
package com.example.neondash.api

import okhttp3.Request
import org.json.JSONObject

internal suspend fun checkAppVersionRequest(): Result<AppVersionInfo> = try {
    val request = Request.Builder()
        .url("${ApiClient.BASE_URL}/api/version")
        .get()
        .build()

    val response = ApiClient.client.newCall(request).execute()
    val jsonStr = response.body?.string() ?: ""

    // An empty body becomes "" here, which JSONObject rejects, so the catch below turns it into a
    // failure.
    val json = JSONObject(jsonStr)

    // Success needs a 2xx status and a "version" key, and any other missing field gets its
    // default.
    if (response.isSuccessful && json.has("version")) {
        Result.success(
            AppVersionInfo(
                version = json.getString("version"),
                versionCode = json.optInt("versionCode", 1),
                downloadUrl = json.optString("downloadUrl", "http://updates.example/app.apk"),
                notes = json.optString("notes", "")
            )
        )
    } else {
        Result.failure(Exception(json.optString("error", "Не удалось получить версию")))
    }
} catch (e: Exception) {
    Result.failure(e)
}
