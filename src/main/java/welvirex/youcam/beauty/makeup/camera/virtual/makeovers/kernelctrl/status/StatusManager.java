package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.TaskListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ImageData;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.photo.PhotoRecords;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilm;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageLoader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.PanZoomViewer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face.FaceDataUnit;
import android.view.MotionEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader.ColorPickerSkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LayoutConfig;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.FineTuneToolBar.FineTuneTabType;

/**
 * Callers normally reach this class through getInstance rather than holding an instance, so a
 * setKey call redirects every later getInstance to another instance with its own observers, image
 * states and flags.
 */
public class StatusManager
{
    /**
     * Created once when the class is initialised and static, so every keyed instance shares the
     * same value for the life of the process.
     */
    public static final UUID instanceId = UUID.randomUUID();
    /**
     * Wraps isSameState as an RxJava BiFunction so it can be handed to
     * SessionController.saveIfChanged in saveImageStateOn as the test for whether a new state
     * equals the previous one.
     */
    public static final io.reactivex.functions.BiFunction<ImageStateInfo, ImageStateInfo, Boolean> sameStateChecker =
            (a, b) -> isSameState(a, b);
    /**
     * No size limit or expiry is configured, so once a key has been loaded its instance stays
     * cached and every later getUnchecked with that key returns the same object.
     */
    private static final LoadingCache<Object, StatusManager> instanceCache = CacheBuilder.newBuilder().build(
            new CacheLoader<Object, StatusManager>()
            {
                @Override
                public StatusManager load(Object key) throws Exception {
                    // load runs only on a cache miss; Guava blocks other threads asking for the
                    // same key until it finishes, so one key never gets two instances.
                    return create(key);
                }

                // defaultKey is declared after instanceCache, but it is read only when load runs,
                // which happens after class initialisation, so it is already set by then.
                private StatusManager create(Object key) {
                    // Matching is by identity: only the defaultKey object itself yields the shared
                    // holder instance, while any other key, even an equal one, gets a fresh
                    // StatusManager.
                    return (key == defaultKey) ? SingletonHolder.instance : new StatusManager();
                }
            });
    /**
     * A plain Object used only as an identity sentinel, so no caller-supplied key can collide with
     * it.
     */
    private static final Object defaultKey = new Object();
    /**
     * volatile so that a key switched by setKey or resetKey on one thread is seen by getInstance
     * on any other thread without locking.
     */
    private static volatile Object currentKey = defaultKey;

    private boolean autoSave = true;
    private String imagePath;
    /**
     * Final list whose contents replacePaths swaps; getFirstPath reads only its head.
     */
    private final List<String> paths = new ArrayList<>();
    private String imageName;
    private String pathName;
    private DataEditCenter dataEditCenter;
    /**
     * -1 is the starting value here, as for imageId and imageIndex below.
     */
    private long sessionId = -1;
    private List<BeautyTipFilm> records;
    /**
     * Bound to the main looper, so every Runnable posted by the setters and notify methods runs on
     * the UI thread, in the order the posts were made.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Like every observer list below, it is read and changed only inside synchronized(this)
     * blocks; adds skip an observer already present, so each list holds an observer at most once.
     */
    private final List<RecordObserver> recordObservers = new ArrayList<>();
    private final List<ImageIdObserver> imageIdObservers = new ArrayList<>();
    private final List<SessionObserver> sessionObservers = new ArrayList<>();
    private final List<LayoutObserver> layoutObservers = new ArrayList<>();
    private final List<GenericObserver> genericObservers = new ArrayList<>();
    private final List<BeautifierObserver> beautifierObservers = new ArrayList<>();
    private final List<PathObserver> pathObservers = new ArrayList<>();
    private final List<BufferObserver> bufferObservers = new ArrayList<>();
    private final List<FlagObserver> flagObservers = new ArrayList<>();
    private final List<ImageDataObserver> imageDataObservers = new ArrayList<>();
    private final List<IndexObserver> indexObservers = new ArrayList<>();
    private final List<StateChangedObserver> stateChangedObservers = new ArrayList<>();
    private final List<PanZoomObserver> panZoomObservers = new ArrayList<>();
    private final List<NullPathObserver> nullPathObservers = new ArrayList<>();
    private final List<RefreshObserver> refreshObservers = new ArrayList<>();
    private final List<MakeupModeObserver> makeupModeObservers = new ArrayList<>();
    private final List<ProcessObserver> processObservers = new ArrayList<>();
    private final List<ParameterObserver> parameterObservers = new ArrayList<>();
    private final List<ConfigObserver> configObservers = new ArrayList<>();
    private final List<MotionObserver> motionObservers = new ArrayList<>();
    private final List<WigWarpObserver> wigWarpObservers = new ArrayList<>();
    private final List<ResetObserver> resetObservers = new ArrayList<>();
    private BeautyTipFilm currentRecord;
    /**
     * Starts at -1; setImageId logs a stack trace whenever -1 is set again.
     */
    private long imageId = -1;
    private long imageIndex = -1;
    private List<Long> imageIds;
    private boolean busy;
    private boolean pending;
    private boolean dirty;
    private MakeupMode makeupMode = MakeupMode.UNDEFINED;
    private BeautyMode beautyMode = BeautyMode.UNDEFINED;
    private ItemSubType itemSubType = ItemSubType.NONE;

    /**
     * Concurrent so lookups from saves on executor threads and from the UI thread can proceed
     * together; clearImageStates swaps in a new map rather than clearing this one.
     */
    private Map<Long, SessionController> imageStates = new ConcurrentHashMap<>();
    /**
     * volatile with an empty-string start, so readers on any thread see the latest value and never
     * null unless a caller sets null.
     */
    private volatile String patternGuid = "";
    private volatile String paletteGuid = "";
    /**
     * Fine-tune states are held apart from imageStates; refreshUi reads undo/redo from this
     * session while the edit screen is in fine-tune mode.
     */
    private final SessionManagerLocal fineTuneSession =
            new SessionManagerLocal(SessionManagerLocal.LocalSessionType.FINE_TUNE);

    /**
     * Reset to 0 by setImageIndex whenever the image index really changes.
     */
    private int faceIndex;
    /**
     * Final list whose contents setFaces replaces; getFaces hands out copies of it.
     */
    private final List<EngineItem> faces = new ArrayList<>();

