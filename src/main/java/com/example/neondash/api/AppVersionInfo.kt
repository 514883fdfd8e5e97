/*
 * Immutable record of one app release: version, code, download link, notes.
 */
package com.example.neondash.api

data class AppVersionInfo(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val notes: String = ""
)
