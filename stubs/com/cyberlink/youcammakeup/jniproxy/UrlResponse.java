// Stand-in for com.cyberlink.youcammakeup.jniproxy.UrlResponse (the native makeup engine's Java face):
// the engine's answer of recommended intensities, one per colour asked about.
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

public class UrlResponse {
    private final List<Integer> intensities = new ArrayList<>();

    public List<Integer> getIntensities() {
        return intensities;
    }
}
