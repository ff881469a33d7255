/*
 * Defines the panel items for makeup looks shown in a FlexibleAdapter grid. One abstract base
 * holds a look key, its database metadata, a lazily cached look and a favorite flag. The
 * subclasses differ in how they draw a thumbnail and in what they report for unlocked, removable
 * and premium. bindEffectViewHolder combines that state with the EffectAdapter's mode flags to set
 * the delete, selection, download, favorite, hot-sale and how-to views, and it attaches to any
 * running download for the key. Thumbnail loads that wait on an async look are kept in a static
 * weak map keyed by ImageView, and every loadImage first cancels the entry for its view so a
 * rebound view does not get an older item's image.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.common.rx.MainScheduler;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.download.DownloadEvent;
import com.pf.common.network.report.DownloadCompleteReport;
import com.pf.common.network.DownloadHandle;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.look.LookInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.look.LookInfoDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemDAO;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopEventHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.unit.PlaceholderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLookHowToUnit;

/**
 * Contract the effect panel uses to read a look's key, metadata, name, state and thumbnail; the
 * nested classes implement it.
 */
public interface LookEffectItem
{
  /**
   * Key identifying the look; BaseLookItem returns an empty string rather than null.
   */
  String getKey();
  
  MakeupItemMetadata getMetadata();
  
  /**
   * Emits the look, resolving it asynchronously when it is not cached yet.
   */
  io.reactivex.Observable<YMKPrimitiveData.Look> getLookAsync();
  
  boolean isLookLoaded();
  
  String getDisplayName();
  
  boolean isDownloaded();
  
  boolean isUnlocked();
  
  boolean isRemovable();
  
  boolean isFavorite();
  
  /**
   * Changes only the in-memory flag that isFavorite reads; nothing is persisted.
   */
  void setFavoriteState(boolean favorite);
  
  /**
   * In BaseLookItem this persists the favorite for downloaded looks but leaves the in-memory flag
   * alone.
   */
  void setFavorite(boolean favorite);
  
  void loadImage(ImageView imageView);
  
  /**
   * bindEffectViewHolder derives this state from unlock and load status. A running download moves
   * it to DOWNLOADING and completion moves it to DOWNLOAD_COMPLETED, while item clicks toggle it
   * between CAN_DOWNLOAD and DOWNLOADING.
   */
  static enum InPlaceDownloadState
  {
    UNKNOWN, LOCKED, CAN_DOWNLOAD, DOWNLOADING, DOWNLOAD_COMPLETED;
    
    private InPlaceDownloadState() {}
  }
  
  /**
   * Item backed by a network brand look: its name and thumbnail come from that look object, not
   * from metadata. It reports itself as never downloaded, always unlocked, not removable and not
   * premium.
   */
  public static final class NetworkLookItem
    extends LookEffectItem.BaseLookItem
  {
    private final DoNetworkBrand.Look look2;
    
    public NetworkLookItem(DoNetworkBrand.Look look, MakeupItemMetadata metadata)
    {
      super(metadata);
      this.look2 = look;
      // Resolves the look now so it is cached, unless PanelDataCenter returns the default original
      // look, in which case nothing is cached.
      getLook();
    }
    
    @Override
    public String getDisplayName()
    {
      return this.look2.getName();
    }
    
    @Override
    public boolean isDownloaded()
    {
      return false;
    }
    
    @Override
    public boolean isUnlocked()
    {
      return true;
    }
    
    @Override
    public boolean isRemovable()
    {
      return false;
    }
    
    @Override
    public boolean isPremium()
    {
      return false;
    }
    
    /**
     * Favorite changes are not persisted for network looks; only setFavoriteState can change the
     * flag.
     */
    @Override
    public void setFavorite(boolean favorite) {}
    
    @Override
    public void loadImage(ImageView imageView)
    {
      BaseLookItem.cancelPendingLookLoad(imageView);
      // Loads straight from the thumbnail URL, so no async look is involved and nothing is added
      // to the pending map.
      MakeupImageUtils.loadImage(Uri.parse(this.look2.getThumbnailUrl()), imageView, R.drawable.store_natural_default);
    }
  }
  
