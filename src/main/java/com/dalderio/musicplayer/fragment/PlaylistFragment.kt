/*
 * Lists TrackLibrary.tracks, highlights and scrolls to the current track, and feeds btnPlayPause
 * its progress range, value and icon from a PlaybackViewModel. Row taps and the transport buttons
 * call the service from MainActivity.serviceHolder, and button clicks are ignored while
 * hasBackgroundTask() is true. setupRecyclerView must run before observeViewModel because the
 * position observer uses the adapter. onResume syncs the selection and progress range again from
 * the last play index in Preferences.
 */
package com.dalderio.musicplayer.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalderio.musicplayer.MainActivity
import com.dalderio.musicplayer.R
import com.dalderio.musicplayer.adapter.SongListAdapter
import com.dalderio.musicplayer.library.TrackLibrary
import com.dalderio.musicplayer.playback.Preferences
import com.dalderio.musicplayer.viewmodel.PlaybackViewModel
import common.ui.fragment.BaseFragment
import kotlinx.android.synthetic.main.fragment_playlist.*

class PlaylistFragment : BaseFragment() {

    private var context: Context? = null
    private lateinit var viewModel: PlaybackViewModel
    // Assigned in setupRecyclerView; the position observer and onResume use it and fail if it is
    // not yet set.
    private lateinit var songAdapter: SongListAdapter

    private fun observeViewModel() {
        viewModel = ViewModelProviders.of(this).get(PlaybackViewModel::class.java)

        // Updates the selection and scroll for every index, including -1; only the duration lookup
        // is guarded.
        viewModel.position.observe(viewLifecycleOwner, Observer { index ->
            //把目前播放的歌曲設為Select
            songAdapter.setSelectedIndex(index)

            if (index != -1) {
                val track = TrackLibrary.tracks[index]
                // The max and the current values passed through setCurrentValues are both
                // converted to Float from the same Int units.
                btnPlayPause.setMaxValues(track.getDuration().toFloat())
            }

            //將歌曲捲到目前位置
            recyclerView.scrollToPosition(index)
        })
        viewModel.progress.observe(viewLifecycleOwner, Observer { progress ->
            btnPlayPause.setCurrentValues(progress.toFloat())
        })
        // The playing value drives the play/pause icon.
        viewModel.playing.observe(viewLifecycleOwner, Observer { isPlaying ->
            setPlayIcon(isPlaying)
        })
    }

    fun setupRecyclerView() {

        // Positions in the list are indices into TrackLibrary.tracks, which is why a row position
        // can go straight to playAt.
        songAdapter = SongListAdapter(TrackLibrary.tracks)

        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
        recyclerView.adapter = songAdapter

        //添加設置Item的單击事件监听的方法
        songAdapter.setOnItemClickListener(object : SongListAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                MainActivity.serviceHolder.getService()?.playAt(position)
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //初始RecyclerView
        setupRecyclerView()

        // Must follow setupRecyclerView, because the position observer calls songAdapter at once
        // if the view model already holds a value.
        observeViewModel()

        btnPlayPause.setOnClickListener {
            if (hasBackgroundTask()) return@setOnClickListener
            val playerService = MainActivity.serviceHolder.getService()
            // A null or false started value starts playback at the saved last index instead of
            // toggling.
            if (viewModel.started.value == true) {
                playerService?.togglePlayPause()
            } else {
                playerService?.playAt(Preferences.getLastPlayIndex())
            }
        }

        btnPlayPrevious.setOnClickListener {
            if (hasBackgroundTask()) return@setOnClickListener
            MainActivity.serviceHolder.getService()?.skipPrevious()
        }

        btnPlayNext.setOnClickListener {
            if (hasBackgroundTask()) return@setOnClickListener
            MainActivity.serviceHolder.getService()?.skipNext()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun onResume() {
        super.onResume()

        //判斷最後播放位置
        // -1 means nothing has played yet. The adapter and scroll still receive it, but the track
        // lookup below is skipped.
        val index = Preferences.getLastPlayIndex()


        //把目前播放的歌曲設為Select
        songAdapter.setSelectedIndex(index)

        //將歌曲捲到目前位置
        recyclerView.scrollToPosition(index)

        // Guards the list lookup, since -1 would be out of range.
        if (index != -1) {
            val track = TrackLibrary.tracks[index]
            btnPlayPause.setMaxValues(track.getDuration().toFloat())
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_playlist

    private fun setPlayIcon(isPlaying: Boolean) {
        // The button shows the play state itself, so no drawables are looked up here.
        btnPlayPause.setIcon(isPlaying)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
