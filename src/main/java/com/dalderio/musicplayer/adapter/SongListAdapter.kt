/*
 * Binds a list of Track items into song_element rows through data binding and highlights one
 * selected row. A click reports the row to the registered listener, moves the highlight to that
 * row and rebinds every row. setSelectedIndex moves the highlight from outside in the same way.
 */
package com.dalderio.musicplayer.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.dalderio.musicplayer.BR
import com.dalderio.musicplayer.R
import com.dalderio.musicplayer.library.Track

class SongListAdapter(private val songList: ArrayList<Track>) : RecyclerView.Adapter<SongListAdapter.SongViewHolder>() {
    inner class SongViewHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Taken from the parent in onCreateViewHolder and used to load drawables in onBindViewHolder,
     * which RecyclerView only calls once a holder has been created.
     */
    private lateinit var context: Context
    private var clickListener: OnItemClickListener? = null

    /**
     * Index of the highlighted row. It starts at 0, so the first row is highlighted until a click
     * or setSelectedIndex changes it.
     */
    private var selectedIndex = 0

    override fun getItemCount(): Int = songList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.song_element, parent,false)
        return SongViewHolder(view)
    }

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val binding = DataBindingUtil.bind<ViewDataBinding>(holder.itemView)
        val myTrack: Track = songList[position]

        binding?.let {
            it.setVariable(BR.track, myTrack)
            it.executePendingBindings()

            // Both branches set the background and all three text colours, because recycled row
            // views keep whatever the previous binding gave them.
            if (position == selectedIndex) {
                it.root.background = AppCompatResources.getDrawable(context, R.drawable.recyclerview_select)
                it.root.findViewById<TextView>(R.id.textTitle).setTextColor(Color.WHITE)
                it.root.findViewById<TextView>(R.id.textArtist).setTextColor(Color.WHITE)
                it.root.findViewById<TextView>(R.id.textTime).setTextColor(Color.WHITE)
            } else {
                it.root.background = AppCompatResources.getDrawable(context, R.drawable.recyclerview_unselect)
                it.root.findViewById<TextView>(R.id.textTitle).setTextColor(Color.parseColor("#323232"))
                it.root.findViewById<TextView>(R.id.textArtist).setTextColor(Color.parseColor("#323232"))
                it.root.findViewById<TextView>(R.id.textTime).setTextColor(Color.parseColor("#323232"))
            }

            // A click handler is attached only when a listener was registered before this row was
            // bound.
            clickListener?.run {
                it.root.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // The position is read at click time rather than taken from the bind call,
                        // so it follows the row's current place in the list.
                        val pos = holder.layoutPosition
                        clickListener!!.onItemClick(holder.itemView, pos)
                        selectedIndex = pos
                        // Rebinding all rows clears the old highlight and draws the new one.
                        notifyDataSetChanged()
                    }
                })
            }
            it.setVariable(BR.track, myTrack)
            it.executePendingBindings()
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.clickListener = listener
    }

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
        notifyDataSetChanged()
    }
}