    private boolean locked;
    private boolean intentFromCamera;
    private boolean intentFromEdit;
    private boolean intentFromLibrary;
    private String currentPage = "";
    private boolean showingLiveMakeup;
    /**
     * setSelectedSkus stores a copy, so later changes to the caller's list do not reach this
     * field.
     */
    private List<?> selectedSkus = new ArrayList<>();

    /**
     * Private so that instances exist only through the cache loader and SingletonHolder.
     */
    private StatusManager()
    {
    }

    @Deprecated
    public void setRecords(final List<BeautyTipFilm> records) {
        this.records = records;
    }

    @Deprecated
    public List<BeautyTipFilm> getRecords() {
        return records;
    }

    @Deprecated
    public long getSessionId() {
        return sessionId;
    }

    @Deprecated
    public void setSessionId(final long sessionId) {
        this.sessionId = sessionId;
    }

    @Deprecated
    public String getImageName() {
        return imageName;
    }

    @Deprecated
    public void setImageName(final String imageName) {
        this.imageName = imageName;
    }

    @Deprecated
    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    @Deprecated
    public void setDataEditCenter(final DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter;
    }

    @Deprecated
    public void setPaths(final String path) {
        // Wraps the single path in a one-element list; a null path becomes a null entry, so
        // getFirstPath then returns null rather than an empty string.
        replacePaths(Collections.singletonList(path));
    }

    @Deprecated
    public String getFirstPath() {
        // An empty string stands for no path when the list is empty.
        return !paths.isEmpty() ? paths.get(0) : "";
    }

    @Deprecated
    private void replacePaths(List<String> paths) {
        // Cleared before the copy, so passing null leaves no paths at all rather than keeping the
        // old ones.
        this.paths.clear();
        if (paths != null) {
            this.paths.addAll(paths);
        }
    }

    @Deprecated
    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public static StatusManager getInstance()
    {
        // Loads on first access for the current key; getUnchecked rethrows any exception from the
        // loader as an unchecked exception instead of a checked one.
        return instanceCache.getUnchecked(currentKey);
    }

    public static void setKey(final Object key)
    {
        // checkNotNull throws NullPointerException with this message on null, before currentKey
        // changes; the new key is stored before BeautifierHolder.reset() runs.
        currentKey = Preconditions.checkNotNull(key, "key can't be null");
        BeautifierHolder.reset();
    }

    public static void resetKey()
    {
        // Goes back to the default key, whose instance is the SingletonHolder one.
        currentKey = defaultKey;
        BeautifierHolder.reset();
    }

    public void addRecordObserver(final RecordObserver observer)
    {
        // Locks on the instance itself, the same monitor the dispatch Runnables take while
        // copying, so an add never interleaves with a copy of this list.
        synchronized (this) {
            if (!recordObservers.contains(observer)) {
                recordObservers.add(observer);
            }
        }
    }

    public void removeRecordObserver(final RecordObserver observer)
    {
        synchronized (this) {
            // Because adds refuse duplicates, there is at most one matching entry, and remove
            // takes it; a missing observer is a no-op.
            if (recordObservers.contains(observer)) {
                recordObservers.remove(observer);
            }
        }
    }

    public void addImageIdObserver(final ImageIdObserver observer)
    {
        synchronized (this) {
            if (!imageIdObservers.contains(observer)) {
                imageIdObservers.add(observer);
            }
        }
    }

    public void removeImageIdObserver(final ImageIdObserver observer)
    {
        synchronized (this) {
            if (imageIdObservers.contains(observer)) {
                imageIdObservers.remove(observer);
            }
        }
    }

    public void addSessionObserver(final SessionObserver observer)
    {
        synchronized (this) {
            if (!sessionObservers.contains(observer)) {
                sessionObservers.add(observer);
            }
        }
    }

    public void removeSessionObserver(final SessionObserver observer)
    {
        synchronized (this) {
            if (sessionObservers.contains(observer)) {
                sessionObservers.remove(observer);
            }
        }
    }

    public void addLayoutObserver(final LayoutObserver observer)
    {
        synchronized (this) {
            if (!layoutObservers.contains(observer)) {
                layoutObservers.add(observer);
            }
        }
    }

    public void removeLayoutObserver(final LayoutObserver observer)
    {
        synchronized (this) {
            if (layoutObservers.contains(observer)) {
                layoutObservers.remove(observer);
            }
        }
    }

    public void addGenericObserver(final GenericObserver observer)
    {
        synchronized (this) {
            if (!genericObservers.contains(observer)) {
                genericObservers.add(observer);
            }
        }
    }

    public void addBeautifierObserver(final BeautifierObserver observer)
    {
        synchronized (this) {
            if (!beautifierObservers.contains(observer)) {
                beautifierObservers.add(observer);
            }
        }
    }

    public void removeBeautifierObserver(final BeautifierObserver observer)
    {
        synchronized (this) {
            if (beautifierObservers.contains(observer)) {
                beautifierObservers.remove(observer);
            }
        }
    }

    public void addBufferObserver(final BufferObserver observer)
    {
        synchronized (this) {
            if (!bufferObservers.contains(observer)) {
                bufferObservers.add(observer);
            }
        }
    }

    public void removeBufferObserver(final BufferObserver observer)
    {
        synchronized (this) {
            if (bufferObservers.contains(observer)) {
                bufferObservers.remove(observer);
            }
        }
    }

    public void addFlagObserver(final FlagObserver observer)
    {
        synchronized (this) {
            if (!flagObservers.contains(observer)) {
                flagObservers.add(observer);
            }
        }
    }

    public void removeFlagObserver(final FlagObserver observer)
    {
        synchronized (this) {
            if (flagObservers.contains(observer)) {
                flagObservers.remove(observer);
            }
        }
    }

    public void addStateChangedObserver(final StateChangedObserver observer)
    {
        synchronized (this) {
            if (!stateChangedObservers.contains(observer)) {
                stateChangedObservers.add(observer);
            }
        }
    }

    public void removeStateChangedObserver(final StateChangedObserver observer)
    {
        synchronized (this) {
            if (stateChangedObservers.contains(observer)) {
                stateChangedObservers.remove(observer);
            }
        }
    }

    public void addIndexObserver(final IndexObserver observer)
    {
        synchronized (this) {
            if (!indexObservers.contains(observer)) {
                indexObservers.add(observer);
            }
        }
    }

    public void removeIndexObserver(final IndexObserver observer)
    {
        synchronized (this) {
            if (indexObservers.contains(observer)) {
                indexObservers.remove(observer);
            }
        }
    }

