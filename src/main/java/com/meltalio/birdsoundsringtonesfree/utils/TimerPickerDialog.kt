/*
 * A dialog fragment that shows a wheel of 15 preset durations from 5 seconds to 1 hour. Pressing
 * set converts the selected wheel position to seconds, passes it to the listener registered with
 * setListener, then closes the dialog. The listener must be set before the user presses set, or
 * the choice is dropped without notice. The label array and the position-to-seconds table in the
 * click handler share the same order, so changing one requires changing the other.
 */
package com.meltalio.birdsoundsringtonesfree.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.meltalio.birdsoundsringtonesfree.R
import com.wx.wheelview.adapter.ArrayWheelAdapter
import com.wx.wheelview.widget.WheelView
import java.util.HashMap

class TimerPickerDialog : DialogFragment() {

    interface OnTimerSetListener {
        fun onTimerSet(seconds: Int)
    }

    private var viewCache: HashMap<Any?, Any?>? = null

    /**
     * Adds the fragment through its own transaction with commitAllowingStateLoss, so showing it
     * after the host has saved state does not throw; any exception is printed and the dialog is
     * not added.
     */
    override fun show(
        manager: FragmentManager,
        tag: String?
    ) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val timerLabels = arrayOf(
        "5 sec", "10 sec", "15 sec", "20 sec", "25 sec", "30 sec", "45 sec",
        "1 min", "2 min", "5 min", "10 min", "20 min", "30 min", "45 min", "1 h"
    )

    public fun getTimerLabels(): Array<String> {
        return timerLabels
    }


    private var listener: OnTimerSetListener? = null

    fun setListener(listener: OnTimerSetListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Removes the title bar; requestFeature must run before the window's content is set, which
        // is why it comes first here.
        dialog?.getWindow()?.requestFeature(Window.FEATURE_NO_TITLE)

        val view = inflater.inflate(R.layout.dialog_timer_picker, container, false)

        val timerPicker = view.findViewById<WheelView>(R.id.timer_picker)

        // Throws if the fragment is not attached, because the adapter needs a Context.
        val adapter = ArrayWheelAdapter(context ?: throw NullPointerException("null cannot be cast to non-null type android.content.Context"))

        timerPicker?.setWheelData(timerLabels.asList())

        timerPicker?.setWheelAdapter(adapter)

        timerPicker?.setSkin(WheelView.Skin.Holo)

        //ADD TIMER AND CLOSE POPUP
        view.findViewById<Button>(R.id.btn_set)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // -1 stands for a missing picker; it skips the listener but still dismisses the
                // dialog.
                val currentSelection = if(timerPicker!=null) timerPicker.currentPosition else -1

                var secondsSet = -1

                // Bounds check against the label count of 15, so only positions 0 to 14 reach the
                // table; for example, position 8, labelled "2 min", gives 120 seconds.
                if(currentSelection < getTimerLabels().size && currentSelection > -1){
                    secondsSet =
                        when (currentSelection) {
                            0 -> 5
                            1 -> 10
                            2 -> 15
                            3 -> 20
                            4 -> 25
                            5 -> 30
                            6 -> 45
                            7 -> 60
                            8 -> 120
                            9 -> 300
                            10 -> 600
                            11 -> 1200
                            12 -> 1800
                            13 -> 2700
                            14 -> 3600
                            else -> secondsSet
                        }
                }

                //SET TIME
                if(secondsSet > -1){
                    listener?.onTimerSet(secondsSet)
                }

                //CLOSE POPUP
                dialog?.dismiss()
            }

        })


        //CLOSE POPUP
        view.findViewById<Button>(R.id.btn_cancel)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog?.dismiss()
            }

        })



        return view
    }


    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Clears the cached map once the view has been torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
