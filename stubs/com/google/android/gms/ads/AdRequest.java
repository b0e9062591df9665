/*
 * Stand-in for Google Mobile Ads' AdRequest (an ad service, not served): the builder takes the test
 * devices it is given; the values are not kept.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
