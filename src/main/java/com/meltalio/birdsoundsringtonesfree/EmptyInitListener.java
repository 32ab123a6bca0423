/*
 * Supplies one shared, stateless instance that is passed to Mobile Ads initialization and does
 * nothing when initialization reports completion.
 */
package com.meltalio.birdsoundsringtonesfree;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

final class EmptyInitListener implements OnInitializationCompleteListener {

    public static final EmptyInitListener INSTANCE = new EmptyInitListener();

    @Override
    public final void onInitializationComplete(InitializationStatus status) {
    }
}