  /**
   * Item for in-place looks. It is the only subclass whose isInPlaceEnabled returns true, which
   * lets bindEffectViewHolder show the hot-sale icon while the item is not yet DOWNLOAD_COMPLETED.
   */
  public static final class InPlaceLookItem
    extends LookEffectItem.BaseLookItem
  {
    InPlaceLookItem(MakeupItemMetadata metadata)
    {
      super(metadata);
      getLook();
    }
    
    @Override
    public void loadImage(ImageView imageView)
    {
      BaseLookItem.cancelPendingLookLoad(imageView);
      // The EMPTY metadata has no image, so the view keeps its current drawable and no placeholder
      // is set.
      if (getMetadata() == MakeupItemMetadata.EMPTY) {
        return;
      }
      MakeupImageUtils.loadMakeupImage(getMetadata(), imageView, PanelDataCenter.ImageType.INPLACE, R.drawable.store_natural_default);
    }
    
    @Override
    public boolean isUnlocked()
    {
      return true;
    }
    
    @Override
    public boolean isRemovable()
    {
      return false;
    }
    
    @Override
    public boolean isPremium()
    {
      return false;
    }
    
    @Override
    public boolean isInPlaceEnabled()
    {
      return true;
    }
  }
  
  /**
   * Item drawn from the metadata's thumbnail image. It is the only removable kind, and it is
   * locked when its metadata is locked or absent.
   */
  public static final class ThumbnailLookItem
    extends LookEffectItem.BaseLookItem
  {
    ThumbnailLookItem(MakeupItemMetadata metadata)
    {
      super(metadata);
      getLook();
    }
    
    @Override
    public void loadImage(ImageView imageView)
    {
      BaseLookItem.cancelPendingLookLoad(imageView);
      MakeupImageUtils.loadMakeupImage(getMetadata(), imageView, PanelDataCenter.ImageType.THUMBNAIL, R.drawable.store_natural_default);
    }
    
    @Override
    public boolean isUnlocked()
    {
      // Null metadata counts as locked, so binding puts the item in LOCKED.
      return getMetadata() != null ? !getMetadata().isLocked() : false;
    }
    
    @Override
    public boolean isRemovable()
    {
      return true;
    }
  }
  
  /**
   * Item for the original look with no makeup. It always answers with the shared DEFAULT_LOOK and
   * never queries PanelDataCenter for its look.
   */
  public static final class OriginalLookItem
    extends LookEffectItem.BaseLookItem
  {
    OriginalLookItem()
    {
      super("default_original_looks");
    }
    
    @Override
    public YMKPrimitiveData.Look getLook()
    {
      return DEFAULT_LOOK;
    }
    
    @Override
    public boolean isLookLoaded()
    {
      // Reports loaded although the look field stays null. The overridden getLook keeps base
      // methods such as isDownloaded and setFavorite from reading that field.
      return true;
    }
    
    @Override
    public io.reactivex.Observable<YMKPrimitiveData.Look> getLookAsync()
    {
      return io.reactivex.Observable.just(DEFAULT_LOOK);
    }
    
    @Override
    public boolean isUnlocked()
    {
      return true;
    }
    
    @Override
    public boolean isRemovable()
    {
      return false;
    }
    
    @Override
    public boolean isPremium()
    {
      return false;
    }
    
    @Override
    public void loadImage(ImageView imageView)
    {
      BaseLookItem.cancelPendingLookLoad(imageView);
      Context context = imageView.getContext();
      if ((context instanceof Activity) && (!PermissionChecker.forActivity((Activity)context).pass())) {
        return;
      }
      // Loads a drawable resource id from PlaceholderHelper rather than a file, showing the
      // default store drawable while it loads.
      Glide.with(context)
              .load(Integer.valueOf(PlaceholderHelper.getOriginalLookThumbnail()))
              .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
    }
  }
  
