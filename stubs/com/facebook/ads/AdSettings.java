/*
 * Stand-in for Facebook Audience Network's AdSettings (an ad service, not served): takes the test
 * device hashes it is given; the values are not kept.
 */
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
    }
}
