// Stand-in for the camera EXIF library's com.android.camera.exif.ExifInterface (bundled by the
// maker, not served): the EXIF tags an export writes. It holds the tags and GPS position it is given
// and reads an existing photo's tags through android.media.ExifInterface.
package com.android.camera.exif;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExifInterface {
    private final List<Object> tags = new ArrayList<>();
    private final Map<String, String> attributes = new HashMap<>();
    private double[] latLong;

    public void setTags(Collection<?> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
    }

    public boolean addGpsTags(double latitude, double longitude) {
        latLong = new double[]{latitude, longitude};
        return true;
    }

    /** The GPS position {latitude, longitude}, or null. */
    public double[] getLatLong() {
        return latLong;
    }

    /** Reads the date, size and orientation tags of a JPEG file. */
    public void readExif(String path) throws IOException {
        android.media.ExifInterface exif = new android.media.ExifInterface(path);
        for (String tag : new String[]{android.media.ExifInterface.TAG_DATETIME,
                android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.TAG_MAKE,
                android.media.ExifInterface.TAG_MODEL}) {
            String value = exif.getAttribute(tag);
            if (value != null) {
                attributes.put(tag, value);
            }
        }
        float[] position = new float[2];
        if (latLong == null && exif.getLatLong(position)) {
            latLong = new double[]{position[0], position[1]};
        }
    }

    /** Writes the held attributes and GPS position into a JPEG file. */
    public void writeTo(String path) throws IOException {
        android.media.ExifInterface exif = new android.media.ExifInterface(path);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            exif.setAttribute(entry.getKey(), entry.getValue());
        }
        if (latLong != null) {
            exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE, toRational(latLong[0]));
            exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, latLong[0] < 0 ? "S" : "N");
            exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE, toRational(latLong[1]));
            exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, latLong[1] < 0 ? "W" : "E");
        }
        exif.saveAttributes();
    }

    /** Degrees as EXIF's "d/1,m/1,s/1000" rational triple. */
    private static String toRational(double degrees) {
        double value = Math.abs(degrees);
        int d = (int) value;
        value = (value - d) * 60;
        int m = (int) value;
        int s = (int) Math.round((value - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }
}
