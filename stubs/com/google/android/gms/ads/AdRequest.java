/*
 * A plain stand-in for the ad request of the Play services ads library, written for this
 * project, with only the members the app calls: Builder.b(String) adds a test device, a() and
 * build() build the request.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

    private final List<String> testDevices;

    AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {

        private final List<String> testDevices = new ArrayList<>();

        public Builder b(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest a() {
            return new AdRequest(new ArrayList<>(testDevices));
        }

        public AdRequest build() {
            return a();
        }
    }
}
