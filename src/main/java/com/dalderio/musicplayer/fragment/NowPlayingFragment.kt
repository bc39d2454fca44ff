/*
 * Mirrors playback state from a PlayerViewModel onto the now-playing screen: track duration, album
 * art, lyrics, elapsed time, seek bar and play/pause icon. User actions go to the service from
 * MainActivity.serviceHolder, and each button click is ignored while hasBackgroundTask() is true.
 * The order of setup matters: onAttach stores the context that every icon and album-art lookup
 * force-unwraps, onActivityCreated then builds the view model and listeners, and onResume repaints
 * the repeat and random icons. Repeat and random modes are written to Preferences here and are
 * never sent to the service.
 */
package com.dalderio.musicplayer.fragment

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dalderio.lyricview.LrcView
import com.dalderio.lyricview.LyricParser
import com.dalderio.musicplayer.MainActivity
import com.dalderio.musicplayer.R
import com.dalderio.musicplayer.library.TrackLibrary
import com.dalderio.musicplayer.playback.AlbumArtLoader
import com.dalderio.musicplayer.playback.Preferences
import com.dalderio.musicplayer.playback.TimeFormatter
import com.dalderio.musicplayer.viewmodel.PlayerViewModel
import common.ui.fragment.BaseFragment
import kotlinx.android.synthetic.main.fragment_now_playing.*
import java.io.File

class NowPlayingFragment : BaseFragment() {

    /**
     * Set in onAttach and force-unwrapped by the icon setters and loadAlbumArt, so those must not
     * run before attach.
     */
    private var context: Context? = null
    private lateinit var viewModel: PlayerViewModel

    // Swaps the audio extension at the end of the path for "lrc"
    private fun toLrcPath(path: String): String {
        // Matching is case-sensitive and checks only the last three letters, so "/music/a.mp3"
        // becomes "/music/a.lrc" but "a.MP3" falls to the empty path, which loadLyricFile treats
        // as a missing file.
        return when {
            path.endsWith("mp3") -> path.removeSuffix("mp3") + "lrc"
            path.endsWith("m4a") -> path.removeSuffix("m4a") + "lrc"
            path.endsWith("aac") -> path.removeSuffix("aac") + "lrc"
            else -> ""
        }
    }

    private fun setRepeatIcon(mode:Int) {

        // Modes 1 and 2 get their own icons; 0 and any other value show the disabled icon.
        val drawable = when(mode) {
            1 -> AppCompatResources.getDrawable(context!!, R.drawable.ic_repeat_enable)
            2 -> AppCompatResources.getDrawable(context!!, R.drawable.ic_repeat_once)
            else -> AppCompatResources.getDrawable(context!!, R.drawable.ic_repeat_disable)
        }

        btnRepeat.setImageDrawable(drawable)
    }

