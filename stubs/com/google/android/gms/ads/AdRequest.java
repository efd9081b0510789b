// Stand-in for Google Mobile Ads' AdRequest: there is no ad service to send it to, so the request
// carries nothing; test device ids are accepted and dropped.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
