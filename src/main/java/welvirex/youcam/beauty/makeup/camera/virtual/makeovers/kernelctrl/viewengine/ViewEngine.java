package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.DumpFileManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DevelopSetting;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;

/**
 * Keeps the engine image of each image id that the view shows. Ids below zero name images that
 * live only here (camera captures, collages, sessions); the others are photos of the database.
 */
public final class ViewEngine {
    private static final ViewEngine INSTANCE = new ViewEngine();

    private final Map<Long, ViewBuffer> buffers = new ConcurrentHashMap<>();
    private final Map<Long, Exporter.Defaults> exportDefaults = new ConcurrentHashMap<>();

    private ViewEngine() {
    }

    public static ViewEngine getInstance() {
        return INSTANCE;
    }

    /** Holds the buffer for the image (locking it), in place of the one held before; none (null) holds none. */
    public void putBuffer(long imageId, ViewBuffer buffer) {
        if (buffer != null) {
            buffer.lock();
        }
        final ViewBuffer old = buffer != null ? buffers.put(imageId, buffer) : buffers.remove(imageId);
        if (old != null && old != buffer) {
            old.unlock();
        }
    }

    /** The held buffer of the image, locked for the caller, who unlocks it; null if none. */
    public ViewBuffer getBuffer(long imageId) {
        final ViewBuffer buffer = heldBuffer(imageId);
        if (buffer == null || buffer.getSession() == null) {
            return null;
        }
        buffer.lock();
        return buffer;
    }

    /** The held buffer of the image; a photo of the database is loaded from its file the first time. */
    private ViewBuffer heldBuffer(long imageId) {
        if (!TaskIds.isSessionId(imageId) && !buffers.containsKey(imageId)) {
            final String path = AlbumRepository.getMediaRecordDao().getFilePath(imageId);
            final ViewBuffer photo = path != null ? DumpFileManager.loadImageFile(path) : null;
            if (photo != null) {
                putBuffer(imageId, photo);
            }
        }
        return buffers.get(imageId);
    }

    /** The held buffer of the image, not locked; null if none. */
    public ViewBuffer getCachedBuffer(long imageId) {
        return buffers.get(imageId);
    }

    /** Sets the export defaults of the image. */
    public void applyDefaults(long imageId, Exporter.Defaults defaults) {
        exportDefaults.put(imageId, defaults);
    }

    /** The export defaults set for the image, else the default ones. */
    public Exporter.Defaults getExportDefaults(long imageId) {
        final Exporter.Defaults defaults = exportDefaults.get(imageId);
        return defaults != null ? defaults : Exporter.Defaults.DEFAULT;
    }

    /**
     * A new buffer with the image scaled by the factor (1.0 for the full size), which the caller
     * releases; null if the image is not held.
     */
    public ViewBuffer getBuffer(long imageId, double scale, DevelopSetting setting) {
        final ViewBuffer buffer = heldBuffer(imageId);
        if (buffer == null || buffer.getSession() == null) {
            return null;
        }
        return scaleBuffer(buffer, (float) scale);
    }

    public ViewBuffer scaleBuffer(ViewBuffer buffer, float scale) {
        final ViewBuffer result = new ViewBuffer();
        if (scale == 1.0f) {
            result.copyFrom(buffer);
            return result;
        }
        final Bitmap bitmap = buffer.getBitmap();
        result.setBitmap(Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true));
        return result;
    }

    /**
     * The hair dye mask the engine found on the image, with its size; null when it has none (the
     * stand-in engine finds no hair).
     */
    public BufferPair getHairDyeMask(long imageId) {
        return null;
    }

    /** A buffer with its size. */
    public static final class BufferPair {
        private final Size size;
        private final ViewBuffer buffer;

        public BufferPair(Size size, ViewBuffer buffer) {
            this.size = size;
            this.buffer = buffer;
        }

        public Size getSize() {
            return size;
        }

        public ViewBuffer getBuffer() {
            return buffer;
        }
    }

    /** Drops the image's buffer. */
    public void releaseImage(long imageId) {
        final ViewBuffer old = buffers.remove(imageId);
        if (old != null) {
            old.unlock();
        }
    }

    public static final class TaskIds {
        private TaskIds() {
        }

        /** Ids below zero are images held by the engine alone, not photos of the database. */
        public static boolean isSessionId(long imageId) {
            return imageId < 0;
        }
    }

    public static final class TemporaryImages {
        private TemporaryImages() {
        }

        public static boolean contains(long imageId) {
            return TaskIds.isSessionId(imageId) && INSTANCE.buffers.containsKey(imageId);
        }
    }
}
