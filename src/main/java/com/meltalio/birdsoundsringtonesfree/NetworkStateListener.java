/*
 * Callback that gets true when a network is connected and false when none is.
 */
package com.meltalio.birdsoundsringtonesfree;

public interface NetworkStateListener {
    void onNetworkChanged(boolean isConnected);
}
