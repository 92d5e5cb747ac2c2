/*
 * Parses OsOverridesResponse with Gson and checks tryGetOsOverridesVersion. For a given OS version
 * it returns the version of the override with the smallest osVersionBelow still above that OS
 * version, or null when none is above it. A bound that is not a number makes it throw
 * NumberFormatException.
 */
package com.evbetia.player.app.upgrade.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

public class OsOverridesResponseTest {

    private static OsOverridesResponse parse(String json) {
        return new Gson().fromJson(json, OsOverridesResponse.class);
    }

    @Test
    public void picksTheSmallestOverrideAboveTheOsVersion() {
        OsOverridesResponse response = parse("{\"osOverrides\":["
                + "{\"os\":\"Android\",\"osVersionBelow\":\"30\",\"version\":\"3.0\"},"
                + "{\"os\":\"Linux\",\"osVersionBelow\":\"28\",\"version\":\"9.9\"},"
                + "{\"os\":\"Android\",\"osVersionBelow\":\"28\",\"version\":\"2.8\"}]}");

        // Worked example: for 27, the Android bounds 30 and 28 are both above it, and the smaller,
        // 28, gives "2.8". The Linux entry, though also bound at 28, is not the answer. For 28
        // only 30 is above, giving "3.0", and for 30 nothing is above, so the answer is null.
        assertEquals("2.8", response.tryGetOsOverridesVersion(27));
        assertEquals("3.0", response.tryGetOsOverridesVersion(28));
        assertNull(response.tryGetOsOverridesVersion(30));
    }

    @Test(expected = NumberFormatException.class)
    public void aNonNumericVersionBoundFails() {
        // The bound "x" fails as a number when the overrides are searched, not while Gson parses
        // them.
        parse("{\"osOverrides\":[{\"os\":\"Android\",\"osVersionBelow\":\"x\",\"version\":\"1\"}]}")
                .tryGetOsOverridesVersion(20);
    }
}
