/*
 * Backs a RecyclerView list of ringtones that mixes in native ad slots and always ends with one
 * "More Apps" row. The full list from updateList passes through the text filter into ringtones,
 * and buildItems then expands that into filteredItems, which every position-based method indexes.
 * The ringtone at currentlyPlayingPosition gets its own view type and is bound with a progress
 * animation and a countdown driven by the shared PlayerViewModel's media player. Clicks and filter
 * completion are reported through Listener using adapter positions, which count ad slots.
 */
package com.meltalio.birdsoundsringtonesfree.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.meltalio.birdsoundsringtonesfree.BaseApplication
import com.meltalio.birdsoundsringtonesfree.ProgressBarAnimation
import com.meltalio.birdsoundsringtonesfree.R
import com.meltalio.birdsoundsringtonesfree.data.PlayerViewModel
import com.meltalio.birdsoundsringtonesfree.data.Ringtone
import com.meltalio.birdsoundsringtonesfree.utils.AdFetcher
import com.meltalio.birdsoundsringtonesfree.utils.AppUtils
import com.meltalio.birdsoundsringtonesfree.utils.NativeAdViewHolder

class RingtoneAdapter(
    private val context: Context, val listener: Listener?, private val ringtonePlayer: PlayerViewModel?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    private val TAG = "RingtoneAdapterWithAds"
    /**
     * Holds what the list actually shows: Ringtone entries with AdPlaceholder objects inserted
     * among them, so its indexes are adapter positions rather than ringtone indexes.
     */
    private val filteredItems = ArrayList<Any>()
    /**
     * The currently shown subset of allRingtones: the whole list when no filter text is set,
     * otherwise the last filter result.
     */
    private var ringtones: ArrayList<Ringtone> = ArrayList()
    private var allRingtones: ArrayList<Ringtone> = ArrayList()
    /**
     * Adapter position (ad slots included) of the row shown as playing; NO_POSITION means no row
     * is.
     */
    private var currentlyPlayingPosition = RecyclerView.NO_POSITION
    private var progressAnimation: ProgressBarAnimation? = null
    /**
     * Last filter query; updateList reads it to decide whether to re-run the filter on new data.
     */
    private var filterText: String? = null
    /**
     * Built with the native ad unit id string and this adapter, and used in onBindViewHolder to
     * fill ad rows.
     */
    private var adFetcher: AdFetcher? = AdFetcher(context.getString(R.string.native_ad_id), this)
    private var layoutMode: LayoutMode = LayoutMode.VERTICAL
    private var listMode: ListMode = ListMode.ALL
    fun getLayoutMode() = layoutMode
    fun setLayoutMode(mode: LayoutMode) { layoutMode = mode }
    fun getListMode() = listMode

    enum class LayoutMode {
        VERTICAL, HORIZONTAL
    }

    enum class ListMode {
        ALL, FAV, DOWN
    }
    /**
     * Rebuilds filteredItems from ringtones. Kotlin's % keeps the sign, so indexes below
     * firstAdPosition never match and adInterval must not be zero. With 5 ringtones and (2, 10)
     * only i = 2 matches, giving r0, r1, Ad, r2, r3, r4. With 30, inserts happen at 2, 12 and 22.
     */
    private fun buildItems(firstAdPosition: Int, adInterval: Int) {
        if (ringtones.size > 0) {
            filteredItems.clear()
            filteredItems.addAll(ringtones)

            if (!BaseApplication.Companion.isAdsEnabled()) return

            if (filteredItems.size >= firstAdPosition) {
                // The loop bound is fixed at the size before inserting, so the added placeholders
                // do not extend the loop.
                val listSize: Int = filteredItems.size
                for (i in 0 until listSize) {
                    if ((i - firstAdPosition) % adInterval == 0) filteredItems.add(i, AdPlaceholder())
                }
            }
        } else filteredItems.clear()
    }
    /**
     * Returns null for positions outside filteredItems and for entries that are not an Item, such
     * as ad placeholders.
     */
    fun getItemAt(position: Int): Item? {
        if (position in 0..<filteredItems.size) {
            val item = filteredItems[position]
            if (item is Item) return item
        }
        return null
    }
    fun getAllRingtoneCount(): Int {
        return allRingtones.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Builds an ArrayList of the matching ringtones off the main thread. An empty query
             * gives back allRingtones itself rather than a copy.
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val charString = charSequence.toString()
                filterText = charString

                val filteredList = if (charString.isEmpty()) allRingtones
                else {
                    val filteredData = ArrayList<Ringtone>()
                    for (item in allRingtones) {
                        // A ringtone matches only when its whole fileName equals the query,
                        // ignoring case.
                        if (item.fileName.equals(charString, ignoreCase = true)) filteredData.add(item)
                    }
                    filteredData
                }

                return FilterResults().apply { values = filteredList }
            }

            /**
             * Runs on the main thread with the list built by performFiltering. It rebuilds the
             * rows and stops any playing sound, because the old positions no longer refer to the
             * same rows.
             */
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                if (filterResults?.values != null) {
                    ringtones = filterResults.values as ArrayList<Ringtone>
                    buildItems(2, 10)

                    if (ringtonePlayer != null && ringtonePlayer.mediaPlayer != null && ringtonePlayer.mediaPlayer!!.isPlaying) ringtonePlayer.resetPlayer()

                    notifyDataSetChanged()
                    listener?.onFilterResultsUpdated()
                }
            }
        }
    }

    abstract class Item
    class AdPlaceholder

    /**
     * The last position is always the "More Apps" row (type 8) and is checked first, because it
     * has no entry in filteredItems.
     */
    override fun getItemViewType(position: Int): Int = when {
        position == itemCount - 1 -> 8 // moreAppsPos
        filteredItems[position] is AdPlaceholder -> 1 // ad view
        filteredItems[position] is Ringtone -> { // ringtone view
            val ringtone = (filteredItems[position] as Ringtone)
            // 0 = normal view; 3 = currently playing view (used to distinguish between playing and stopped views); 5 = rewarded view
            if (ringtone.isRewarded) 5 else if (position == currentlyPlayingPosition) 3 else 0
        }
        else -> 0
    }

    /**
     * With an empty list, the count is still 1, so only the "More Apps" row shows.
     */
    override fun getItemCount(): Int = filteredItems.size + 1 // +1 for the "More Apps" button

    /**
     * Each case picks the compact layout in VERTICAL mode and the big one otherwise. Types 0, 3
     * and 5 share the ringtone layouts, and every other type, including 8, gets the "More Apps"
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                if (layoutMode == LayoutMode.VERTICAL)
                    NativeAdViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ad_native, parent, false))
                 else NativeAdViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ad_native_big, parent, false))
            }

            3 -> {
                if (layoutMode == LayoutMode.VERTICAL) RingtoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ringtone, parent, false), listener)
                else RingtoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ringtone_big, parent, false), listener)
            } // currently playing view

            0, 5 ->{
                if (layoutMode == LayoutMode.VERTICAL) RingtoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ringtone, parent, false), listener)
                else RingtoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ringtone_big, parent, false), listener)
            }

            else ->{
                if (layoutMode == LayoutMode.VERTICAL)
                    MoreAppsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_more_apps, parent, false), listener)
                 else MoreAppsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_more_apps_big, parent, false), listener)
            }
        }
    }

    /**
     * A FAV_CHANGE payload sent by updateList updates only the heart icon and leaves the rest of
     * the row, including a running progress animation, as it is. Other cases fall through to the
     * full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty() && payloads[0] == PayloadType.FAV_CHANGE) {
            updateFavoriteIcon((holder as RingtoneViewHolder), (filteredItems[position] as Ringtone).isFavorite)
        } else super.onBindViewHolder(holder, position, payloads)
    }
    enum class PayloadType {
        FAV_CHANGE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position >= filteredItems.size) return // "More Apps" button, no need to bind anything

        val item = filteredItems[position]

        when (holder.itemViewType) {
            // Types 0, 3 and 5 are all bound the same way. bindRingtone checks the position itself
            // to pick the playing look.
            0, 3, 5 -> bindRingtone(item as Ringtone, holder as RingtoneViewHolder, position)
            1 -> { // native ad
                if (BaseApplication.Companion.isAdsEnabled()) {
                    adFetcher?.loadAd(context, holder as NativeAdViewHolder)
                } else (holder as NativeAdViewHolder).hideAdViews()
            }
        }
    }

    class MoreAppsViewHolder(itemView: View, val listener: Listener?) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { listener?.onMoreAppsClick() }
        }
    }

    /**
     * The click handlers pass adapterPosition, which counts ad rows, so receivers must map it
     * through the adapter's items rather than a ringtone index.
     */
    class RingtoneViewHolder(itemView: View, private val listener: Listener?) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView? = itemView.findViewById(R.id.ringtoneTitle)
        val playButton: ImageView? = itemView.findViewById(R.id.btn_play_stop)
        val favoriteButton: ImageView? = itemView.findViewById(R.id.btnFavorites)
        private val optionsButton: ImageView? = itemView.findViewById(R.id.btnOptions)
        val progressBar: ProgressBar? = itemView.findViewById(R.id.ringtoneProgress)
        val timeText: TextView? = itemView.findViewById(R.id.ringtoneTime)
        val visualizer: LottieAnimationView? = itemView.findViewById(R.id.vizualizatorAnimation)

        init {
            playButton?.setOnClickListener { listener?.onPlayClick(adapterPosition) }
            itemView.setOnClickListener { listener?.onItemClick(adapterPosition) }
            optionsButton?.setOnClickListener { listener?.onItemClick(adapterPosition) }
            favoriteButton?.setOnClickListener { listener?.onFavoriteClick(adapterPosition) }
        }
    }


    /**
     * Looks up a string resource named after fileName to use as the title. getIdentifier returns 0
     * when none exists, so the raw fileName is shown instead. Ringtone length is treated as
     * seconds and multiplied by 1000 to get milliseconds.
     */
    private fun bindRingtone(ringtone: Ringtone, holder: RingtoneViewHolder, position: Int) {
        val ringtoneResId = context.resources.getIdentifier(ringtone.fileName, "string", context.packageName)
        holder.titleText?.text = if (ringtoneResId != 0) context.resources.getString(ringtoneResId) else ringtone.fileName
        holder.timeText?.text = AppUtils.AppHelpers.formatDuration(ringtone.length * 1000.toLong())
        updateFavoriteIcon(holder, ringtone.isFavorite)

        if (position == currentlyPlayingPosition) {
            Log.d(TAG, "Position " + position)
            Log.d(TAG, "currentlyPlayingItem " + currentlyPlayingPosition)
            Log.d(TAG, "viewHolder of currently playing item $holder - viewHolderType" + " " + holder.itemViewType)
            Log.d(TAG, "Progressbar of viewHolder " + holder.progressBar)
            holder.playButton?.setImageResource(R.drawable.btn_ringtone_stop)
            // Calculate current playback position and remaining time
            val currentPosition = ringtonePlayer?.mediaPlayer?.currentPosition ?: 0
            val totalDuration = ringtone.length * 1000
            val remainingTime = totalDuration - currentPosition

            // When the player has reached or passed the end, the row shows only the stop icon,
            // with no animation and no countdown.
            if (remainingTime > 0) {
                // Update progress bar and start animation
                holder.progressBar?.max = totalDuration
                progressAnimation = ProgressBarAnimation(holder.progressBar, currentPosition.toFloat(), totalDuration.toFloat())

                progressAnimation?.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        // Marking the bar as transient while it animates asks RecyclerView not to
                        // recycle the view mid-animation. A holder still in that state is reported
                        // through onFailedToRecycleView.
                        holder.progressBar?.setHasTransientState(true)
                        holder.visualizer?.visibility = View.VISIBLE
                        holder.visualizer?.playAnimation()
                        Log.d(
                            TAG,
                            "    Animation started, set transient state to TRUE progress bar of " + holder.titleText?.text
                        )
                        Log.d(TAG, "        Progressbar of viewHolder " + holder.progressBar)
                        Log.d(TAG,
                            "        Check if progress bar have transient state " + holder.progressBar?.hasTransientState()
                        )
                    }

                    override fun onAnimationEnd(animation: Animation) {

                        holder.progressBar?.setHasTransientState(false)
                        holder.visualizer?.cancelAnimation()
                        holder.visualizer?.visibility = View.INVISIBLE
                        Log.d(
                            TAG,
                            "    Animation stopped, set transient state to FALSE progress bar of " + holder.titleText?.text
                        )
                        Log.d(TAG, "        Progressbar of viewHolder " + holder.progressBar)
                        Log.d(TAG,
                            "        Check if progress bar have transient state " + holder.progressBar?.hasTransientState()
                        )
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })

                progressAnimation?.duration = remainingTime.toLong()
                holder.progressBar?.startAnimation(progressAnimation)

                // Update time text asynchronously
                holder.timeText?.post(object : Runnable {
                    override fun run() {
                        if (ringtonePlayer != null && ringtonePlayer.mediaPlayer != null && !ringtonePlayer.mediaPlayer!!.isPlaying) {
                            holder.timeText?.removeCallbacks(this)
                            return
                        }

                        Log.d(TAG, "Updating time")

                        val duration = ringtone.length * 1000
                        val cPosition = ringtonePlayer?.mediaPlayer?.currentPosition ?: 0
                        val rTime = duration - cPosition

                        if (ringtonePlayer != null && ringtonePlayer.mediaPlayer != null &&
                            ringtonePlayer.mediaPlayer!!.isPlaying && rTime >= 0) {
                            holder.timeText?.text =
                                AppUtils.AppHelpers.formatDuration(rTime.toLong())
                            holder.timeText?.postDelayed(this, 400)
                        } else holder.timeText?.removeCallbacks(this)

                    }
                })
            }
        } else holder.playButton?.setImageResource(R.drawable.btn_ringtone_play)
    }

    /**
     * Both the old and the new row are notified, so each is rebound: its view type changes between
     * 3 and 0 or 5, and its play or stop icon and animation are redrawn.
     */
    fun setCurrentlyPlayingPosition(position: Int) {
        val prevPos = currentlyPlayingPosition
        currentlyPlayingPosition = position
        Log.d(TAG, "PrevPos = $prevPos      currentlyPlayingItem = $currentlyPlayingPosition ")
        if (prevPos != RecyclerView.NO_POSITION) notifyItemChanged(prevPos)
        if (currentlyPlayingPosition != RecyclerView.NO_POSITION) notifyItemChanged(currentlyPlayingPosition)
    }
    /**
     * favPos is the adapter position of a row whose favorite flag changed. When it is given, only
     * that row gets a FAV_CHANGE payload. When there is filter text and no favPos, the filter runs
     * again asynchronously and publishResults rebuilds the rows later. When there is filter text
     * and a favPos, ringtones is left as it was.
     */
    fun updateList(data: ArrayList<Ringtone>, listMode: ListMode, favPos: Int = -1) {
        this.listMode = listMode
        allRingtones = data
        if (filterText.isNullOrEmpty()) {
            ringtones = data
            buildItems(2, 10) // first ad on pos 2, then every 10 items (12, 22, 32, ...)
        }
        else if (favPos == -1) filter.filter(filterText)

        // In FAV mode a playing sound is reset, since the favorites list may have lost or shifted
        // the playing row.
        if (listMode == ListMode.FAV && currentlyPlayingPosition != RecyclerView.NO_POSITION && ringtonePlayer != null && ringtonePlayer.mediaPlayer != null && ringtonePlayer.mediaPlayer!!.isPlaying) ringtonePlayer.resetPlayer()

        if (favPos == -1) notifyDataSetChanged() else notifyItemChanged(favPos, PayloadType.FAV_CHANGE)
    }
    private fun updateFavoriteIcon(holder: RingtoneViewHolder?, isFavorite: Boolean) {
        if (isFavorite) holder?.favoriteButton?.setImageResource(R.drawable.ic_favorite_filled)
         else holder?.favoriteButton?.setImageResource(R.drawable.ic_favorite)
    }

    /**
     * Keeps the default RecyclerView answer for holders that could not be recycled, such as a
     * progress bar still marked transient.
     */
    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        return super.onFailedToRecycleView(holder)
    }
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        Log.d(TAG, "Recycled view holder -> $holder")
    }

    /**
     * Has an empty body, so calling it frees nothing, the ad fetcher included.
     */
    fun release() {
        // Nothing to release
    }


    /**
     * Positions passed to these callbacks are adapter positions in the row list that includes ad
     * slots. onFilterResultsUpdated fires after each filter result has been applied and the
     * adapter notified.
     */
    interface Listener {
        fun onItemClick(position: Int)
        fun onPlayClick(position: Int)
        fun onMoreAppsClick()
        fun onFilterResultsUpdated()
        fun onFavoriteClick(position: Int)
    }
}