    public void addPanZoomObserver(final PanZoomObserver observer)
    {
        synchronized (this) {
            if (!panZoomObservers.contains(observer)) {
                panZoomObservers.add(observer);
            }
        }
    }

    public void removePanZoomObserver(final PanZoomObserver observer)
    {
        synchronized (this) {
            if (panZoomObservers.contains(observer)) {
                panZoomObservers.remove(observer);
            }
        }
    }

    public void addNullPathObserver(final NullPathObserver observer)
    {
        synchronized (this) {
            if (!nullPathObservers.contains(observer)) {
                nullPathObservers.add(observer);
            }
        }
    }

    public void removeNullPathObserver(final NullPathObserver observer)
    {
        synchronized (this) {
            if (nullPathObservers.contains(observer)) {
                nullPathObservers.remove(observer);
            }
        }
    }

    public void addRefreshObserver(final RefreshObserver observer)
    {
        synchronized (this) {
            if (!refreshObservers.contains(observer)) {
                refreshObservers.add(observer);
            }
        }
    }

    public void removeRefreshObserver(final RefreshObserver observer)
    {
        synchronized (this) {
            if (refreshObservers.contains(observer)) {
                refreshObservers.remove(observer);
            }
        }
    }

    public void addConfigObserver(final ConfigObserver observer)
    {
        synchronized (this) {
            if (!configObservers.contains(observer)) {
                configObservers.add(observer);
            }
        }
    }

    public void removeConfigObserver(final ConfigObserver observer)
    {
        synchronized (this) {
            if (configObservers.contains(observer)) {
                configObservers.remove(observer);
            }
        }
    }

    public void addResetObserver(final ResetObserver observer)
    {
        synchronized (this) {
            if (!resetObservers.contains(observer)) {
                resetObservers.add(observer);
            }
        }
    }

    public void removeResetObserver(final ResetObserver observer)
    {
        synchronized (this) {
            if (resetObservers.contains(observer)) {
                resetObservers.remove(observer);
            }
        }
    }

    public void addMotionObserver(final MotionObserver observer)
    {
        synchronized (this) {
            if (!motionObservers.contains(observer)) {
                motionObservers.add(observer);
            }
        }
    }

    public void removeMotionObserver(final MotionObserver observer)
    {
        synchronized (this) {
            if (motionObservers.contains(observer)) {
                motionObservers.remove(observer);
            }
        }
    }

    public void addWigWarpObserver(final WigWarpObserver observer)
    {
        synchronized (this) {
            if (!wigWarpObservers.contains(observer)) {
                wigWarpObservers.add(observer);
            }
        }
    }

    public void removeWigWarpObserver(final WigWarpObserver observer)
    {
        synchronized (this) {
            if (wigWarpObservers.contains(observer)) {
                wigWarpObservers.remove(observer);
            }
        }
    }

    public BeautyTipFilm getCurrentRecord() {
        return currentRecord;
    }

