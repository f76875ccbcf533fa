/*
 * Callback contract for ad objects: each ad event reaches the listener as an int code plus a
 * Bundle.
 */
package com.elvenor.advlib.core;

import android.os.Bundle;

public interface IMultiAdObject {
    void setADStateListener(ADStateListener listener);

    interface ADStateListener {
        void onAdEvent(int event, Bundle bundle);
    }
}
