// Stand-in for com.wx.wheelview's WheelView (not served here): a single-choice ListView instead of a
// wheel. The current position is the checked row, the first one until the user taps another.
package com.wx.wheelview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.wx.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

public class WheelView extends ListView {

    public enum Skin {
        Holo
    }

    private List<?> data;
    private ArrayWheelAdapter adapter;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    /** The items may be given before or after the adapter. */
    public void setWheelData(List<?> data) {
        this.data = data;
        if (adapter != null) {
            adapter.setData(data);
            checkFirst();
        }
    }

    public void setWheelAdapter(ArrayWheelAdapter adapter) {
        this.adapter = adapter;
        if (data != null) {
            adapter.setData(data);
        }
        setAdapter(adapter);
        checkFirst();
    }

    /** The rows look the same in every skin. */
    public void setSkin(Skin skin) {
    }

    public int getCurrentPosition() {
        int position = getCheckedItemPosition();
        return position == INVALID_POSITION ? 0 : position;
    }

    private void checkFirst() {
        if (adapter.getCount() > 0) {
            setItemChecked(0, true);
        }
    }
}