    public void setCurrentRecord(final BeautyTipFilm currentRecord)
    {
        this.currentRecord = currentRecord;
        // Observers hear only what currentRecord holds when the post runs: set A then B before the
        // queue drains and both posts deliver B.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Like the other dispatchers, this one copies the list under the lock and iterates
                // the copy, and it reads currentRecord when the post runs, not when set was called.
                final Collection<RecordObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(recordObservers);
                }
                for (final RecordObserver observer : observers) {
                    observer.onRecordChanged(StatusManager.this.currentRecord);
                }
            }
        });
    }

    public long getImageId()
    {
        return imageId;
    }

    public void setImageId(final long imageId, final UUID random) {
        // Setting the id it already has returns at once, so observers are not notified twice for
        // the same image.
        if (this.imageId == imageId) return;
        if (imageId == -1) {
            // A Throwable is logged only for its stack trace, to show who cleared the id; the
            // assignment still goes ahead.
            Log.debug("StatusManager", "#setImageID", new Throwable("#setImageID -1"));
        }
        this.imageId = imageId;
        // Id and path are captured now, not when the post runs, so each notification pairs this id
        // with the imagePath current at this moment; a caller that wants observers to see a new
        // path must call setImagePath before setImageId.
        final long currentId = this.imageId;
        final Object path = this.imagePath;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<ImageIdObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(imageIdObservers);
                }
                for (final ImageIdObserver observer : observers) {
                    observer.onImageIdChanged(currentId, path, random);
                }
            }
        });
    }

    public List<Long> getImageIds()
    {
        // Returns a read-only view, or null before any list has been set; the view follows later
        // changes to the list that was stored.
        return imageIds == null ? null : Collections.unmodifiableList(imageIds);
    }

    public void setImageIds(final List<Long> imageIds, final UUID random) {
        // Compared by reference, not by contents, so a new list with the same ids still replaces
        // the old one; no observer is notified here.
        if (this.imageIds == imageIds) return;
        // The caller's list is kept as is, not copied, unlike in resetImages.
        this.imageIds = imageIds;
    }

    public void setImagePath(final String imagePath)
    {
        // Objects.equal is used as a null-tolerant equality check, so setting the same
        // path twice does not notify path observers.
        if (Objects.equal(this.imagePath, imagePath)) return;
        this.imagePath = imagePath;
        // Captured before posting so each PathObserver gets the path from this call, even if
        // another set follows before the post runs.
        final Object path = this.imagePath;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<PathObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(pathObservers);
                }
                for (final PathObserver observer : observers) {
                    observer.onPath(path);
                }
            }
        });
    }

    public long getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(final long imageIndex) {
        // Only a real change resets faceIndex to 0 and notifies; setting the same index leaves the
        // face selection alone.
        if (this.imageIndex == imageIndex) return;
        this.imageIndex = imageIndex;
        faceIndex = 0;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<IndexObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(indexObservers);
                }
                for (final IndexObserver observer : observers) {
                    // imageIndex here is the method's final parameter, so each post carries the
                    // value from its own call.
                    observer.onIndexChanged(imageIndex);
                }
            }
        });
    }

    public int getFaceIndex()
    {
        return faceIndex;
    }

    public void setFaceIndex(final int faceIndex)
    {
        // Stored as given, with no notification to any observer.
        this.faceIndex = faceIndex;
    }

    public MakeupMode getMakeupMode()
    {
        return makeupMode;
    }

    public void setMakeupMode(final MakeupMode makeupMode, final boolean notify)
    {
        // The mode is stored whether or not notify is set; passing false changes it without
        // telling MakeupModeObservers.
        this.makeupMode = makeupMode;
        if (notify) {
            notifyMakeupMode(this.makeupMode);
        }
    }

    public BeautyMode getBeautyMode()
    {
        return beautyMode;
    }

    public ItemSubType getItemSubType()
    {
        return itemSubType;
    }

    public void setItemSubType(final ItemSubType itemSubType)
    {
        this.itemSubType = itemSubType;
    }

    public void setBeautyMode(final BeautyMode beautyMode)
    {
        this.beautyMode = beautyMode;
    }

    public void notifyImageData(final long id, final ImageData imageData)
    {
        // Posts the id and data as given; each ImageDataObserver receives the same ImageData
        // object on the UI thread.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<ImageDataObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(imageDataObservers);
                }
                for (final ImageDataObserver observer : observers) {
                    observer.onImageData(id, imageData);
                }
            }
        });
    }

    /** The makeup menu's position; no observer in the project reads it, so it goes nowhere. */
    public static void notifyStateChanged(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MenuState menuState) {
    }

    /**
     * Package-private overload of the static notifyStateChanged; it dispatches the event to
     * StateChangedObservers on the main thread.
     */
    void notifyStateChanged(final ImageStateChangedEvent event)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<StateChangedObserver> observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList<>(stateChangedObservers);
                }
                for (final StateChangedObserver observer : observers) {
                    observer.onStateChanged(event);
                }
            }
        });
    }

    public void notifyBeautifier(final ImageBuffer result, final com.cyberlink.youcammakeup.jniproxy.FaceInfo sourceFaceDataUnit,
                                 final BeautifierTaskInfo beautifierTaskInfo)
    {
        // The buffer, face info and task info are handed to every observer as the same objects, on
        // the UI thread, after this method has already returned.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<BeautifierObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(beautifierObservers);
                }
                for (final BeautifierObserver observer : observers) {
                    observer.onBeautifier(result, sourceFaceDataUnit, beautifierTaskInfo);
                }
            }
        });
    }

    public void notifyBuffer(final ImageLoader.BufferName bufferName)
    {
        // Observers hear only which buffer name changed; they fetch the buffer themselves.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<BufferObserver> observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList<>(bufferObservers);
                }
                for (final BufferObserver observer : observers) {
                    observer.onBuffer(bufferName);
                }
            }
        });
    }

    public void notifyReset()
    {
        // Carries no data; ResetObservers are told only that a reset happened.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Collection<ResetObserver> observers;
                synchronized(StatusManager.this) {
                    observers = new ArrayList<>(resetObservers);
                }
                for (final ResetObserver observer : observers) {
                    observer.onReset();
                }
            }
        });
    }

    public void notifyPanZoom(final PanZoomViewer.PanZoomState newPanZoom, final int newIndex) {
        // The new pan/zoom state and index are captured at the call, so each post delivers its own
        // pair.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<PanZoomObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(panZoomObservers);
                }
                for (final PanZoomObserver observer : observers) {
                    observer.onPanZoom(newPanZoom, newIndex);
                }

            }
        });
    }

    public void notifyNullImagePath()
    {
        // NotAnError is logged only to record the calling stack.
        Log.debug("StatusManager", "dispatchNullImagePathObserver", new NotAnError());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<NullPathObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(nullPathObservers);
                }
                for (final NullPathObserver observer : observers) {
                    observer.onNullImagePath();
                }
            }
        });
    }

    public void notifyRefresh()
    {
        // Carries no data; observers decide for themselves what to redraw.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<RefreshObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(refreshObservers);
                }
                for (final RefreshObserver observer : observers) {
                    observer.onRefresh();
                }
            }
        });
    }

    @Deprecated
    public static void forwardToEditView(final MotionEvent event)
    {
        // Does nothing when no edit activity is registered with Globals; otherwise the event is
        // handed to that activity's own touch dispatch.
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity != null) {
            activity.dispatchTouchEvent(event);
        }
    }

    public void refreshUi()
    {
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity == null) {
            return;
        }
        // The id comes from StatusManager.getInstance(), the instance for the current key, while
        // the session below is looked up on this instance; the two differ when refreshUi is called
        // on an instance other than the current one.
        final long currentId = StatusManager.getInstance().getImageId();
        // Undo/redo flags are read on the calling thread before posting, so the Runnable shows a
        // snapshot; getImageState creates an empty session if the image has none yet.
        final SessionController state = isInFineTuneMode() ? getFineTuneState(currentId) : getImageState(currentId);
        final boolean isUndoEnabled = state.canUndo();
        final boolean isRedoEnabled = state.canRedo();
        // Saving is offered whenever either undo or redo is possible; for example canUndo false
        // and canRedo true still enables save.
        final boolean isSaveEnabled = isUndoEnabled || isRedoEnabled;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only in wig mode does an unsaved wig change also enable save, even with no undo
                // or redo step.
                if (StatusManager.this.getBeautyMode() == BeautyMode.WIG) {
                    final Stylist.WigInfo wigState = Stylist.getInstance().getWigInfo();
                    // A missing WigInfo counts as unchanged.
                    final boolean wigIsChanged = (wigState != null) ? wigState.isChanged() : false;
                    if (activity.isUndoRedoOnly()) {
                        activity.updateUndoRedo(isUndoEnabled, isRedoEnabled);
                    } else {
                        // isUndoEnabled is passed for both of the first two flags.
                        activity.updateTopBar(isUndoEnabled, isUndoEnabled, isRedoEnabled, isSaveEnabled||wigIsChanged);
                    }
                } else {
                    if (activity.isUndoRedoOnly()) {
                        activity.updateUndoRedo(isUndoEnabled, isRedoEnabled);
                    } else {
                        activity.updateTopBar(isUndoEnabled, isUndoEnabled, isRedoEnabled, isSaveEnabled);
                    }
                }
            }
        });
    }

    private static boolean isInFineTuneMode() {
        EditViewActivity editViewActivity = Globals.getInstance().getEditViewActivity();
        // False whenever no edit activity is registered, so refreshUi then reads the main image
        // state.
        return editViewActivity != null && editViewActivity.isFineTuneMode();
    }

    /** The pattern the active panel has chosen. */
    public void setPatternGuid(final String patternGuid)
    {
        this.patternGuid = patternGuid;
    }

    /** The palette the active panel has chosen. */
    public void setPaletteGuid(final String paletteGuid)
    {
        this.paletteGuid = paletteGuid;
    }

    /** Whether the current screen was opened from the camera. */
    public void setIntentFromCamera(final boolean intentFromCamera)
    {
        this.intentFromCamera = intentFromCamera;
    }

    /** Whether the current screen was opened from the editor. */
    public void setIntentFromEdit(final boolean intentFromEdit)
    {
        this.intentFromEdit = intentFromEdit;
    }

    /** Whether the current screen was opened from the photo library. */
    public void setIntentFromLibrary(final boolean intentFromLibrary)
    {
        this.intentFromLibrary = intentFromLibrary;
    }

    /** Whether the photo on screen shows the live camera's makeup. */
    public void setShowingLiveMakeup(final boolean showingLiveMakeup)
    {
        this.showingLiveMakeup = showingLiveMakeup;
    }

    /** The products the user picked on the skin care screens. */
    public void setSelectedSkus(final List<?> selectedSkus)
    {
        // The ArrayList constructor copies the elements and throws NullPointerException when the
        // argument is null.
        this.selectedSkus = new ArrayList<>(selectedSkus);
    }

    /** Shows or hides the edit screen's bars as a panel asks; nothing while no edit screen is open. */
    public static void setLayoutConfig(final LayoutConfig config)
    {
        // Static, so it works on whatever edit activity Globals holds, independent of the keyed
        // instance.
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity != null) {
            activity.applyLayoutConfig(config);
        }
    }

    /** The name of the page on screen, such as "launcher". */
    public void setCurrentPage(final String currentPage)
    {
        this.currentPage = currentPage;
    }

    public boolean isBusy()
    {
        return busy;
    }

    public void setBusy(final boolean busy)
    {
        // Unlike setImageId, there is no equality check: every call notifies FlagObservers, even
        // when the flag did not change.
        this.busy = busy;

        // Captured so each post delivers the value from its own call.
        final boolean state = this.busy;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<FlagObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(flagObservers);
                }
                for (final FlagObserver observer : observers) {
                    observer.onFlagChanged(state);
                }
            }
        });
    }

    @Deprecated
    public void setAutoSave(final boolean autoSave) {
        this.autoSave = autoSave;
    }

    @Deprecated
    public boolean isAutoSave() {
        return autoSave;
    }

    @Deprecated
    public SessionController getImageState(final long imageId)
    {
        // Any lookup of an unknown id creates and stores a new SessionController tagged "_global",
        // so this method never returns null; the check and the put are separate steps.
        if (!imageStates.containsKey(imageId)) {
            imageStates.put(imageId,
                    new SessionController(imageId, "_global"));
        }
        return imageStates.get(imageId);
    }

    public SessionController getCurrentImageState() {
        return getImageState(getImageId());
    }

    public void removeImageState(final long imageId)
    {
        // A missing id returns without doing anything.
        final SessionController state = imageStates.get(imageId);
        if (state == null) {
            return;
        }
        // Released before removal; once removed, a later getImageState for this id builds a fresh
        // controller.
        state.release();
        imageStates.remove(imageId);
    }

    /** A viewer instance starts over with these images: they become the image list, each with no state yet. */
    public void resetImages(final List<Long> imageIds, final int instanceId)
    {
        // The ids are copied first, then each image's stored session is released and dropped, so
        // later lookups start from new, empty controllers.
        this.imageIds = new ArrayList<>(imageIds);
        for (final long imageId : imageIds) {
            removeImageState(imageId);
        }
    }

    public void clearImageStates()
    {
        // Returning early on an empty map avoids building a new one needlessly.
        if (imageStates.size() == 0) {
            return;
        }
        for (final SessionController value : imageStates.values()) {
            value.release();
        }
        // A fresh map replaces the old one, after every controller in it has been released.
        imageStates = new ConcurrentHashMap<>();
    }

    public boolean hasImageState(final long imageId)
    {
        // containsKey is checked first because getImageState would otherwise create an entry for
        // an unknown id; the result is true only when a controller exists and it holds state info.
        return imageStates.containsKey(imageId) && getImageState(imageId).getStateInfo() != null;
    }

    public ImageStateInfo getImageStateInfo(long imageId) {
        return getImageState(imageId).getStateInfo();
    }

    public void saveImageState(final ImageStateInfo imageStateInfo,
                               final ViewBuffer viewBuffer)
    {
        // The session is chosen by the id inside imageStateInfo, not by the current imageId, and
        // is saved with no fine-tune tab.
        getImageState(imageStateInfo.imageId).save(imageStateInfo, viewBuffer,
                FineTuneTabType.NONE);
    }

    /**
     * Decides whether two states count as the same for saveIfChanged; the checks run in order and
     * the first match settles the answer.
     */
    private static Boolean isSameState(final ImageStateInfo a, final ImageStateInfo b) throws Exception {
        // While a colour-picker SKU download is running, any two states count as different.
        if (ColorPickerSkuDownloader.isDownloading()) {
            return false;
        }
        // A missing state on either side counts as the same.
        if (a == null || b == null) {
            return true;
        }
        // Two states of one type whose type has shouldOverrideSession set count as the same,
        // whatever their modes.
        if (a.type == b.type && a.type.shouldOverrideSession) {
            return true;
        }
        // visualFaceShape is false only when both states are FACE_CONTOUR with different
        // itemSubType values.
        final boolean visualFaceShape = !(a.beautyMode == BeautyMode.FACE_CONTOUR && b.beautyMode == BeautyMode.FACE_CONTOUR)
                || (a.itemSubType == b.itemSubType);
        // Otherwise equal means matching makeup mode, item subtype, beauty mode and type; for
        // example two FACE_CONTOUR states of the same type that differ only in itemSubType count
        // as different.
        return !(a.makeupMode != b.makeupMode || a.itemSubType != b.itemSubType || a.beautyMode != b.beautyMode
                || !visualFaceShape || a.type != b.type);
    }

    public ListenableFuture<ImageStateInfo> saveImageStateAsync(final ImageStateInfo imageStateInfo,
                                                                final ViewBuffer viewBuffer) {
        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in submission order and is shared
        // with other AsyncTask users in the process, so saves queued here never overlap each
        // other.
        return saveImageStateOn(imageStateInfo, viewBuffer, AsyncTask.SERIAL_EXECUTOR);
    }

    public ListenableFuture<ImageStateInfo> saveImageStateOn(final ImageStateInfo imageStateInfo,
                                                                final ViewBuffer viewBuffer, Executor executor) {
        // Looked up on the calling thread before the task is queued, so the session exists,
        // created empty if need be, before the save runs.
        final SessionController sessionController = getImageState(imageStateInfo.imageId);
        final ListenableFutureTask<ImageStateInfo> futureTask = ListenableFutureTask.create(
                new Callable<ImageStateInfo>() {
                    @Override
                    public ImageStateInfo call() throws Exception {
                        // saveIfChanged gets sameStateChecker to compare against the previous
                        // state; when it returns false the future fails with this IOException,
                        // which get() reports wrapped in an ExecutionException.
                        if (!sessionController.saveIfChanged(imageStateInfo, viewBuffer,
                                FineTuneTabType.NONE, sameStateChecker)) {
                            throw new IOException("save image state failed...");
                        }
                        // On success the future completes with the very object that was passed in.
                        return imageStateInfo;
                    }
                });
        // execute may run the task right away on the calling thread for a direct executor; any
        // rejection by the executor is thrown from this method instead of failing the future.
        executor.execute(futureTask);
        return futureTask;
    }

    public static void clearSessionFiles()
    {
        // All three directories sit under Globals.getStoragePath(); the global one is the same
        // path getGlobalSessionPath returns.
        final String localPath = Globals.getStoragePath() + "/session_local";
        final String globalPath = Globals.getStoragePath() + "/session_global";
        final String bufferPath = Globals.getStoragePath() + "/_imagebuffer_saved";

        FileUtils.deleteRecursively(new File(localPath));
        FileUtils.deleteRecursively(new File(globalPath));
        FileUtils.deleteRecursively(new File(bufferPath));
    }

    public static void clearFineTuneFiles() {
        final String fineTunePath = Globals.getStoragePath() + "/session_fine_tune";
        // Only the fine-tune directory is removed; the other session directories are left.
        FileUtils.deleteRecursively(new File(fineTunePath));
    }

    public static String getGlobalSessionPath() {
        return Globals.getStoragePath() + "/session_global";
    }

    public static String getLargePhotoPath() {
        return Globals.getStoragePath() + "/largephoto";
    }

    /** The guid of the look applied to the current image; empty when none is. */
    public String getCurrentLookGuid() {
        // getCurrentImageState creates an empty session for the current id if none exists, and an
        // empty string comes back when there is no state info or no data-edit holder.
        final ImageStateInfo info = getCurrentImageState().getStateInfo();
        return info != null && info.getDataEditHolder() != null
                ? info.getDataEditHolder().getDataEditCenter().getLookGuid() : "";
    }

    /** Records in the current image state the face points (and 3D brow points) an apply moved. */
    public void updateFaceAlignment(final FaceAlignData alignData, final FaceDataUnit.Eyebrow3dEditPoints editPoints,
            final BeautifierTaskInfo taskInfo) {
        final ImageStateInfo info = getCurrentImageState().getStateInfo();
        // Nothing is recorded when the current image has no state info yet.
        if (info != null) {
            info.getFaceSettings().setAlignData(alignData);
            info.getFaceSettings().setEyebrow3dEditPoints(editPoints);
        }
    }

    public void applyEngineItem(final EngineItem item) {
        // Each guard below returns silently; nothing is changed unless every one passes.
        if (item == null) {
            return;
        }

        final Long imageId = getImageId();
        // The current id must be known either as a stored photo record or as a temporary image.
        if (!PhotoRecords.contains(imageId) && !ViewEngine.TemporaryImages.contains(imageId)) {
            return;
        }
        // State info comes from BeautifierHolder.statusManager, not from this instance.
        final ImageStateInfo info = BeautifierHolder.statusManager.getCurrentImageState().getStateInfo();
        if (info == null) {
            return;
        }
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity == null) {
            return;
        }
        final ImageViewer viewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        // The state info is updated only when the viewer is found, so without a viewer the item is
        // not applied anywhere.
        if (viewer != null) {
            // The single item becomes the whole face list, selected at index 0, and its align data
            // is copied into the face settings.
            final List<EngineItem> engineItems = new ArrayList<>();
            engineItems.add(item);
            viewer.faceOverlay.setFaces(engineItems);
            viewer.faceOverlay.setSelectedIndex(0);

            info.selectItem(engineItems, 0);
            info.setExtraEngineItems(engineItems);
            info.getFaceSettings().setAlignData(engineItems.get(0).getFaceData().getAlignData());
        }
    }

    /**
     * Each failed guard calls onFailure when a callback is given; a null callback is allowed
     * throughout.
     */
    public void detectFaces(final VenusHelper.FaceDetectionCallback callback) {
        final Long imageId = getImageId();
        if (!PhotoRecords.contains(imageId) && !ViewEngine.TemporaryImages.contains(imageId)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        // A busy current session fails at once instead of queueing another detection.
        if (getCurrentImageState().isBusy()) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final int result = FaceDataUnit.getSelectedFaceIndex();
        final ImageViewer viewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        // -2 means there is no cached face result yet, so detection has to run
        if (result != -2){
            if (viewer != null) {
                viewer.faceOverlay.setFaces(FaceDataUnit.getFaces());
                viewer.faceOverlay.setSelectedIndex(result);
            }

            if (callback != null) {
                callback.onComplete(FaceDataUnit.getFaces());
            }
            return;
        }

        // Scale 1.0 requests a full-size buffer. Once detection starts, both detection callbacks
        // release it, so it must not be released after that.
        final ViewBuffer buffer = ViewEngine.getInstance().getBuffer(imageId, 1.0, null);
        // No buffer means nothing to detect on, so the caller hears onFailure.
        if (buffer == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final ImageStateInfo info = getCurrentImageState().getStateInfo();
        if (info == null) {
            // This early return happens before detection starts, so the buffer is released here.
            buffer.release();
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        VenusHelper.getInstance().detectFaces(buffer, info.orientation,
                new VenusHelper.FaceDetectionCallback() {
                    @Override
                    public void onComplete(List<EngineItem> engineItems) {
                        Log.debug("StatusManager", "detectFaces onComplete start");
                        // Detected faces are stored on this instance before the overlay and state
                        // info are updated.
                        StatusManager.this.setFaces(engineItems);

                        // The main face is picked only when detection found at least one face; an
                        // empty result gives -1, and applyFaceResults then skips the Stylist
                        // updates.
                        final Integer faceIndex = !engineItems.isEmpty() ? VenusHelper.findMainFaceIndex(engineItems) : -1;
                        if (viewer != null) {
                            viewer.faceOverlay.setFaces(engineItems);
                            viewer.faceOverlay.setSelectedIndex(faceIndex);
                        }
                        // Applied before the buffer is released and before the callback runs, so
                        // the callback sees the state info already updated.
                        StatusManager.applyFaceResults(info, engineItems, faceIndex);
                        buffer.release();
                        Log.debug("StatusManager", "detectFaces onComplete end");
                        if (callback != null) {
                            callback.onComplete(engineItems);
                        }
                    }

                    @Override
                    public void onFailure() {
                        buffer.release();
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
    }

    /**
     * Like detectFaces, but the faces are supplied by the caller and applied synchronously: there
     * is no busy check, no buffer, and the faces are not stored on this instance.
     */
    public void applyFaces(final VenusHelper.FaceDetectionCallback callback, final List<EngineItem> engineItems) {
        final Long imageId = getImageId();
        if (!PhotoRecords.contains(imageId) && !ViewEngine.TemporaryImages.contains(imageId)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final ImageStateInfo info = getCurrentImageState().getStateInfo();
        if (info == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        final int result = FaceDataUnit.getSelectedFaceIndex();
        final ImageViewer viewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        // The same cached-selection check as in detectFaces; when it matches, the supplied
        // engineItems are ignored.
        if (result != -2){
            if (viewer != null) {
                viewer.faceOverlay.setFaces(FaceDataUnit.getFaces());
                viewer.faceOverlay.setSelectedIndex(result);
            }

            if (callback != null) {
                callback.onComplete(FaceDataUnit.getFaces());
            }
            return;
        }

        // With two faces where the main one is index 1, faceIndex is 1 and face 1's data reaches
        // the Stylist and the state info.
        final Integer faceIndex = !engineItems.isEmpty() ? VenusHelper.findMainFaceIndex(engineItems) : -1;
        if (viewer != null) {
            viewer.faceOverlay.setFaces(engineItems);
            viewer.faceOverlay.setSelectedIndex(faceIndex);
        }
        StatusManager.applyFaceResults(info, engineItems, faceIndex);

        if (callback != null) {
            callback.onComplete(engineItems);
        }
    }

    /**
     * Unlike applyFaces, no edit activity is needed and the viewer overlay is never touched, so it
     * also works when no edit screen is open.
     */
    public void applyFacesWithFallback(final VenusHelper.FaceDetectionCallback callback, final List<EngineItem> engineItems) {
        final Long imageId = getImageId();
        if (!PhotoRecords.contains(imageId) && !ViewEngine.TemporaryImages.contains(imageId)) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final ImageStateInfo info = getCurrentImageState().getStateInfo();
        if (info == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        final int result = FaceDataUnit.getSelectedFaceIndex();
        // A cached selection wins here too, and the callback gets the cached faces instead of
        // engineItems.
        if (result != -2){
            if (callback != null) {
                callback.onComplete(FaceDataUnit.getFaces());
            }
            return;
        }

        final Integer faceIndex = !engineItems.isEmpty() ? VenusHelper.findMainFaceIndex(engineItems) : -1;
        // Only the state info and the Stylist change; nothing is drawn.
        StatusManager.applyFaceResults(info, engineItems, faceIndex);

        if (callback != null) {
            callback.onComplete(engineItems);
        }
    }

    /**
     * applyFacesWithFallback for a face step: the callback hears the faces applied, or is cancelled
     * when they can't be applied to the current image.
     */
    public void processFaces(final VenusHelper.FaceCallback callback, final List<EngineItem> engineItems) {
        // The adapter calls callback without a null check, so a caller must pass a non-null
        // FaceCallback.
        applyFacesWithFallback(new VenusHelper.FaceDetectionCallback() {
            @Override
            public void onComplete(List<EngineItem> faces) {
                callback.onFaces(faces);
            }

            @Override
            public void onFailure() {
                callback.onCancel();
            }
        }, engineItems);
    }

    /**
     * Selects the face at faceIndex in the state info and records the whole list as extra engine
     * items; then, for a valid index, copies that face's data into the Stylist.
     */
    private static void applyFaceResults(final ImageStateInfo info, final List<EngineItem> engineItems, final int faceIndex) {
        // faceIndex may be -1 when the list is empty; it is passed on as is.
        info.selectItem(engineItems, faceIndex);
        info.setExtraEngineItems(engineItems);

        // Upper and lower feature points are each copied only when that feature exists for the
        // chosen face.
        if (faceIndex >= 0 && engineItems.get(faceIndex) != null && engineItems.get(faceIndex).getFaceData().getUpperFeature() != null) {
            Stylist.getInstance().setUpperPoints(engineItems.get(faceIndex).getFaceData().getUpperFeature().getPoints());
        }

        if (faceIndex >= 0 && engineItems.get(faceIndex) != null && engineItems.get(faceIndex).getFaceData().getLowerFeature() != null) {
            Stylist.getInstance().setLowerPoints(engineItems.get(faceIndex).getFaceData().getLowerFeature().getPoints());
        }

        if (faceIndex >= 0 && engineItems.get(faceIndex) != null) {
            // Align data is passed with false, then read back from the Stylist into the face
            // settings, so the state info holds whatever the Stylist kept rather than the raw face
            // data.
            Stylist.getInstance().setAlignData(engineItems.get(faceIndex).getFaceData().getAlignData(), false);
            Stylist.getInstance().setFaceShape(engineItems.get(faceIndex).getFaceData().getFaceRect(),
                    engineItems.get(faceIndex).getFaceData().getFacePose());
            info.getFaceSettings().setAlignData(Stylist.getInstance().getAlignData());
        }
    }

    public SessionController getFineTuneState(final long imageId) {
        // All fine-tune methods below delegate to fineTuneSession, so fine-tune states never mix
        // with imageStates.
        return fineTuneSession.getController(imageId);
    }

    public void clearFineTune() {
        fineTuneSession.clear();
    }

    public boolean hasFineTuneState(final long imageId)
    {
        return fineTuneSession.hasState(imageId);
    }

    public ImageStateInfo getFineTuneImageState(long imageId) {
        return fineTuneSession.getStateInfo(imageId);
    }

    public void saveFineTuneState(final ImageStateInfo imageStateInfo,
                                  final ViewBuffer viewBuffer,
                                  final FineTuneTabType fineTuneTabType) {
        fineTuneSession.save(imageStateInfo, viewBuffer, fineTuneTabType);
    }

    public void saveFineTuneStateWithCallback(final ImageStateInfo imageStateInfo,
                                              final ViewBuffer viewBuffer,
                                              final FineTuneTabType fineTuneTabType,
                                              final TaskListener callback) {
        // Same as saveFineTuneState, but the TaskListener is handed to the session to report the
        // save.
        fineTuneSession.saveWithListener(imageStateInfo, viewBuffer, fineTuneTabType, callback);
    }

    public void addMakeupModeObserver(final MakeupModeObserver observer)
    {
        synchronized (this) {
            if (!makeupModeObservers.contains(observer)) {
                makeupModeObservers.add(observer);
            }
        }
    }

    public void removeMakeupModeObserver(final MakeupModeObserver observer)
    {
        synchronized (this) {
            if (makeupModeObservers.contains(observer)) {
                makeupModeObservers.remove(observer);
            }
        }
    }

    /**
     * Reached only through setMakeupMode with notify set; it posts the mode value it was given.
     */
    private void notifyMakeupMode(final MakeupMode makeupMode)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<MakeupModeObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(makeupModeObservers);
                }
                for (final MakeupModeObserver observer : observers) {
                    observer.onMakeupModeChange(makeupMode);
                }
            }
        });
    }

    public void notifyProcess(final boolean state)
    {
        // Each post delivers the flag from its own call.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<ProcessObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(processObservers);
                }
                for (final ProcessObserver observer : observers) {
                    observer.onProcessChanged(state);
                }
            }
        });
    }

    @Deprecated
    public void notifyParameter(final String parameter, final boolean state, final Float... values)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<ParameterObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(parameterObservers);
                }
                for (final ParameterObserver observer : observers) {
                    observer.onParameterChange(parameter, state, values);
                }
            }
        });
    }

    public boolean isPending()
    {
        return pending;
    }

    public void setPending(final boolean pending)
    {
        // Stored without notifying any observer, as with setDirty.
        this.pending = pending;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty(final boolean dirty)
    {
        this.dirty = dirty;
    }

    /**
     * Package-private, as are PathObserver, ImageDataObserver and ParameterObserver, so only
     * classes in this package can implement it.
     */
    interface ProcessObserver
    {
        void onProcessChanged(final boolean state);
    }

    public interface GenericObserver
    {

    }

    public interface SessionObserver
    {

    }

    public interface LayoutObserver
    {

    }

    public interface RecordObserver
    {
        void onRecordChanged(final BeautyTipFilm record);
    }

    public interface BufferObserver
    {
        void onBuffer(ImageLoader.BufferName bufferName);
    }

    public interface FlagObserver
    {
        void onFlagChanged(final boolean state);
    }

    public interface ImageIdObserver
    {
        /**
         * Receives the id and the imagePath captured when setImageId ran, plus the UUID the caller
         * passed in.
         */
        void onImageIdChanged(final long imageId, final Object path, final UUID random);
    }

    public interface BeautifierObserver
    {
        void onBeautifier(final ImageBuffer resultImage,
                          final com.cyberlink.youcammakeup.jniproxy.FaceInfo sourceFaceDataUnit,
                          final BeautifierTaskInfo beautifierTaskInfo);
    }

    interface PathObserver
    {
        void onPath(final Object path);
    }

    interface ImageDataObserver
    {
        void onImageData(final long id, final ImageData imageData);
    }

    public interface IndexObserver
    {
        void onIndexChanged(final long index);
    }

    public interface StateChangedObserver {
        void onStateChanged(final ImageStateChangedEvent imageStateChangedEvent);
    }

    public interface PanZoomObserver
    {
        void onPanZoom(final PanZoomViewer.PanZoomState newPanZoom, final int newIndex);
    }

    public interface ResetObserver
    {
        void onReset();
    }

    public interface NullPathObserver
    {
        void onNullImagePath();
    }

    public interface RefreshObserver
    {
        void onRefresh();
    }

    @Deprecated
    public enum WigWarpState
    {
        START,
        CONTINUE,
        END
    }

    public interface MakeupModeObserver
    {
        void onMakeupModeChange(final MakeupMode makeupMode);
    }

    @Deprecated
    interface ParameterObserver
    {
        void onParameterChange(final String parameter, final boolean state, final Float... values);
    }

    public interface ConfigObserver
    {

    }

    public interface MotionObserver
    {
        void onMotionChange(final Stylist.MotionName motionName, final boolean isMotionColor);
    }

    public interface WigWarpObserver
    {
        void onWigWarp(final WigWarpState wigWarpState);
    }

    /**
     * The holder class is initialised only when its field is first read, which happens when the
     * cache loads defaultKey, so the default instance is built lazily and once, under the JVM's
     * class-initialisation lock.
     */
    private static class SingletonHolder
    {
        private static final StatusManager instance = new StatusManager();
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public void setFaces(final Collection<EngineItem> faces) {
        // Cleared before the copy, so an addAll that throws, as it does on a null argument, leaves
        // the list empty.
        this.faces.clear();
        this.faces.addAll(faces);
    }

    public List<EngineItem> getFaces() {
        // Returns a new list each call, so callers may change it without affecting the stored
        // faces.
        final List<EngineItem> faces = new ArrayList<>();
        faces.addAll(this.faces);
        return faces;
    }

    public void notifyMotionChange(final Stylist.MotionName motionName, final boolean isMotionColor)
    {
        // As in notifyNullImagePath, NotAnError is logged only for the calling stack.
        Log.debug("StatusManager", "dispatchMotionChangObserver", new NotAnError());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<MotionObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(motionObservers);
                }
                for (final MotionObserver observer : observers) {
                    observer.onMotionChange(motionName, isMotionColor);
                }
            }
        });
    }

    public void notifyWigWarp(final WigWarpState wigWarpState)
    {
        // The WigWarpState is captured at the call, so observers see START, CONTINUE and END in
        // the order they were posted.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final Collection<WigWarpObserver> observers;
                synchronized (StatusManager.this) {
                    observers = new ArrayList<>(wigWarpObservers);
                }
                for (final WigWarpObserver observer : observers) {
                    observer.onWigWarp(wigWarpState);
                }
            }
        });
    }
}