  /**
   * Item built from a look key alone. Its metadata comes from the database lookup in the key
   * constructor, and its thumbnail is a path read from the look, which is fetched asynchronously
   * when not yet cached.
   */
  public static class PathLookItem
    extends LookEffectItem.BaseLookItem
  {
    public PathLookItem(String key)
    {
      super(key);
    }
    
    @Override
    public boolean isUnlocked()
    {
      return true;
    }
    
    @Override
    public boolean isRemovable()
    {
      return false;
    }
    
    @Override
    public void loadImage(final ImageView imageView)
    {
      BaseLookItem.cancelPendingLookLoad(imageView);
      // A cached look lets the thumbnail load at once, without using the pending map.
      if (isLookLoaded())
      {
        loadLook(imageView, getLook());
        return;
      }
      Context context = imageView.getContext();
      if ((context instanceof Activity) && PermissionChecker.forActivity((Activity)context).pass()) {
        imageView.setImageResource(R.drawable.store_natural_default);
      }
      // The look is resolved asynchronously and the image is set once it arrives.
      BaseLookItem.PENDING_LOOK_LOADS.put(imageView, getLookAsync().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe((io.reactivex.functions.Consumer<YMKPrimitiveData.Look>) look -> { BaseLookItem.PENDING_LOOK_LOADS.remove(imageView); loadLook(imageView, look); },
                      (io.reactivex.functions.Consumer<Throwable>) error -> { BaseLookItem.PENDING_LOOK_LOADS.remove(imageView); MainScheduler.ERROR_CONSUMER.accept(error); }));
    }
    
    /**
     * The thumbnail string may name a bundled asset or a file path, and an asset check picks which
     * Glide source is used.
     */
    private void loadLook(ImageView imageView, YMKPrimitiveData.Look look)
    {
      Context context = imageView.getContext();
      String path = look.getThumbnail();
      if ((context instanceof Activity) && (!PermissionChecker.forActivity((Activity)context).pass())) {
        return;
      }
      // For example, an asset path goes through AssetUtils.getAssetUri and Uri.parse, while any
      // other string is wrapped in a File.
      com.bumptech.glide.RequestManager requestManager = Glide.with(context);
      (AssetUtils.isAsset(path) ? requestManager.load(Uri.parse(AssetUtils.getAssetUri(path))) : requestManager.load(new File(path)))
              .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(imageView);
    }
  }
  
  /**
   * Shared state and adapter binding for all look items. The key and metadata are fixed at
   * construction, and the look is cached once it resolves to anything but the default original
   * look. The favorite flag is filled asynchronously after construction, so isFavorite reads false
   * until that query returns on the main thread.
   */
  public static abstract class BaseLookItem
    extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem
    implements LookEffectItem
  {
    /**
     * Loaded once, blocking, when the class initializes; every fallback in getLook and the
     * original item return this same instance.
     */
    static final YMKPrimitiveData.Look DEFAULT_LOOK = PanelDataCenter.queryLook("default_original_looks").blockingGet();
    /**
     * Package-visible, and changed during binding, clicks and download completion; isDownloading
     * and needsInPlaceDownload read it.
     */
    LookEffectItem.InPlaceDownloadState downloadState = LookEffectItem.InPlaceDownloadState.UNKNOWN;
    /**
     * Weak keys let a discarded ImageView drop out along with its entry. Each value is the
     * subscription of a PathLookItem thumbnail load that is still waiting for its look.
     */
    private static final java.util.Map<ImageView, io.reactivex.disposables.Disposable> PENDING_LOOK_LOADS = new java.util.WeakHashMap<>();
    private boolean favorite;
    private final String key;
    private final MakeupItemMetadata metadata;
    /**
     * Null until getLook or getLookAsync resolves a look whose GUID is not the default original
     * one.
     */
    private YMKPrimitiveData.Look look;
    
    // Raw-typed adapter callbacks forwarding to the typed versions below.
    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
    {
      // Casts without checking, so the adapter must create CameraLookItemViewHolder instances, as
      // createEffectViewHolder does.
      bindEffectViewHolder(adapter, (CameraLookItemViewHolder)holder, position, payloads);
    }
    
    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter)
    {
      return createEffectViewHolder(view, adapter);
    }
    
