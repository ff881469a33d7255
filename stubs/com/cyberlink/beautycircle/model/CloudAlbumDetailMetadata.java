// Stand-in for the maker's com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata.
package com.cyberlink.beautycircle.model;

public class CloudAlbumDetailMetadata {
    public static class Color {
    }
    public static class ColorFeature {
    }
    public static class EyeContact {
    }
    public static class Eyebrow {
    }
    public static class Feature {
    }
    public static class HairDye {
    }
    public static class Item {
    }
    public static class Lipstick {
    }
}
