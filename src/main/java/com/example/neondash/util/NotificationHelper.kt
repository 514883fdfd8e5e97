/*
 * Posts chat-message notifications on one high-importance channel with a bundled raw sound, and
 * cancels them by id. showNotification first checks the shared activeChatId. It then creates the
 * channel again, builds a tap intent that reopens MainActivity with the chat id, and posts under
 * an id that defaults to the chat id. A later message from the same chat therefore replaces the
 * earlier one, and cancelNotification(chatId) removes it. playSound only plays the same sound and
 * posts nothing.
 */
package com.example.neondash.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.neondash.MainActivity
import com.example.neondash.R

object NotificationHelper {
    const val CHANNEL_ID = "neondash_channel_v1"
    const val CHANNEL_NAME = "Сообщения NeonDash"
    private const val GROUP_KEY = "com.example.neondash.MESSAGES_GROUP"

    /**
     * Currently active chat ID.
     * Used to suppress notifications for the chat the user is currently viewing.
     */
    var activeChatId: Int? = null

    fun getNotificationSoundUri(context: Context): Uri {
        // The android.resource scheme addresses the raw resource by package and id, so the channel
        // and the builder can both use it as a sound.
        return Uri.parse("android.resource://${context.packageName}/${R.raw.lbpnotification}")
    }

    /**
     * This runs before every post. Once a channel with this id exists, Android only updates its
     * name and description, so sound, vibration or importance changes below apply only under a new
     * CHANNEL_ID.
     */
    fun initNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val soundUri = getNotificationSoundUri(context)
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .build()

            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Уведомления о сообщениях и пробуждении"
                setSound(soundUri, audioAttributes)
                enableVibration(true)
                // The pattern is delay, on, off, on in milliseconds: no wait, then two 250 ms
                // buzzes split by a 150 ms pause.
                vibrationPattern = longArrayOf(0, 250, 150, 250)
                enableLights(true)
                setShowBadge(true)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            }

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    fun playSound(context: Context) {
        try {
            // create returns null when the resource cannot be prepared, hence the safe calls; the
            // completion listener releases the player once it finishes.
            val mp = MediaPlayer.create(context, R.raw.lbpnotification)
            mp?.setOnCompletionListener {
                try {
                    it.stop()
                    it.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            mp?.start()
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Failed to play notification sound", e)
        }
    }

    /**
     * Cancel notification for a specific chat
     */
    fun cancelNotification(context: Context, chatId: Int) {
        try {
            val notificationManager = NotificationManagerCompat.from(context)
            // This matches only a notification posted with id chatId, which is the default id
            // showNotification uses when it gets a chat id.
            notificationManager.cancel(chatId)
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Failed to cancel notification for chat $chatId", e)
        }
    }

    /**
     * Cancel all notifications
     */
    fun cancelAllNotifications(context: Context) {
        try {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.cancelAll()
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Failed to cancel all notifications", e)
        }
    }

    /**
     * Without a chat id, the id falls back to the current time truncated to Int, so each such
     * message gets its own notification instead of replacing one.
     */
    fun showNotification(
        context: Context,
        title: String,
        message: String,
        chatId: Int? = null,
        notificationId: Int = chatId ?: System.currentTimeMillis().toInt()
    ) {
        // Suppress notification if user is currently viewing this chat
        if (chatId != null && chatId == activeChatId) return

        try {
            initNotificationChannel(context)

            // Intent to open MainActivity and deep-link to chat
            val intent = Intent(context, MainActivity::class.java).apply {
                // PendingIntent matching ignores extras, so the action is made unique per chat;
                // with a shared action, FLAG_UPDATE_CURRENT would overwrite another chat's
                // open_chat_id.
                action = "com.example.neondash.OPEN_CHAT_${chatId ?: notificationId}"
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                if (chatId != null) {
                    putExtra("open_chat_id", chatId)
                }
            }

            val pendingIntent = PendingIntent.getActivity(
                context,
                chatId ?: notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val soundUri = getNotificationSoundUri(context)

            // Sound, vibration and priority set on the builder apply only below API 26; from then
            // on the channel's settings govern. setOnlyAlertOnce(false) makes every repost of the
            // same id alert again.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setGroup(GROUP_KEY)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setVibrate(longArrayOf(0, 250, 150, 250))
                .setOnlyAlertOnce(false)

            with(NotificationManagerCompat.from(context)) {
                notify(notificationId, builder.build())
            }
        } catch (e: SecurityException) {
            // Posting without notification permission throws SecurityException, which is logged as
            // a warning; other failures are logged as errors, and no exception reaches the caller.
            Log.w("NotificationHelper", "Permission not granted for notifications", e)
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Failed to post notification", e)
        }
    }
}
