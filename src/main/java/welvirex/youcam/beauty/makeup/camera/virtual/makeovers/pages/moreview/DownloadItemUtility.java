package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;

/** Downloads of makeup items of the more pages. */
public final class DownloadItemUtility {
    private DownloadItemUtility() {
    }

    /** Told of each item's download. */
    public interface Callback {
        void onProgress(MakeupItemMetadata metadata, double percentage);

        void onComplete(MakeupItemMetadata metadata);

        void onError(MakeupItemMetadata metadata, Throwable e);
    }
}