    private fun observeViewModel() {
        // Observers are tied to viewLifecycleOwner, so they are removed when the fragment's view
        // is destroyed.
        viewModel = ViewModelProviders.of(this).get(PlayerViewModel::class.java)

        // An index of -1 means no current track, so the duration setup is skipped, but
        // loadAlbumArt still runs and shows the launcher icon instead.
        viewModel.position.observe(viewLifecycleOwner, Observer { index ->
            if (index != -1) {
                val track = TrackLibrary.tracks[index]
                // The seek bar max uses the track duration, which must share units with progress
                // and seekTo.
                seekPosition.max = track.getDuration()
                textFullTime.text = track.getFormattedDuration()
            }

            //更新專輯圖片
            loadAlbumArt(index)
        })
        // The title value is used as the audio path from which the lyric file path is derived.
        viewModel.title.observe(viewLifecycleOwner, Observer { title ->
            loadLyricFile(toLrcPath(title))
        })
        // The playback position drives the remaining-time text, the seek bar and the lyric
        // highlight.
        viewModel.progress.observe(viewLifecycleOwner, Observer { progress ->
            textRemainTime.text = TimeFormatter().formatTime(progress)
            seekPosition.progress = progress

            //更新歌詞
            // Skipped while the lyric view is hidden, which happens when no lyric file was found.
            if(lrcView.visibility == View.VISIBLE) {
                lrcView.updateProgress(progress)
            }
        })
        // The playing value drives the play/pause icon.
        viewModel.playing.observe(viewLifecycleOwner, Observer { isPlaying ->
            setPlayIcon(isPlaying)
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        observeViewModel()

        btnPlay.setOnClickListener {
            if (hasBackgroundTask()) return@setOnClickListener
            val playerService = MainActivity.serviceHolder.getService()
            // A null or false started value means nothing is loaded, so playback begins at the
            // saved last index; if no service is bound, the safe call does nothing.
            if (viewModel.started.value == true) {
                playerService?.togglePlayPause()
            } else {
                playerService?.playAt(Preferences.getLastPlayIndex())
            }
        }

        btnPrev.setOnClickListener {
            if (hasBackgroundTask()) return@setOnClickListener
            MainActivity.serviceHolder.getService()?.skipPrevious()
        }

        btnNext.setOnClickListener {
            if (hasBackgroundTask()) return@setOnClickListener
            MainActivity.serviceHolder.getService()?.skipNext()
        }

        btnRepeat.setOnClickListener {
            if (hasBackgroundTask()) return@setOnClickListener
            // Cycles the mode: 0 goes to 1, 1 to 2, and 2 or any larger value back to 0.
            Preferences.setRepeatMode(if (Preferences.getRepeatMode() < 2) {
                Preferences.getRepeatMode()+1
            } else {
                0
            })
            setRepeatIcon(Preferences.getRepeatMode())
        }

        btnRandom.setOnClickListener {
            if (hasBackgroundTask()) return@setOnClickListener
            // The icon is read back from Preferences after the write, so it shows the stored
            // value.
            Preferences.setRandomMode(!Preferences.isRandomMode())
            setRandomIcon(Preferences.isRandomMode())
        }

        seekPosition.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Seeks only when the drag ends; onProgressChanged does nothing, so progress set by
            // the observer never sends a seek back to the service.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                MainActivity.serviceHolder.getService()?.seekTo(seekBar!!.progress)
            }
        })

        lrcView.setOnPlayIndicatorLineListener(object : LrcView.OnPlayIndicatorLineListener{
            override fun onIndicatorClicked(time: Long, text: String?) {
                // The clicked lyric time is narrowed from Long to Int for seekTo.
                MainActivity.serviceHolder.getService()?.seekTo(time.toInt())
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun onResume() {
        super.onResume()
        //設定reapeat
        // Reapplies both icons from Preferences each time the fragment resumes, so changes made
        // elsewhere show up.
        setRepeatIcon(Preferences.getRepeatMode())
        setRandomIcon(Preferences.isRandomMode())
    }

    private fun loadLyricFile(path:String) {
        val lyricFile = File(path)
        // When the file is found, it is parsed, shown and synced at once to the current progress
        // (0 if none), so the highlighted line is correct before the next progress update arrives.
        if (lyricFile.exists()) {
            //讀取
            val lrcEntries = LyricParser.parse(lyricFile)
            //更新View
            lrcView.also {
                it.setLrcData(lrcEntries)
                it.visibility = View.VISIBLE
                it.updateProgress(viewModel.progress.value ?: 0)
            }
        } else {
            lrcView.also{
                it.visibility = View.GONE
            }
        }
    }

    private fun setPlayIcon(isPlaying:Boolean) {

        val drawable = if (isPlaying) {
            AppCompatResources.getDrawable(context!!, R.drawable.ic_pause_48dp)
        } else {
            AppCompatResources.getDrawable(context!!, R.drawable.ic_play_arrow_48dp)
        }

        btnPlay.setImageDrawable(drawable)
    }

    private fun loadAlbumArt(index:Int) {
        // With a valid index, the art is loaded by track id; -1 falls back to the launcher icon.
        val bitmap =  if(index != -1) {
            val track = TrackLibrary.tracks[index]
            AlbumArtLoader().loadAlbumArt(context!!, track.getId())
        } else {
            BitmapFactory.decodeResource(context!!.resources, R.mipmap.ic_launcher)
        }

        // Wrapped with the fragment's resources so the bitmap is scaled for the screen density.
        val drawable = BitmapDrawable(resources, bitmap)

        imgLargeAlbum.setImageDrawable(drawable)
    }

    private fun setRandomIcon(isEnable:Boolean) {
        val drawable = if (isEnable) {
            AppCompatResources.getDrawable(context!!, R.drawable.ic_random_enable)
        } else {
            AppCompatResources.getDrawable(context!!, R.drawable.ic_random_disable)
        }

        btnRandom.setImageDrawable(drawable)
    }

    override fun getLayoutId(): Int = R.layout.fragment_now_playing

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