    /**
     * Looks the key up in LookInfo, then loads metadata by its makeup item id. An unknown key
     * leaves metadata null, and binding then skips download tracking.
     */
    BaseLookItem(String key)
    {
      this.key = key;
      LookInfo lookInfo = LookInfoDao.getByGuid(YmkDatabaseHelper.getReadableDatabase2(), key);
      if (lookInfo != null)
      {
        long makeupItemId = lookInfo.getMakeupItemId();
        this.metadata = MakeupItemDAO.getById(YmkDatabaseHelper.getReadableDatabase2(), makeupItemId);
      }
      else
      {
        this.metadata = null;
      }
      loadFavoriteState();
    }
    
    BaseLookItem(MakeupItemMetadata metadata)
    {
      this.metadata = metadata;
      // Null metadata gives an empty key, so getKey returns an empty string and equals falls back
      // to identity.
      this.key = metadata != null ? metadata.getGuid() : "";
      loadFavoriteState();
    }
    
    private void bindHowToState(EffectAdapter effectAdapter, CameraLookItemViewHolder holder, int position)
    {
      // The how-to button appears only in consultation mode, for a key with how-to info, at the
      // selected position. Otherwise the how-to, cart and free-sample views are all hidden.
      if ((isConsultationLook(getKey())) && (isAtPosition(effectAdapter, this, position))) {
        holder.showButton(ConsultationLookHowToUnit.getHowToInfo(getKey()));
      } else {
        holder.setHowToVisible(false);
        holder.setShoppingCartVisible(false);
        holder.setFreeSampleVisible(false);
      }
    }
    
    private static void handleClick(CameraLookItemViewHolder holder, EffectAdapter effectAdapter, int position, View view)
    {
      // A disabled delete icon ignores the click; otherwise the icon is hidden before the
      // adapter's delete listener receives the position.
      if (!holder.deleteIconView.isEnabled()) {
        return;
      }
      holder.setDeleteIconVisible(false);
      effectAdapter.deleteListener.onDelete(position);
    }
    
    /**
     * Disposes the pending async look for this view so its result cannot later overwrite the image
     * being bound now.
     */
    private static void cancelPendingLookLoad(ImageView imageView)
    {
      io.reactivex.disposables.Disposable pending = PENDING_LOOK_LOADS.remove(imageView);
      if (pending != null) {
        pending.dispose();
      }
    }
    
    private static boolean handleTouch(EffectAdapter effectAdapter, int position, View view, MotionEvent event)
    {
      return effectAdapter.itemTouchListener.onTouch(view, event, position);
    }
    
