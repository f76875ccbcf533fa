/*
 * Immutable pair of an ad slot id and an extras Bundle; the Bundle is kept by reference, and the
 * constructor does not reject null.
 */
package com.elvenor.advlib.core;

import android.os.Bundle;

public class AdRequestParam {
    private final String mAdslotID;
    private final Bundle mExtraBundle;

    public AdRequestParam(String adslotID, Bundle extraBundle) {
        mAdslotID = adslotID;
        mExtraBundle = extraBundle;
    }

    public String getAdslotID() {
        return mAdslotID;
    }

    public Bundle getExtraBundle() {
        return mExtraBundle;
    }
}
