/*
 * Passes each broadcast it receives on to an optional NetworkStateListener as a connected or
 * disconnected flag, found by a connectivity check made when the broadcast arrives.
 */
package com.meltalio.birdsoundsringtonesfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltalio.birdsoundsringtonesfree.utils.AppUtils;

public final class ConnectivityReceiver extends BroadcastReceiver {

    private NetworkStateListener listener;

    public final void setListener(NetworkStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored and the state is read again from the context; with no
        // listener set, the event is dropped.
        if(AppUtils.AppHelpers.isNetworkConnected(context)){
            if(listener != null) {
                listener.onNetworkChanged(true);
            }
        } else {
            if(listener != null) {
                listener.onNetworkChanged(false);
            }
        }

    }
}
