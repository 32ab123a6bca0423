/*
 * Shows a list of Ringtone items in a RecyclerView, one inflated row per entry, with each row's
 * title taken from the ringtone's file name. setRingtones swaps the whole list and refreshes every
 * row. A click on a row is passed as the holder's adapter position to the ItemClickListener given
 * at construction, and the listener can map that position back to the item with getRingtone.
 */
package com.meltalio.birdsoundsringtonesfree.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltalio.birdsoundsringtonesfree.R;
import com.meltalio.birdsoundsringtonesfree.data.Ringtone;

import java.util.List;

public final class DownloadedRingtoneAdapter extends RecyclerView.Adapter<DownloadedRingtoneAdapter.RingtoneViewHolder> {


    /**
     * Null until setRingtones is called; until then getItemCount reports 0 and getRingtone returns
     * null.
     */
    private List<Ringtone> ringtones;
    private final ItemClickListener listener;

    public DownloadedRingtoneAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when no list is set or the position is at or past its end, e.g. position 3 of a
     * 3-item list.
     */
    public final Ringtone getRingtone(int position) {
        return ringtones != null && position < ringtones.size() ? ringtones.get(position) : null;
    }

    @Override
    public void onBindViewHolder(RingtoneViewHolder holder, int position) {
        // A null result leaves the previous title in place.
        Ringtone ringtone = getRingtone(position);
        if (ringtone != null) {
            TextView title = holder.getTitleView();
            if (title != null) {
                title.setText(ringtone.getFileName());
            }
        }
    }

    @Override
    public RingtoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ringtone_downloaded, parent, false);
        return new RingtoneViewHolder(root, listener);
    }

    /**
     * The list is kept by reference, not copied. notifyDataSetChanged rebinds every row because no
     * per-item change is computed.
     */
    public final void setRingtones(List<Ringtone> ringtones) {
        this.ringtones = ringtones;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return ringtones != null ? ringtones.size() : 0;
    }

    public static final class RingtoneViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ItemClickListener listener;

        public RingtoneViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            // Looked up once per holder, so binding does not search the view tree again.
            titleView = itemView.findViewById(R.id.ringtoneTitle);
            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {

                    ItemClickListener listener = getListener();
                    if (listener != null) {
                        // The listener receives a position, not a ringtone; callers resolve it
                        // through the adapter's getRingtone.
                        listener.onItemClick(RingtoneViewHolder.this.getAdapterPosition());
                    }

                }
            });
        }

        public final ItemClickListener getListener() {
            return listener;
        }

        public final TextView getTitleView() {
            return titleView;
        }
    }

    public interface ItemClickListener {
        void onItemClick(int adapterPosition);
    }
}
