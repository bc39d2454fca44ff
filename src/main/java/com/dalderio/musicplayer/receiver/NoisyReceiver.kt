/*
 * Pauses playback when audio is about to become noisy, such as when headphones are unplugged, by
 * sending ACTION_PAUSE to PlaybackService. createNoisyIntentFilter supplies the matching filter
 * for registering this receiver.
 */
package com.dalderio.musicplayer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.util.Log
import com.dalderio.musicplayer.PlaybackService

class NoisyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent is ignored, and any action other than becoming-noisy only reaches the log
        // below.
        if (intent === null) {
            return
        }

        when (intent.action) {
            AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                val i = Intent(context, PlaybackService::class.java)
                i.action = PlaybackService.ACTION_PAUSE
                context!!.startService(i)
            }
        }
        Log.e("Action", intent.action)
    }

    fun createNoisyIntentFilter(): IntentFilter {
        return IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    }
}
