/*
 * A spinner adapter whose rows are images. Both the closed spinner and its drop-down build a fresh
 * view on each call, taking the drawable for a position from enabledImages or disabledImages
 * depending on isEnabled. Only the third item (index 2) can be switched on or off, through
 * setThirdItemEnabled; other positions follow ArrayAdapter's default.
 */
package com.meltalio.birdsoundsringtonesfree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.meltalio.birdsoundsringtonesfree.R;

/**
 * Spinner adapter for showing image items with support for disabled state.
 */
public final class ImageSpinnerAdapter extends ArrayAdapter<Integer> {


    private final Integer[] enabledImages;
    private final Integer[] disabledImages;
    /**
     * Defaults to false, so index 2 starts disabled and shows its disabled image until it is
     * enabled.
     */
    private boolean thirdItemEnabled;

    public ImageSpinnerAdapter(Context context, int layoutId, Integer[] enabledImages, Integer[] disabledImages) {
        super(context, layoutId, enabledImages);
        this.enabledImages = enabledImages;
        this.disabledImages = disabledImages;
    }

    public final void setThirdItemEnabled(boolean thirdItemEnabled) {
        this.thirdItemEnabled = thirdItemEnabled;
    }


    @Override
    public View getDropDownView(int position, View ignored, ViewGroup parent) {
        return buildItemView(position);
    }

    @Override
    public View getView(int position, View ignored, ViewGroup parent) {
        return buildItemView(position);
    }

    @Override
    public boolean isEnabled(int position) {
        if (position == 2) return thirdItemEnabled;
        else return super.isEnabled(position);
    }

    private View buildItemView(int position) {
        // Recycled views are ignored and a new view is inflated each time. Both arrays need an
        // entry at every position that is shown.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_image_item, null);
        ImageView imageView = view.findViewById(R.id.spinnerImage);
        if (isEnabled(position)) {
            imageView.setImageResource(enabledImages[position]);
        } else {
            imageView.setImageResource(disabledImages[position]);
        }
        return view;
    }
}
