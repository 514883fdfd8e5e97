/*
 * Immutable user profile; only id, phone, name and username are required, the rest default.
 */
package com.example.neondash.api

data class User(
    val id: Int,
    val phone: String,
    val name: String,
    val username: String,
    val bio: String = "",
    val avatar: String = "",
    val isOnline: Boolean = false,
    val lastSeen: Long = 0,
    val isSelf: Boolean = false
)
