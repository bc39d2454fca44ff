/*
 * Asks for storage reading on first launch and runs start() once it is granted. start() loads the
 * track library, starts and binds PlaybackService, and sets up the two-page pager at the last
 * saved page. The binding lands in the shared serviceHolder, through which other code reaches the
 * service. onDestroy unbinds and clears it.
 */
package com.dalderio.musicplayer

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.dalderio.musicplayer.adapter.MainPagerAdapter
import com.dalderio.musicplayer.fragment.NowPlayingFragment
import com.dalderio.musicplayer.fragment.PlaylistFragment
import com.dalderio.musicplayer.library.TrackLibrary
import com.dalderio.musicplayer.playback.Preferences
import kotlinx.android.synthetic.main.activity_main.*

/**
 * Loads the track library once it may read storage, then starts and binds PlaybackService and
 * shows the song list and now-playing pages.
 */
class MainActivity : AppCompatActivity() {
    // True only when bindService succeeded, so onDestroy never unbinds a connection that was not
    // made, as when permission was never granted.
    private var isBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            start()
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 0)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as from a cancelled request, leaves the app unstarted. The request code
        // goes unchecked because only one request is ever made.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) start()
    }

    private fun start() {
        // Loaded first: the service's notification and the fragments index TrackLibrary.tracks.
        TrackLibrary.loadTracks(this)

        // Started as well as bound, so playback goes on after the screen unbinds.
        val intent = Intent(this, PlaybackService::class.java)
        startService(intent)
        isBound = bindService(intent, serviceHolder, Context.BIND_AUTO_CREATE)

        viewPager.adapter = MainPagerAdapter(supportFragmentManager,
            listOf(PlaylistFragment(), NowPlayingFragment()))
        // The page is restored before the listener is added, so restoring writes nothing back.
        viewPager.currentItem = Preferences.getLastPageIndex()
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                Preferences.setLastPageIndex(position)
            }
        })
    }

    override fun onDestroy() {
        if (isBound) {
            unbindService(serviceHolder)
            // unbindService does not call onServiceDisconnected, so the holder is cleared by hand
            // and stops handing out the service.
            serviceHolder.onServiceDisconnected(null)
        }
        super.onDestroy()
    }

    /**
     * Hands out the bound PlaybackService, or null while none is bound.
     */
    class ServiceHolder : ServiceConnection {
        private var service: PlaybackService? = null

        fun getService(): PlaybackService? = service

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Expects PlaybackService's LocalBinder; any other binder makes this cast throw.
            service = (binder as PlaybackService.LocalBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    companion object {
        /**
         * One holder for the process, shared by every activity instance and read by any code that
         * needs the service.
         */
        val serviceHolder = ServiceHolder()
    }
}
