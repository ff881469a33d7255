/*
 * Holds one album's values as an immutable record. The constructor takes all eight values in a
 * fixed order, and each getter returns one of them unchanged, with no checks or defaults, so a
 * null name or cover path passes through exactly as given.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database;

/** An album (a media store bucket): id, name, photo count and its cover photo. */
public final class AlbumRecord {
    private final long id;
    private final String name;
    private final int photoCount;
    private final long coverId;
    private final long coverFileId;
    private final String coverPath;
    private final long lastModified;
    private final boolean sample;

    /**
     * Argument order matters: coverId, coverFileId and lastModified are all longs, so swapping any
     * two of them still compiles but stores wrong values.
     */
    public AlbumRecord(long id, String name, int photoCount, long coverId, long coverFileId, String coverPath, long lastModified, boolean sample) {
        this.id = id;
        this.name = name;
        this.photoCount = photoCount;
        this.coverId = coverId;
        this.coverFileId = coverFileId;
        this.coverPath = coverPath;
        this.lastModified = lastModified;
        this.sample = sample;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public long getCoverId() {
        return coverId;
    }

    public long getCoverFileId() {
        return coverFileId;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isSample() {
        return sample;
    }
}
