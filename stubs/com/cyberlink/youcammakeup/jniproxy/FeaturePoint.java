// Stand-in for the native engine's point of a face feature (x, y in image pixels), under the
// engine's own member names as the app calls them: a(x) sets x, b() reads it, b(y) sets y, c() reads it.
package com.cyberlink.youcammakeup.jniproxy;

public class FeaturePoint {
    private float x;
    private float y;

    public FeaturePoint() {
    }

    public FeaturePoint(FeaturePoint other) {
        this.x = other.x;
        this.y = other.y;
    }

    public void a(float x) {
        this.x = x;
    }

    public float b() {
        return x;
    }

    public void b(float y) {
        this.y = y;
    }

    public float c() {
        return y;
    }

    /** Copies of the points, or new points when there is nothing to copy. */
    static FeaturePoint[] copyOf(FeaturePoint[] points, int count) {
        final FeaturePoint[] copies = new FeaturePoint[count];
        for (int i = 0; i < count; i++) {
            copies[i] = points != null ? new FeaturePoint(points[i]) : new FeaturePoint();
        }
        return copies;
    }
}