    /**
     * Forwards the click first, then advances the download state. CAN_DOWNLOAD goes to DOWNLOADING
     * and DOWNLOADING goes back to CAN_DOWNLOAD, each with the matching holder view; the other
     * states only log.
     */
    private void handleItemClick(EffectAdapter effectAdapter, int position, CameraLookItemViewHolder holder, View view)
    {
      if (effectAdapter.itemClickListener != null) {
        effectAdapter.itemClickListener.onItemClick(view, position);
      }
      switch (this.downloadState)
      {
      case UNKNOWN: 
        Log.debug("BaseItem", "state " + this.downloadState);
        break;
      case LOCKED: 
        Log.debug("BaseItem", "from StateLocked to StateLocked");
        break;
      case CAN_DOWNLOAD: 
        this.downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOADING;
        holder.showDownloading();
        break;
      case DOWNLOADING: 
        this.downloadState = LookEffectItem.InPlaceDownloadState.CAN_DOWNLOAD;
        holder.showDownloadButton();
        break;
      case DOWNLOAD_COMPLETED: 
        Log.debug("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
        break;
      default: 
        break;
      }
    }
    
    private boolean isAtPosition(EffectAdapter effectAdapter, LookEffectItem item, int position)
    {
      // True when the adapter's selected position equals this one and the key has how-to info.
      return effectAdapter.getSelectedPosition() == position && ConsultationLookHowToUnit.hasHowTo(item.getKey());
    }
    
    private static boolean isConsultationLook(String key)
    {
      return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && ConsultationLookHowToUnit.hasHowTo(key);
    }
    
    private boolean isInPlaceAvailable(EffectAdapter effectAdapter, LookEffectItem item)
    {
      // Controls the delete icon: true only in consultation mode, while the adapter is in edit
      // mode, for a look already downloaded.
      return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && effectAdapter.isEditMode() && item.isDownloaded();
    }
    
    private void loadFavoriteState()
    {
      // Runs in both constructors. The result arrives later on the main thread in
      // onFavoriteLoaded, and an error only logs, leaving the flag unchanged.
      PanelDataCenter.isFavoriteLook(this.key).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe((io.reactivex.functions.Consumer<Boolean>) isFavorite -> onFavoriteLoaded(isFavorite),
                      (io.reactivex.functions.Consumer<Throwable>) error -> onFavoriteError(error));
    }
    
    private void onDownloadComplete(DownloadTracker.DownloadTrackerListener listener, CameraLookItemViewHolder holder, DownloadCompleteReport report)
      throws Exception
    {
      // Reports completion to the tracker listener before marking the item DOWNLOAD_COMPLETED and
      // updating the holder it was bound to.
      listener.onCompleted(getMetadata());
      this.downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOAD_COMPLETED;
      holder.showDownloaded();
    }
    
    private void onDownloadError(DownloadTracker.DownloadTrackerListener listener, Throwable error)
      throws Exception
    {
      listener.onFailed(getMetadata());
    }
    
    private void onFavoriteLoaded(Boolean isFavorite)
      throws Exception
    {
      Log.debug("BaseItem", "FavoriteLookInfoDao.exists succeed is favorite: " + isFavorite);
      this.favorite = isFavorite;
    }
    
    private static void onFavoriteError(Throwable error)
      throws Exception
    {
      Log.error("BaseItem", "FavoriteLookInfoDao.exists error", error);
    }
    
    private void onLookLoaded(YMKPrimitiveData.Look loadedLook)
      throws Exception
    {
      // Same caching rule as getLook: the default original look is never stored, so later calls
      // query again for this key.
      if (!"default_original_looks".equals(loadedLook.getGuid()))
      {
        this.look = loadedLook;
      }
    }
    
    private static void updateDownloadProgress(CameraLookItemViewHolder holder, DownloadEvent event)
      throws Exception
    {
      // Progress arrives as a fraction; for example, 0.5 becomes 50 on the holder.
      holder.setDownloadProgress((int)(event.getProgress() * 100.0D));
    }
    
    public void bindEffectViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, CameraLookItemViewHolder holder, int position, List<Object> payloads)
    {
      // Throws for any other adapter type, since binding reads EffectAdapter's listeners, host,
      // panel config and tracked keys.
      if (!(adapter instanceof EffectAdapter)) {
        throw new IllegalArgumentException("Incompatible adapter! Need " + EffectAdapter.class.getSimpleName() + " but get " + adapter.getClass().getSimpleName());
      }
      EffectAdapter effectAdapter = (EffectAdapter)adapter;
      holder.deleteIconView.setOnClickListener(view -> handleClick(holder, effectAdapter, position, view));
      holder.setDeleteIconVisible(isInPlaceAvailable(effectAdapter, this));
      holder.itemView.setOnTouchListener((view, event) -> handleTouch(effectAdapter, position, view, event));
      if (effectAdapter.host.isVideoMode()) {
        holder.showSelectedVideoThumb();
      } else {
        holder.showSelectedThumb();
      }
      holder.setItemTag(Long.valueOf(position));
      if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
        // Outside consultation mode, only position 0 is flagged as none-selected.
        holder.setNoneSelected(position == 0);
      }
      holder.bindPhoto(this);
      holder.setName(getDisplayName());
      holder.setNewIconVisible(isPremium());
      // A look counts as ready when it is cached or when the panel config says looks are
      // preloaded, and locked takes priority over ready. For example, an unlocked item with no
      // cached look and no preloading starts as CAN_DOWNLOAD.
      boolean ready = isLookLoaded() || effectAdapter.getPanelConfig().isLooksPreloaded();
      this.downloadState = !isUnlocked() ? LookEffectItem.InPlaceDownloadState.LOCKED
              : ready ? LookEffectItem.InPlaceDownloadState.DOWNLOAD_COMPLETED
              : LookEffectItem.InPlaceDownloadState.CAN_DOWNLOAD;
      holder.setDownloadState(this.downloadState);
      // Position 0 and items without metadata never attach to a download.
      if ((position != 0) && (getMetadata() != null))
      {
        // An existing handle for this key means a download is already running, so the holder shows
        // downloading whatever state was set above.
        DownloadHandle task = DownloadManager.getHandle(DownloadKey.Guid.of(getKey()));
        if (task != null)
        {
          holder.setDownloadingState();
          this.downloadState = LookEffectItem.InPlaceDownloadState.DOWNLOADING;
          holder.showDownloading();
          // Only the first bind for a key subscribes to progress, and the adapter records the
          // subscription under the key. Later binds instead take progress from a Double payload;
          // for example, 0.25 is shown as 25.
          if (!effectAdapter.trackedDownloadKeys.contains(getKey()))
          {
            DownloadTracker.DownloadTrackerListener listener = new DownloadTracker.DownloadTrackerListener(effectAdapter);
            effectAdapter.trackDownload(task.observeProgress(event -> updateDownloadProgress(holder, event), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<DownloadCompleteReport>) report -> onDownloadComplete(listener, holder, report),
                            (io.reactivex.functions.Consumer<Throwable>) error -> onDownloadError(listener, error)), getKey());
          }
          else if ((!CollectionUtils.isEmpty(payloads)) && ((payloads.get(0) instanceof Double)))
          {
            holder.setDownloadProgress((int)(((Double)payloads.get(0)).doubleValue() * 100.0D));
          }
        }
      }
      holder.itemView.setOnClickListener(view -> handleItemClick(effectAdapter, position, holder, view));
      // A favorite hides the hot-sale icon. Otherwise the icon is loaded only for in-place items
      // still needing download, using the event icon when ShopEventHelper marks the key.
      if (isFavorite())
      {
        holder.setFavoriteVisible(true);
        holder.clearHotSaleIcon();
        holder.setHotSaleVisible(false);
      }
      else
      {
        holder.setFavoriteVisible(false);
        if (needsInPlaceDownload())
        {
          holder.loadHotSaleIcon(ShopEventHelper.isEventLook(getKey()) ? ShopEventHelper.getEventIcon(getKey()) : null);
          // Hidden while the delete icon is available, even for event looks.
          holder.setHotSaleVisible(!isInPlaceAvailable(effectAdapter, this) && ShopEventHelper.isEventLook(getKey()));
        }
        else
        {
          holder.clearHotSaleIcon();
          holder.setHotSaleVisible(false);
        }
      }
      bindHowToState(effectAdapter, holder, position);
    }
    
    public CameraLookItemViewHolder createEffectViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter)
    {
      return new CameraLookItemViewHolder(view, adapter);
    }
    
    @Override
    public int getLayoutRes()
    {
      // The layout follows consultation mode, so the same item inflates a different grid cell in
      // that mode.
      return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() ? R.layout.camera_effect_grid_item_consultation
              : R.layout.camera_effect_grid_item;
    }
    
    @Override
    public final String getKey()
    {
      // A null key and an empty key both come back as the empty string.
      if (!TextUtils.isEmpty(this.key)) {
        return this.key;
      }
      return "";
    }
    
    @Override
    public MakeupItemMetadata getMetadata()
    {
      return this.metadata;
    }
    
    @Override
    public String getDisplayName()
    {
      // Falls back from the localized name to the plain name, then to PanelDataCenter's name for
      // the key when metadata is missing or both names are empty.
      MakeupItemMetadata metadata = this.metadata;
      if (metadata != null)
      {
        String name = metadata.getLocalizedName();
        if (!TextUtils.isEmpty(name)) {
          return name;
        }
        name = this.metadata.getName();
        if (!TextUtils.isEmpty(name)) {
          return name;
        }
      }
      return PanelDataCenter.getLookName(getKey());
    }
    
    @Override
    public boolean isLookLoaded()
    {
      return this.look != null;
    }
    
    @Override
    public boolean isDownloaded()
    {
      // Only a cached look is checked; an unloaded look counts as not downloaded rather than being
      // resolved here.
      if (!isLookLoaded()) {
        return false;
      }
      YMKPrimitiveData.SourceType sourceType = getLook().getSourceType();
      return (sourceType == YMKPrimitiveData.SourceType.DOWNLOAD) || (sourceType == YMKPrimitiveData.SourceType.CUSTOM);
    }
    
    @Override
    public boolean isFavorite()
    {
      return this.favorite;
    }
    
    @Override
    public void setFavoriteState(boolean favorite)
    {
      this.favorite = favorite;
    }
    
    public boolean isInPlaceEnabled()
    {
      return false;
    }
    
    public boolean isPremium()
    {
      // Goes through getLook, so it may resolve the look synchronously, and it uses DEFAULT_LOOK's
      // flag when the look resolves to the default.
      return getLook().isPremium();
    }
    
    /**
     * Returns the cached look or resolves it synchronously from PanelDataCenter. A result with the
     * default original GUID is answered with DEFAULT_LOOK and is not cached, so isLookLoaded stays
     * false.
     */
    public YMKPrimitiveData.Look getLook()
    {
      if (isLookLoaded()) {
        return this.look;
      }
      YMKPrimitiveData.Look loadedLook = PanelDataCenter.getLook(this.key);
      if (!"default_original_looks".equals(loadedLook.getGuid()))
      {
        this.look = loadedLook;
        return this.look;
      }
      return DEFAULT_LOOK;
    }
    
    @Override
    public io.reactivex.Observable<YMKPrimitiveData.Look> getLookAsync()
    {
      // The async path caches through onLookLoaded when the query succeeds, following the same
      // default-look rule.
      if (isLookLoaded()) {
        return io.reactivex.Observable.just(this.look);
      }
      return PanelDataCenter.queryLook(this.key).doOnSuccess((io.reactivex.functions.Consumer<YMKPrimitiveData.Look>) loadedLook -> onLookLoaded(loadedLook)).toObservable();
    }
    
    @Override
    public void setFavorite(boolean favorite)
    {
      // Persists only for a cached look whose source is DOWNLOAD; other looks are left unchanged,
      // and the favorite field itself is not touched here.
      if (isLookLoaded())
      {
        YMKPrimitiveData.Look currentLook = getLook();
        if (currentLook.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD)
        {
          currentLook.setFavorite(Boolean.valueOf(favorite));
          PanelDataCenter.setLookFavorite(currentLook, favorite);
        }
      }
    }
    
    public String getImagePath()
    {
      String thumbnail = getLook().getThumbnail();
      // A null thumbnail and an empty thumbnail both return an empty string.
      if (TextUtils.isEmpty(thumbnail)) {
        return "";
      }
      return thumbnail;
    }
    
    @Override
    public boolean equals(Object other)
    {
      // Two items with non-empty keys are equal when the keys match, whatever their subclass; an
      // empty key on either side falls back to identity.
      if ((other instanceof BaseLookItem) && (!TextUtils.isEmpty(this.key)))
      {
        BaseLookItem otherItem = (BaseLookItem)other;
        if (!TextUtils.isEmpty(otherItem.key)) {
          return this.key.equals(otherItem.key);
        }
      }
      return this == other;
    }
    
    boolean isDownloading()
    {
      return LookEffectItem.InPlaceDownloadState.DOWNLOADING == this.downloadState;
    }
    
    private boolean needsInPlaceDownload()
    {
      // True only for InPlaceLookItem, and only until it reaches DOWNLOAD_COMPLETED.
      return isInPlaceEnabled() && this.downloadState != LookEffectItem.InPlaceDownloadState.DOWNLOAD_COMPLETED;
    }
  }
}
