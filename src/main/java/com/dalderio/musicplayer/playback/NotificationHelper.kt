/*
 * Builds the media-style playback notification. It shows the current track's title, artist and
 * cover, plus previous, play or pause, next and optionally close buttons, and each button sends an
 * action Intent to PlaybackService. The caller passes an index into TrackLibrary.tracks, the
 * playing state and the sticky flag. Channel text is read once at construction, and tapping the
 * notification body opens MainActivity.
 */
package com.dalderio.musicplayer.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.dalderio.musicplayer.MainActivity
import com.dalderio.musicplayer.PlaybackService
import com.dalderio.musicplayer.R
import com.dalderio.musicplayer.library.Track
import com.dalderio.musicplayer.library.TrackLibrary

/**
 * 通知訊息工具類別
 */
class NotificationHelper(private val context: Context) {
    /**
     * Read from string resources in init so the channel shows localized text.
     */
    private val channelName: String
    private val channelDescription: String

    init {
        channelName = context.getString(R.string.text_notification_description_name)
        channelDescription = context.getString(R.string.text_notification_description)
    }

    /**
     * currentPosition must be a valid index into TrackLibrary.tracks or negative; a negative value
     * shows a placeholder entry with the launcher icon.
     */
    fun buildNotification(currentPosition: Int, isPlaying: Boolean,
                          isSticky: Boolean): Notification {
        val mainActivity = Intent(context, MainActivity::class.java)
        val contentIntent = PendingIntent.getActivity(context, 0,
            mainActivity, PendingIntent.FLAG_UPDATE_CURRENT)
        val channelId = "com.example.MusicPlayer.NOTIFICATION_CONTROL_CH"

        // Channels exist only from API 26 on. The channel is created on each build, and creating
        // an existing channel id again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(
                Context.NOTIFICATION_SERVICE) as NotificationManager
            // Low importance, with lights, vibration and sound turned off, keeps every rebuild on
            // a track change silent.
            val channel = NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW)
            channel.description = channelDescription
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setSound(null, null)

            notificationManager.createNotificationChannel(channel)
        }

        val track: Track

        if (currentPosition >= 0) {
            track = TrackLibrary.tracks[currentPosition]
        } else {
            // The placeholder has id 0 and duration 0; only its title and empty artist are shown.
            track = Track(0, context.getString(R.string.text_play_status_null) , "", 0)
        }

        // Album art is looked up only for a real track, since the placeholder id does not match a
        // MediaStore row.
        val cover: Bitmap = if (currentPosition >= 0) AlbumArtLoader().loadAlbumArt(context, track.getId())
        else BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(track.getTitle())
            .setContentText(track.getArtist())
            .setSmallIcon(R.drawable.ic_play_arrow_32dp)
            .setLargeIcon(cover)
            .setStyle(MediaStyle())

        var actionIntent: PendingIntent
        var notificationAction: NotificationCompat.Action

        // Actions are added in display order: previous, play or pause, next, then close.
        actionIntent = buildActionIntent(PlaybackService.ACTION_PLAY_PREV)
        notificationAction = NotificationCompat.Action(
            R.drawable.ic_skip_previous_32dp,
            "Previous", actionIntent)
        notificationBuilder.addAction(notificationAction)

        // 暫停與播放切換
        if (isPlaying) {
            actionIntent = buildActionIntent(PlaybackService.ACTION_PAUSE)
            notificationAction = NotificationCompat.Action(
                R.drawable.ic_pause_32dp,
                "Pause", actionIntent)
            notificationBuilder.addAction(notificationAction)
        } else {
            actionIntent = buildActionIntent(PlaybackService.ACTION_PLAY)
            notificationAction = NotificationCompat.Action(
                R.drawable.ic_play_arrow_32dp,
                "Play", actionIntent)
            notificationBuilder.addAction(notificationAction)
        }

        actionIntent = buildActionIntent(PlaybackService.ACTION_PLAY_NEXT)
        notificationAction = NotificationCompat.Action(
            R.drawable.ic_skip_next_32dp,
            "Next", actionIntent)
        notificationBuilder.addAction(notificationAction)
        // Public visibility shows the full content, including the controls, on the lock screen.
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notificationBuilder.setContentIntent(contentIntent)

        // A non-sticky notification gets a Close action, so the user can dismiss it through
        // PlaybackService.
        if (!isSticky) {
            actionIntent = buildActionIntent(PlaybackService.ACTION_CLOSE_NOTIFICATION)
            notificationAction = NotificationCompat.Action(
                R.drawable.ic_close_black,
                "Close", actionIntent)
            notificationBuilder.addAction(notificationAction)
        }

        return notificationBuilder.build()
    }

    /**
     * Every action uses request code 0 and differs only by its action string. Intent matching
     * compares actions, so each button gets its own PendingIntent.
     */
    private fun buildActionIntent(action: String): PendingIntent {
        // Build intent for the notification action
        val i = Intent(context, PlaybackService::class.java)
        i.action = action
        return PendingIntent.getService(context, 0, i, 0)
    }
}
