/*
 * Routes the camera flow, after a capture or a live makeup session, to the page chosen by the
 * intent and the consultation settings: a save-look collage dialog, a product detail dialog, a
 * share result dialog, an editor deep link built from a poster URL, or a share web page. The open
 * methods first store the caller's dismiss listener in a shared static field. They then drop the
 * stored image state for the current image id, save the current view buffer as a fresh state, and
 * hand off to a Page constant whose open method shows the page. When faces must be found or the
 * live look applied first, the work runs through futures behind a busy overlay, and the page opens
 * from a completion callback. Deep links go through a nested handler that waits for SKU downloads
 * and template resolution before it starts the editor activity.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.cyberlink.youcammakeup.jniproxy.NativeState;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.rx.MainScheduler;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ErrorUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ParamUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseDialogFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.DumpFileManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.BeautifierEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.BrandCampaignPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.PhotoQuality;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.EventUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face.FaceDataUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CloudAlbumStorageWarning;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupModeParser;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.IbonWebViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SharePageWebViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationUrls;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.DetailDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.SaveMyLookCollageShareDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.SharePageDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ShareText;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupLooksBottomToolbar;

import widget.dialogs.AlertDialog;

public class CameraRedirectPageUnit {
	/**
	 * Shared listener handed to the dialogs and web pages opened here. Each open method overwrites
	 * it, so only the most recent caller's listener is used, and this empty one applies until the
	 * first such call.
	 */
	private static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(final DialogInterface dialog) {

		}
	};

	/**
	 * Looks for the tag that showShareResult passes to showFragment; a null activity counts as not
	 * showing.
	 */
	public static boolean isSharePageShowing(FragmentActivity activity) {
		return activity != null && activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog") != null;
	}

	/** True when the activity's intent leads to a page other than the plain result page. */
	public static boolean hasRedirectPage(Activity activity) {
		// resolvePage checks the event unlock and the consultation settings before falling back to
		// RESULT, so this is true whenever any of those selects a page.
		return Page.resolvePage(activity.getIntent()) != Page.RESULT;
	}

	/**
	 * Opens the page only through applyFirstFace, and only when the image state is not ready or
	 * its saved selectedIndex is -2, and the engine cache is not missing. For example, a ready
	 * state with selectedIndex 0 opens nothing, while a ready state with -2 proceeds.
	 * applyFirstFace itself also returns early when the status manager is not dirty.
	 */
	private static void showPage(Page page, Activity activity) {
		final StatusManager manager = StatusManager.getInstance();
		final long currentSessionId = manager.getImageId();
		final ImageStateInfo info = manager.getImageStateInfo(currentSessionId);
		// The -2 tested here is the value saveCurrentState writes when the camera faces in Globals
		// belong to a different session id.
		if ((!BeautifierHolder.statusManager.getImageState(currentSessionId).isReady()
				|| info != null && info.selectedIndex == -2)
				&& !isEngineCacheMissing()) {
			applyFirstFace(page, activity);
		}
	}

	/**
	 * Same clear-and-save preparation as openPage, but the collage page opens at once, without the
	 * face detection and live look steps.
	 */
	public static void showCollage(final Activity activity, final DialogInterface.OnDismissListener dismissListener) {
		CameraRedirectPageUnit.dismissListener = dismissListener;
		// The old state is removed before saveCurrentState stores the current buffer under the
		// same image id, so the saved state replaces it rather than sitting beside it.
		clearEngineCache();
		saveCurrentState();
		Page.COLLAGE.open(activity);
	}

	public static void openPage(Page page, final Activity activity, final DialogInterface.OnDismissListener dismissListener) {
		CameraRedirectPageUnit.dismissListener = dismissListener;
		clearEngineCache();
		saveCurrentState();
		showPage(page, activity);
	}

	/**
	 * Differs from openPage only in resetting the live makeup first, and it skips that reset when
	 * the current live makeup data can still show an event, so that data survives into the page.
	 */
	public static void openPageAfterLive(Page page, final Activity activity, final DialogInterface.OnDismissListener dismissListener) {
		CameraRedirectPageUnit.dismissListener = dismissListener;
		DataEditCenter data = LiveMakeupDataProvider.getCurrentMakeupData();
		if (!EventUnit.canShowEvent(data)) {
			LiveMakeupCtrl.resetLiveMakeup();
		}
		clearEngineCache();
		saveCurrentState();
		showPage(page, activity);
	}

	/**
	 * isLive - true: keeps the live makeup running
	 *        - false: resets the live makeup when done
	 */
	public static void applyLiveEffectThenOpen(
			final Page page,
			final Activity activity,
			Executor executor,
			final boolean isLive,
			final DialogInterface.OnDismissListener dismissListener) {
		// The cast requires the activity to implement MakeoverScreen. The busy overlay is closed
		// in onComplete, after either outcome of the save.
		final BusySession busySession = ((MakeoverScreen) activity).showDefaultBusy();
		CameraRedirectPageUnit.dismissListener = dismissListener;
		clearEngineCache();
		saveCurrentState();

		// The new state takes its size from the captured frame. It keeps the image id, selected
		// index, dump path and tag of the current state, and carries the live makeup data in the
		// holder. Engine items and native states are cleared.
		DataEditHolder holder = new DataEditHolder();
		holder.setData(LiveMakeupDataProvider.getCurrentMakeupData());
		ImageStateInfo currentInfo = BeautifierHolder.statusManager.getCurrentImageState().getStateInfo();

		ViewBuffer buffer = new ViewBuffer();
		buffer.setFrame(LiveMakeupCtrl.getCapturedFrame());

		ImageStateInfo info = ImageStateInfo.builder()
				.setImageId(currentInfo.imageId)
				.setImageWidth(buffer.getWidth())
				.setImageHeight(buffer.getHeight())
				.setOrientation(UIImageOrientation.ImageRotate0)
				.setEngineItems(Collections.emptyList())
				.setExtraEngineItems(Collections.emptyList())
				.setPrimaryNativeState((NativeState) null)
				.setSecondaryNativeState((NativeState) null)
				.setSelectedIndex(currentInfo.selectedIndex)
				.setDumpPath(currentInfo.getDumpPath())
				.setDataEditHolder(holder)
				.setTag(currentInfo.getTag())
				.setType(ImageStateInfo.Type.CAMERA).build();

		// Saving runs on the caller's executor. The page opens only from the success callback
		// below.
		ListenableFuture<ImageStateInfo> future = StatusManager.getInstance().saveImageStateOn(info, buffer, executor);

		AsyncHelper.addCallback(
				future,
				new ResultCallback2<ImageStateInfo>() {
					@Override
					public void onSuccess(ImageStateInfo saveResult) {
						openPage(saveResult);
					}

					@Override
					public void onComplete() {
						// onComplete runs after success or failure, so the captured-frame buffer
						// is always released and the busy overlay always closed. The live makeup
						// is reset here only when isLive is false.
						buffer.release();
						if (!isLive) {
							LiveMakeupCtrl.resetLiveMakeup();
						}
						busySession.close();
					}

					private void openPage(ImageStateInfo saveResult) {
						page.open(activity);
					}

					@Override
					public void onFailure(Throwable t) {
						// A failed save shows the page's no-face warning. COLLAGE and
						// IBON_SHARE_PAGE override that warning and open their page anyway.
						page.showNoFaceWarning(activity);
					}
				}
		);
	}

	/**
	 * Finds the faces of the current image, applies the selected face and then the live look, and
	 * opens the page when that chain completes. Nothing happens when the status manager is not
	 * dirty, and no busy overlay is shown in that case.
	 */
	private static void applyFirstFace(final Page page, final Activity activity) {
		final StatusManager manager = StatusManager.getInstance();
		if (!StatusManager.getInstance().isDirty()) {
			return;
		}
		// processFaces reports back through exactly one of onFaces or onCancel on the callback
		// below, and each path closes the busy overlay.
		final List<EngineItem> engineItems = StatusManager.getInstance().getFaces();
		final BusySession busySession = ((MakeoverScreen) activity).showDefaultBusy();

		final VenusHelper.FaceCallback callback = new VenusHelper.FaceCallback() {

			@Override
			public void onFaces(final List<EngineItem> engineItems) {
				if (!engineItems.isEmpty()) {
					FaceDataUnit.FaceSelection.reset();

					// Queued stylist tasks are dropped before the face is applied, the same step
					// applyLiveEffect takes before its own style request.
					Stylist.getInstance().clearTasks();
					// The face selection is reset on the line above, so the index read here comes
					// after that reset. The applied face is the item at that index in the detected
					// list.
					EngineItem selectedItem = engineItems.get(FaceDataUnit.getSelectedFaceIndex());
					BeautifierEditCenter.getInstance().setFaceApplied(false);
					BeautifierEditCenter.getInstance().applyFace(selectedItem.getFaceRect(),
							selectedItem.getAlignData(),
							selectedItem.getContourData(),
							selectedItem.getAttributeData(),
							false,
							BeautifierTaskInfo.builder().apply().build());
					// The page opens in onComplete, so it opens after either outcome of
					// applyLiveEffect; a failure is otherwise ignored. The guard ties the callback
					// to this activity through PermissionChecker.
					AsyncHelper.addCallback(applyLiveEffect(activity), PermissionChecker.guard(PermissionChecker.forActivity(activity), new ResultCallback2<Void>() {
						@Override
						public void onSuccess(final Void vallue) {}

						@Override
						public void onComplete() {
							close();
							page.open(activity);
						}

						@Override
						public void onFailure(Throwable t) {}
					}));
				} else {
					// With an empty face list the overlay is closed first, then the page's warning
					// is shown in its place.
					close();
					page.showNoFaceWarning(activity);
				}
			}

			@Override
			public void onCancel() {
				// A cancelled detection closes the overlay and opens no page.
				close();
			}

			private void close() {
				busySession.close();
			}
		};
		manager.processFaces(callback, engineItems);
	}

	/**
	 * Picks among three save-look dialogs. Consultation mode shows the camera dialog without a
	 * save button. When the intent resolves to RESULT, the same dialog is shown with the button.
	 * Otherwise EventUnit shows its dialog, in brand campaign mode while that campaign is active
	 * and in contest mode otherwise.
	 */
	private static void showCollagePage(final Activity activity) {
		EventUnit.refreshEvents(true);
		if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
			showSaveMyLookDialog(activity, false);
		} else if (Page.resolvePage(activity.getIntent()) == Page.RESULT) {
			showSaveMyLookDialog(activity, true);
		} else {
			EventUnit.showSaveMyLookDialog(activity, PanelDataCenter.LookType.USERMADE,
					BrandCampaignPreference.getInstance().isActive() ? SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN :
						SaveMyLookCollageShareDialog.Mode.BC_CONTEST, dismissListener);
		}
	}

	/**
	 * The arguments name CameraActivity as the collage-done target and say whether the save button
	 * shows. The dialog uses the shared dismiss listener.
	 */
	private static void showSaveMyLookDialog(final Activity activity, final boolean showSaveBtn) {
		final SaveMyLookCollageShareDialog saveMyLookCollageShareDialog = new SaveMyLookCollageShareDialog();
		Bundle bundle = new Bundle();
		bundle.putString("COLLAGE_DONE_TARGET", CameraActivity.class.getName());
		bundle.putBoolean("SHOW_SAVE_BUTTON", showSaveBtn);
		saveMyLookCollageShareDialog.setLookType(PanelDataCenter.LookType.USERMADE);
		saveMyLookCollageShareDialog.setArguments(bundle);
		saveMyLookCollageShareDialog.enableCameraMode();
		saveMyLookCollageShareDialog.setDismissListener(dismissListener);
		// showFragment may skip the dialog silently; see its checks.
		CameraRedirectPageUnit.showFragment(activity, saveMyLookCollageShareDialog, "SaveMyLookCollageShareDialog");
	}

	/**
	 * Builds the detail dialog from the current edit snapshot, with prices and a home button
	 * shown.
	 */
	private static void showDetailDialog(final Activity activity) {
		new DetailDialog.Builder(activity, BeautifierHolder.currentEditSnapshot())
				.setOnDismissListener2(dismissListener)
				.setShowPrices(true)
				.setShowHomeButton(true)
				.build()
				.show();
	}

	private static void showResultDialog(final Activity activity) {
		// The look type is read on the database query scheduler and delivered on the main thread,
		// where showShareResult closes this busy session when its export finishes. On a query
		// error the session is closed on the UI thread, and only when the activity still passes
		// the permission check.
		final BusySession busySession = ((MakeoverScreen) activity).showBusy(0L, 0);
		// Evaluated on the calling thread, before the query runs, from the current edit snapshot.
		final boolean supportBC = isRegionAllowed();
		final String lookId = BeautifierHolder.currentEditSnapshot().getLookGuid();
		io.reactivex.Single.fromCallable((Callable<PanelDataCenter.LookType>) () ->
				PanelDataCenter.getLookType(lookId))
				.subscribeOn(YmkDatabaseHelper.queryScheduler)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(lookType -> showShareResult(supportBC, lookId, activity, busySession, lookType)
				, t -> {
					Log.debug("CameraRedirectPageUnit", "getLookType failed! ", t);
					PermissionChecker.runIfPass(PermissionChecker.forActivity(activity), () -> {
						activity.runOnUiThread(busySession::close);
					});
				});
	}

	private static void showShareResult(boolean supportBC, String lookId, Activity activity, final BusySession busySession,
			PanelDataCenter.LookType lookType) {
		// The share card shows when the look was worth saving (isRegionAllowed) or is user-made,
		// even if it is not saved here.
		final boolean showShareBCCarD = supportBC || lookType == PanelDataCenter.LookType.USERMADE;

		Bundle bundle = new Bundle();
		// Low-quality photos of the current image delay ad loading in the share dialog.
		final boolean isDelayLoadAd = PhotoQuality.isLowQuality(StatusManager.getInstance().getImageId());
		bundle.putString("BUNDLE_KEY_MESSAGE", ShareText.Source.Camera.MESSAGE);
		bundle.putBoolean("IS_DELAY_LOAD_AD", isDelayLoadAd);
		bundle.putBoolean("IS_SHOW_SAHRE_BC_CARD", showShareBCCarD);
		final SharePageDialog dialog = new SharePageDialog();
		dialog.setDismissListener(dismissListener);
		dialog.setArguments(bundle);
		dialog.setDismissOnCamera(true);
		dialog.setGuid(lookId);
		// The same before/after flag from the intent also selects the export source below.
		dialog.setBeforeAfterBySession(CameraCtrl.isBeforeAfterMode(activity.getIntent()));

		final Exporter.Defaults exportOptions = ViewEngine.getInstance().getExportDefaults(BeautifierHolder.statusManager.getImageId());
		// The export starts now, in parallel with any look save. Before/after mode exports the
		// before state's view engine state at rotation 0; otherwise the current image id is
		// exported. This first callback records the last export, updates the edit center and
		// points the dialog guid at the export output. exportFuture is what the share callback
		// below attaches to.
		final ListenableFuture<Exporter.ExportResult> exportFuture = AsyncHelper.addCallback(CameraCtrl.isBeforeAfterMode(activity.getIntent()) ?
				Globals.getInstance().getExporter().export(UIImageOrientation.ImageRotate0,
						BeautifierHolder.statusManager.getCurrentImageState().getBeforeState().getViewEngineState(),
						false,
						exportOptions) :
				Exporter.export(BeautifierHolder.statusManager.getImageId(), null, exportOptions),
				PermissionChecker.guard(PermissionChecker.forActivity(activity), new ResultCallback2<Exporter.ExportResult>() {
					@Override
					public void onSuccess(Exporter.ExportResult result) {
						new CloudAlbumStorageWarning();
						Globals.getInstance().setLastExport(result.getOutput());
						BeautifierEditCenter.getInstance().update(StatusManager.getInstance().getImageId());
						dialog.setGuid(result.getOutput());
					}
				}));

		// Shows the share dialog once the export succeeds. onComplete closes the busy session from
		// showResultDialog whether or not the export worked.
		final FutureCallback<Exporter.ExportResult> callback = PermissionChecker.guard(PermissionChecker.forActivity(activity), new ResultCallback2<Exporter.ExportResult>() {

			@Override
			public void onSuccess(final Exporter.ExportResult result) {
				// A second busy overlay holding the image-saved layout is handed to the share
				// dialog before it is shown.
				final WindowOverlay busyDialog = (WindowOverlay) ((MakeoverScreen) activity).showBusy(0L, 0);
				busyDialog.attach(View.inflate(activity, welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.layout.image_saved_dialog, null));
				dialog.setWindowOverlay(busyDialog);
				showFragment(activity, dialog, "SharePageDialog");
			}

			@Override
			public void onComplete() {
				super.onComplete();
				busySession.close();
			}
		});

		// When the region is allowed, the look is saved first and the share dialog waits for that
		// save; if the save fails, the dialog still follows the export without the saved look
		// guid.
		if (supportBC) {
			AsyncHelper.addCallback(saveLookTemplate(), new ResultCallback2<String>() {
				@Override
				public void onSuccess(String result) {
					dialog.setGuid(result);
					AsyncHelper.addCallback(exportFuture, callback);
				}

				@Override
				public void onFailure(Throwable t) {
					AsyncHelper.addCallback(exportFuture, callback);
				}
			});
		} else {
			AsyncHelper.addCallback(exportFuture, callback);
		}
	}

	/**
	 * Returns without showing anything when the activity fails the permission check, is not a
	 * FragmentActivity, or has a null or destroyed fragment manager.
	 */
	private static void showFragment(final Activity activity, final BaseDialogFragment fragment, final String tag) {
		if (!PermissionChecker.forActivity(activity).pass()) {
			return;
		}

		if (!(activity instanceof FragmentActivity)) {
			return;
		}

		final FragmentManager fManager = ((FragmentActivity) activity).getSupportFragmentManager();

		if (fManager == null || fManager.isDestroyed()) {
			return;
		}

		// A fragment already under the same tag is removed in the same transaction. A second call
		// with "SharePageDialog" therefore replaces the first dialog instead of stacking on it.
		final FragmentTransaction fragmentTransaction = fManager.beginTransaction();
		final Fragment prev = fManager.findFragmentByTag(tag);
		if (prev != null) {
			fragmentTransaction.remove(prev);
		}
		// After the state is saved the transaction is neither shown nor committed, so the dialog
		// is dropped.
		if (!fManager.isStateSaved()) {
			fragmentTransaction.addToBackStack(null);
			fragment.show(fragmentTransaction, tag);
		}
	}

	/**
	 * Turns the consultation poster URL into an EditViewActivity intent that starts a new task and
	 * clears the old one. Pending downloads are checked before the DeepLinkHandler launches it.
	 */
	private static void openFeatureLink(final Activity activity) {
		final Uri uri = Uri.parse(ConsultationModeUnit.getConsultationItem().getPosterUrl());

		// This variable holds the URI host. It is compared with string resources to choose between
		// the host form and the action form of a link.
		final String scheme = uri.getHost();
		final List<String> params = uri.getPathSegments();

		// An action link also needs at least one path segment, whose first segment names the
		// action; this also keeps params.get(0) below in range.
		final boolean isAction = activity.getString(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.action).equals(scheme) &&
				!CollectionUtils.isEmpty(params);
		final boolean isTryLooks = activity.getString(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.host_trylooks).equals(scheme) ||
				(isAction && activity.getString(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.a_trylooks).equalsIgnoreCase(params.get(0)));
		final boolean isPicker = activity.getString(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.host_pickphoto).equals(scheme) ||
				(isAction && activity.getString(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.a_pickphoto).equalsIgnoreCase(params.get(0)));
		final Intent intent = new Intent(activity, EditViewActivity.class);
		intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		final String guid = uri.getQueryParameter("Guid");
		final String sourceType = uri.getQueryParameter("SourceType");
		final String sourceId = uri.getQueryParameter("SourceId");
		ActivityLauncher.prepare(intent);
		// Try-looks links carry only the look guid and the source fields. Picker links choose
		// among an SKU, a look and a pattern below.
		if (isTryLooks) {
			ActivityLauncher.putExtra(intent, "Type", "Look");
			ActivityLauncher.putExtra(intent, "Guid", guid);
			ActivityLauncher.putExtra(intent, "SourceType", sourceType);
			ActivityLauncher.putExtra(intent, "SourceId", sourceId);
		} else if (isPicker) {
			// In action form segment 0 is the action, so the SKU type is segment 1; in host form
			// it is segment 0. A missing segment gives an empty type, and an action link with only
			// one segment gets "".
			String skuType;
			if (isAction) {
				if (params.size() > 1) {
					skuType = params.get(1);
				} else {
					skuType = "";
				}
			} else {
				if (!params.isEmpty()) {
					skuType = params.get(0);
				} else {
					skuType = "";
				}
			}

			final String skuGuid = uri.getQueryParameter("SkuGuid");
			final String skuItemGuid = uri.getQueryParameter("SkuItemGuid");
			final String skuSubitemGuid = uri.getQueryParameter("SkuSubitemGuid");

			final String patternGuid = uri.getQueryParameter("PatternGuid");
			final String paletteGuid = uri.getQueryParameter("PaletteGuid");
			final String ecShoppingUrl = uri.getQueryParameter("ECShoppingUrl");
			// The shopping URL is recorded for the SKU guid before the editor starts.
			SkuManager2.getInstance().setSkuUrl(skuGuid, ecShoppingUrl);

			ActivityLauncher.putExtra(intent, "SourceType", sourceType);
			ActivityLauncher.putExtra(intent, "SourceId", sourceId);

			// Precedence is SKU guid, then look guid, then pattern. handleSku treats the link as
			// an SKU only if the type is non-empty too.
			if (!TextUtils.isEmpty(skuGuid)) {
				// sku
				ActivityLauncher.putExtra(intent, "SkuType", skuType);
				ActivityLauncher.putExtra(intent, "SkuGuid", skuGuid);
				ActivityLauncher.putExtra(intent, "SkuItemGuid", skuItemGuid);
				ActivityLauncher.putExtra(intent, "SkuSubitemGuid", skuSubitemGuid);
			} else if (!TextUtils.isEmpty(guid)) {
				// look
				ActivityLauncher.putExtra(intent, "Type", "Look");
				ActivityLauncher.putExtra(intent, "Guid", guid);
			} else {
				// pattern, by default
				ActivityLauncher.putExtra(intent, "Type", skuType);
				ActivityLauncher.putExtra(intent, "PatternGuid", patternGuid);
				ActivityLauncher.putExtra(intent, "PaletteGuid", paletteGuid);
				// handleTemplate reads this flag, and it makes the pattern template count as
				// resolved even when it is not available locally.
				intent.putExtra("ENTER_PERFECT_STYLE", true);
			}

		}

		// The busy overlay closes in doFinally after either outcome. The deep link launches only
		// when the pending-download check completes; errors go to MainScheduler.ERROR_CONSUMER and
		// nothing launches.
		final BusySession busySession = ((MakeoverScreen) activity).showDefaultBusy();

		DownloadUseUtils.checkPendingDownloads(activity)
				.compose(RxHangUpCompletable.create(PermissionChecker.forActivity(activity)))
				.doFinally(busySession::close)
				.subscribe(() -> launchDeepLink(activity, intent), MainScheduler.ERROR_CONSUMER);
	}

	/**
	 * A fresh handler is made per launch; it holds the activity only weakly.
	 */
	private static void launchDeepLink(Activity activity, Intent intent) {
		new DeepLinkHandler(activity, intent).run();
	}

	/**
	 * An event intent shows the event preview; any other intent resets the events before the web
	 * page starts. The event prefix is shadefinder in shade finder mode, aitransfer for AI
	 * transfer intents, and cosmetic otherwise.
	 */
	private static void openShareWebPage(final Activity activity) {
		if (EventUnit.isEventIntent(activity.getIntent())) {
			EventUnit.showEventPreview();
		} else {
			EventUnit.resetEvents();
		}
		SharePageWebViewActivity.setDismissListener(dismissListener);
		activity.startActivity(new Intent(activity, SharePageWebViewActivity.class)
				.putExtra(activity.getResources().getString(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.BACK_TARGET_FINISH), true)
				.putExtra("HideTopBar", true)
				.putExtra("RedirectUrl", ConsultationUrls.getSharePageUrl())
				.putExtra("EVENT_PREFIX", ConsultationModeUnit.isShadeFinderMode() ? "shadefinder" :
						CameraCtrl.isAiTransfer(activity.getIntent()) ? "aitransfer" : "cosmetic"));
	}

	/**
	 * Events are refreshed before the web view starts, and the web view receives the shared
	 * dismiss listener.
	 */
	private static void openIbonPage(final Activity activity) {
		EventUnit.refreshEvents(true);
		IbonWebViewActivity.setDismissListener(dismissListener);
		activity.startActivity(new Intent(activity, IbonWebViewActivity.class)
				.putExtra("HideTopBar", true)
				.putExtra("RedirectUrl", ConsultationUrls.getIbonPageUrl()));
	}

	/**
	 * True only when a current look exists and the snapshot was modified or holds a look other
	 * than the default one. An unmodified default look gives false, so showShareResult skips the
	 * save and the share card then depends on the look type.
	 */
	private static boolean isRegionAllowed() {
		final DataEditCenter editCenter = BeautifierHolder.currentEditSnapshot();
		return DetailDialog.hasCurrentLook()
				&& (editCenter.isModified() || editCenter.getLook() != MakeupLooksBottomToolbar.getDefaultLook());
	}

	/**
	 * Renders the preview bitmap, then saves it as a custom look in EDIT mode with the snapshot's
	 * look data. The generated name serves as both names passed to saveCustomLook. The returned
	 * future yields the new look guid.
	 */
	private static ListenableFuture<String> saveLookTemplate() {
		final SettableFuture<String> future = SettableFuture.create();
		AsyncHelper.addCallback(Stylist.getInstance().getPreviewBitmap(),
				new ResultCallback2<Bitmap>() {
					@Override
					public void onSuccess(final Bitmap bitmap) {
						final String lookName = TemplateUtils.generateLookName();
						final DataEditCenter dataEditCenter = BeautifierHolder.currentEditSnapshot();

						AsyncHelper.addCallback(PanelDataCenter.saveCustomLook(lookName, lookName,
								bitmap, PanelDataCenter.SupportMode.EDIT, dataEditCenter.getLookData(), true),
								new ResultCallback2<String>() {
									@Override
									public void onSuccess(final String guid) {
										// saveCustomLook(..., true) already stored the look and reloaded the known templates.
										future.set(guid);
									}

									@Override
									public void onFailure(Throwable t) {
										Log.error("CameraRedirectPageUnit", "saveLook", t);
										future.setException(t);
									}
								});
					}
				});
		// A failed save completes the future with its exception; a failed preview leaves it pending.
		return future;
	}

	/**
	 * Applies the live makeup effect to the current session.
	 */
	private static ListenableFuture<Void> applyLiveEffect(final Activity activity) {
		// Completes after three chained steps: apply the live look, then commit, save and refresh
		// the style, and then, when needed, save the global history. A failure at any step fails
		// this future with that step's error.
		final SettableFuture<Void> result = SettableFuture.create();

		final DataEditCenter dataEditCenter = LiveMakeupDataProvider.getCurrentMakeupData();
		dataEditCenter.setLevel(45f);
		// The live makeup data becomes the status manager's edit center before the style request
		// is built from it.
		StatusManager.getInstance().setDataEditCenter(dataEditCenter);
		Stylist.getInstance().clearTasks();
		// The task info asks for the look to be applied. Its result flags decide below whether
		// global history is saved.
		BeautifierTaskInfo info = BeautifierTaskInfo.builder().look().apply().build();
		Stylist.StyleRequest req =
				new Stylist.StyleRequest.Builder(dataEditCenter, info).build();

		AsyncHelper.addCallback(Stylist.getInstance().applyStyle(req),
				PermissionChecker.guard(PermissionChecker.forActivity(activity), new ResultCallback2<BeautifierTaskInfo>() {
					@Override
					public void onSuccess(final BeautifierTaskInfo beautifierTaskInfo) {
						AsyncHelper.addCallback(clearEngineCacheAsync(),
								PermissionChecker.guard(PermissionChecker.forActivity(activity), new ResultCallback2<Void>() {
									@Override
									public void onSuccess(final Void vallue) {
										// Global history is saved only when the look was applied
										// and the global state changed. Otherwise the chain ends
										// here with success.
										if (beautifierTaskInfo.isLookApplied() && beautifierTaskInfo.isGlobalChanged()) {
											AsyncHelper.addCallback(saveGlobalHistoryAsync(),
													PermissionChecker.guard(PermissionChecker.forActivity(activity), new ResultCallback2<Void>() {
														@Override
														public void onSuccess(Void value) {
															result.set(null);
														}

														@Override
														public void onFailure(Throwable t) {
															Log.error("CameraRedirectPageUnit", "applyLiveEffect::saveGlobalHistory", t);
															result.setException(t);
														}
													}));
										} else {
											result.set(null);
										}
									}

									// Takes the session buffer at scale 1.0 and saves it with the
									// global state. When no state can be built, the buffer is
									// released and the future fails at once. Otherwise the buffer
									// is released in onComplete after either outcome of the save.
									private ListenableFuture<Void> saveGlobalHistoryAsync() {
										final SettableFuture<Void> result = SettableFuture.create();
										final long sessionId = StatusManager.getInstance().getImageId();
										// get snapshot buffer
										ViewBuffer buffer = ViewEngine.getInstance().getBuffer(sessionId, 1.0, null);
										final ImageStateInfo globalInfo = currentGlobalState();
										if (globalInfo == null) {
											if (buffer != null) {
												buffer.release();
											}
											result.setException(new IllegalStateException("global state info is null"));
											return result;
										}
										final ListenableFuture<ImageStateInfo> future = StatusManager.getInstance().saveImageStateAsync(globalInfo, buffer);
										AsyncHelper.addCallback(future,
												new ResultCallback2<ImageStateInfo>() {
													@Override
													public void onSuccess(ImageStateInfo imageStateInfo) {
														result.set(null);
													}

													@Override
													public void onFailure(Throwable t) {
														super.onFailure(t);
														result.setException(t);
													}

													@Override
													public void onComplete() {
														if (buffer != null) {
															buffer.release();
														}
													}
												}
										);
										return result;
									}

									// Returns null when the current session has no stored state.
									// Otherwise it copies size, orientation, native states,
									// selected index, dump path and tag from that state, but takes
									// engine items from the global face session and the edit
									// holder from the stylist, refreshed with the current edit
									// center.
									private ImageStateInfo currentGlobalState() {
										final long currentSessionId = StatusManager.getInstance().getImageId();
										ImageStateInfo currentImageStateInfo = StatusManager.getInstance().getImageStateInfo(currentSessionId);
										if (currentImageStateInfo == null) {
											return null;
										}
										final List<EngineItem> engineItems = FaceDataUnit.getEngineItems(FaceDataUnit.SessionType.GLOBAL);
										final List<EngineItem> extraEngineItems = FaceDataUnit.getExtraEngineItems(FaceDataUnit.SessionType.GLOBAL);
										final int selectedIndex = FaceDataUnit.getSelectedFaceIndex();
										// The selected face is refreshed only when the index is
										// valid in both lists. With index 1, two engine items and
										// one extra item, nothing is updated.
										if (selectedIndex >= 0 && engineItems.size() > selectedIndex
												&& extraEngineItems.size() > selectedIndex) {
											FaceDataUnit.updateFace(engineItems.get(selectedIndex));
											FaceDataUnit.updateFace(extraEngineItems.get(selectedIndex));
										}
										final DataEditHolder dataEditHolder = Stylist.getInstance().getDataEditHolder();
										dataEditHolder.setData(StatusManager.getInstance().getDataEditCenter());
										ImageStateInfo info = ImageStateInfo.builder()
												.setImageId(currentSessionId)
												.setImageWidth(currentImageStateInfo.imageWidth)
												.setImageHeight(currentImageStateInfo.imageHeight)
												.setOrientation(currentImageStateInfo.orientation)
												.setEngineItems(engineItems)
												.setExtraEngineItems(extraEngineItems)
												.setPrimaryNativeState(currentImageStateInfo.getPrimaryNativeState())
												.setSecondaryNativeState(currentImageStateInfo.getSecondaryNativeState())
												.setSelectedIndex(currentImageStateInfo.selectedIndex)
												.setDumpPath(currentImageStateInfo.getDumpPath())
												.setDataEditHolder(dataEditHolder)
												.setTag(currentImageStateInfo.getTag())
												.setType(ImageStateInfo.Type.CAMERA).build();
										return info;
									}

									@Override
									public void onFailure(Throwable t) {
										Log.error("CameraRedirectPageUnit", "applyLiveEffect::clearEngineCache", t);
										result.setException(t);
									}
								}));
					}

					@Override
					public void onFailure(Throwable t) {
						Log.error("CameraRedirectPageUnit", "applyLiveEffect::applyLook", t);
						result.setException(t);
					}

					// Commits, saves and refreshes the style on AsyncTask's default serial
					// executor. The future completes with null after all three calls, or fails if
					// one throws.
					private ListenableFuture<Void> clearEngineCacheAsync() {
						ListenableFutureTask<Void> task = ListenableFutureTask.create(new Runnable() {
							@Override
							public void run() {
								Stylist.getInstance().commitStyle();
								Stylist.getInstance().saveStyle();
								Stylist.getInstance().refreshStyle();
							}
						}, null);
						AsyncTask.execute(task);
						return task;
					}
				}));

		return result;
	}

	/**
	 * Removes the stored image state for the current image id.
	 */
	private static void clearEngineCache() {
		BeautifierHolder.statusManager.removeImageState(BeautifierHolder.statusManager.getImageId());
	}

	/**
	 * Saves nothing when ViewEngine has no buffer at scale 1.0 for the session. Otherwise the
	 * buffer is dumped under the global session path and stored as a new state with an empty edit
	 * holder and empty tag, then released.
	 */
	private static void saveCurrentState() {
		final long sessionId = BeautifierHolder.statusManager.getImageId();
		final ViewBuffer buffer = ViewEngine.getInstance().getBuffer(sessionId, 1.0, null);
		if (buffer != null) {
			final List<EngineItem> engineItems = new ArrayList<>();
			// Remains -2, with no faces, unless the camera session recorded in Globals is this
			// session. showPage looks for this marker.
			int selectedIndex = -2;
			Globals globals = Globals.getInstance();
			if (globals.cameraSessionId == sessionId) {
				// The same list serves as both engine items and extra engine items.
				engineItems.addAll(globals.cameraFaces);
				selectedIndex = globals.cameraSelectedIndex;
			}
			final String dumpPath = DumpFileManager.dump(buffer, StatusManager.getGlobalSessionPath());
			final ImageStateInfo info = ImageStateInfo.builder()
					.setImageId(sessionId)
					.setImageWidth(buffer.getWidth())
					.setImageHeight(buffer.getHeight())
					.setOrientation(UIImageOrientation.ImageRotate0)
					.setEngineItems(engineItems)
					.setExtraEngineItems(engineItems)
					.setPrimaryNativeState((NativeState) null)
					.setSecondaryNativeState((NativeState) null)
					.setSelectedIndex(selectedIndex)
					.setDumpPath(dumpPath)
					.setDataEditHolder(new DataEditHolder())
					.setTag("")
					.build();
			StatusManager.getInstance().saveImageState(info, buffer);
			buffer.release();
		}
	}

	/**
	 * True only when the status manager is dirty and ViewEngine holds no cached buffer for the
	 * current image id.
	 */
	private static boolean isEngineCacheMissing() {
		return StatusManager.getInstance().isDirty() && ViewEngine.getInstance().getCachedBuffer(StatusManager.getInstance().getImageId()) == null;
	}

	/**
	 * Starts the editor for a deep-link intent once its SKU and template are ready. run starts the
	 * SKU download and the template lookup or download, and each finishing branch calls
	 * runWhenReady, which decides from the flags below whether to launch, wait or report an error.
	 * The start itself is finishRunnable, posted through Globals.
	 */
	private static class DeepLinkHandler {
		/**
		 * Held weakly, so a pending download callback does not keep the activity reachable.
		 */
		private final WeakReference<Activity> activityRef;
		private final Intent intent;
		private final Runnable finishRunnable;
		private boolean isSku, skuFailed, skuLoaded, hasTemplate, enterPerfectStyle, templateResolved;
		private String templateGuid;
		private MakeupMode templateMakeupMode;
		private BeautyMode templateBeautyMode;
		private DownloadUseUtils.UseTemplate useTemplate;
		private SkuTemplateUtils.SkuTryItUrl skuTryItUrl;
		private AlertDialog errorDialog;
		private TemplateRequest templateRequest;
		private WindowOverlay busyDialog;

		DeepLinkHandler(Activity activity, Intent b) {
			this.activityRef = new WeakReference<>(activity);
			this.intent = b;
			// Copies the deep-link extras into a new EditViewActivity intent. The SKU try-it URL
			// is added only for an SKU link. The downloaded template is added only when a template
			// or perfect-style entry resolved a guid with a defined makeup mode, and the
			// pending-use flag is cleared at that point.
			this.finishRunnable = new Runnable() {
				@Override
				public void run() {
					Intent editIntent = new Intent(activityRef.get(), EditViewActivity.class);
					editIntent.putExtras(intent);
					if (isSku && skuTryItUrl != null) {
						StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
						editIntent.putExtra("EXTRA_KEY_SKU_TRY_IT_URL", skuTryItUrl);
					}
					if ((hasTemplate || enterPerfectStyle)
							&& templateGuid != null && templateMakeupMode != MakeupMode.UNDEFINED) {
						DownloadUseUtils.setPendingUse(false);
						editIntent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", useTemplate);
					}
					activityRef.get().startActivity(editIntent);
				}
			};
		}

		/**
		 * The busy overlay shows first. With no SKU, no template and no perfect-style entry, it
		 * closes and the editor starts at once; otherwise the download and resolve callbacks
		 * finish the flow.
		 */
		private void run() {
			showBusyDialog();
			handleSku(intent);
			handleTemplate(intent);
			if (!hasTemplateToApply() && !enterPerfectStyle) {
				busyDialog.close();
				runWhenReady(finishRunnable);
			}
		}

		private void handleSku(Intent intent) {
			if (intent != null && intent.getExtras() != null) {
				Bundle extras = intent.getExtras();
				String sku = extras.getString("SkuType", "");
				String guid = extras.getString("SkuGuid", "");
				String item = extras.getString("SkuItemGuid", "");
				String subItem = extras.getString("SkuSubitemGuid", "");

				// Both the type and the guid must be non-empty. For example, an SkuType with no
				// SkuGuid is not treated as an SKU.
				this.isSku = (!sku.isEmpty()) && (!guid.isEmpty());
				if (isSku) {
					final String shoppingUrl = SkuTemplateUtils.buildShoppingUrl(sku, item, subItem);
					final String previewUrl = SkuTemplateUtils.buildPreviewUrl(sku, item, subItem);
					skuTryItUrl = new SkuTemplateUtils.SkuTryItUrl(sku, guid, shoppingUrl, previewUrl);
					skuLoaded = false;
					// Downloads the single SKU guid and takes its first result. An unsuccessful
					// result is thrown so that it reaches the error branch. Both branches call
					// runWhenReady; the error branch also sets skuFailed and shows an error
					// dialog.
					final io.reactivex.disposables.Disposable disposable = SkuManager2.getInstance()
							.downloadSkus(new String[]{skuTryItUrl.skuGuid})
							.firstOrError()
							.map(result -> {
								if (!result.isSuccess()) {
									throw ErrorUtils.toException(result.getError());
								}

								return SkuManager2.getInstance().getSku(result.getValue(), false);
							})
							.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
							.subscribe(metadata -> {
								skuLoaded = true;
								runWhenReady(finishRunnable);
							}, t -> {
								skuFailed = true;
								runWhenReady(finishRunnable);
								showErrorDialog(SkuDownloader.getErrorStringRes(t));
							});
					Activity activity = activityRef.get();
					// The subscription is registered with the activity only when it is a
					// BaseFragmentActivity.
					if (activity instanceof BaseFragmentActivity) {
						((BaseFragmentActivity) activity).addDisposable(disposable);
					}
				}
			}
		}

		private void handleTemplate(Intent intent) {
			if (intent != null && intent.getExtras() != null) {
				Bundle extras = intent.getExtras();
				String type = extras.getString("Type", "");
				BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(type);
				MakeupMode makeupMode = MakeupModeParser.parseMakeupMode(type);
				// For looks this is the look guid; otherwise pattern and palette combined.
				// Splitting on commas and whitespace turns "a, b" into two guids, while an empty
				// guid still splits into one empty entry, so hasTemplate also checks that the guid
				// is non-empty.
				String guid = resolveGuid(intent, beautyMode);
				String[] guids = guid.split("[,\\s]+");
				String downloadUrl = extras.getString("downloadurl", "");
				String apiVersion = extras.getString("version", "");
				String patternGuid = extras.getString("PatternGuid", "");
				String paletteGuid = extras.getString("PaletteGuid", "");
				enterPerfectStyle = extras.getBoolean("ENTER_PERFECT_STYLE");
				templateRequest = makeupMode == MakeupMode.LOOKS ?
						new LookRequest(guids, downloadUrl, apiVersion) :
						new PatternRequest(patternGuid, paletteGuid, makeupMode, beautyMode,
								downloadUrl, apiVersion);

				hasTemplate = (!guid.isEmpty()) && guids.length > 0;
				// Every guid must already be available locally; a single missing one sends the
				// request to download.
				boolean isTemplateAvailable = true;
				for (String string : guids) {
					isTemplateAvailable &= templateRequest.isTemplateAvailable(string);
				}
				if (hasTemplate || enterPerfectStyle) {
					// Available templates and perfect-style entries resolve at once with the first
					// guid. Otherwise the download runs behind a busy overlay, and errors are
					// dropped here because requestTemplate already shows their dialogs.
					if (isTemplateAvailable || enterPerfectStyle) {
						templateRequest.onTemplateResolved(guids[0]);
					} else {
						showBusyDialog();
						templateRequest.requestTemplate(makeupMode == MakeupMode.LOOKS)
								.doFinally(() -> busyDialog.close())
								.subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
					}
				}
			}
		}

		/**
		 * Look links prefer the lower-case "guid" extra and fall back to "Guid". Other types
		 * combine the pattern and palette guids for the beauty mode.
		 */
		private static String resolveGuid(Intent intent, BeautyMode beautyMode) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return "";
			}
			String type = extras.getString("Type", "");
			if (type.equalsIgnoreCase("Look")) {
				String oldGuid = extras.getString("guid", "");
				String newGuid = extras.getString("Guid", "");
				return TextUtils.isEmpty(oldGuid) ? newGuid : oldGuid;
			} else {
				return DownloadUseUtils.UseTemplate.buildGuid(beautyMode,
						extras.getString("PatternGuid", ""),
						extras.getString("PaletteGuid", ""));
			}
		}

		/**
		 * Nothing runs once the activity fails the permission check. With nothing to apply, the
		 * runnable is posted. After a failed SKU download a network error is shown instead. When
		 * the SKU loaded or the template resolved, the overlay closes and the runnable is posted.
		 * Otherwise a busy overlay is shown and a later callback decides.
		 */
		private void runWhenReady(Runnable runnable) {
			if (runnable != null && PermissionChecker.forActivity(activityRef.get()).pass()) {
				if (!hasTemplateToApply()) {
					Globals.post(runnable);
				} else if (hasLoadFailed()) {
					if (busyDialog != null) {
						busyDialog.close();
					}
					showNetworkError();
				} else if (isSkuLoaded()) {
					if (busyDialog != null) {
						busyDialog.close();
					}
					Globals.post(runnable);
				} else {
					showBusyDialog();
				}
			}
		}

		private boolean hasTemplateToApply() {
			return isSku || hasTemplate;
		}

		private boolean hasLoadFailed() {
			return skuFailed;
		}

		private boolean isSkuLoaded() {
			return skuLoaded || templateResolved;
		}

		/**
		 * A previous error dialog is dismissed first, so at most one stays tracked. Its OK button
		 * forwards to the shared dismiss listener.
		 */
		private void showErrorDialog(int messageRes) {
			if (errorDialog != null) {
				errorDialog.dismiss();
			}
			errorDialog = new AlertDialog.Builder(activityRef.get())
					.withoutTitle()
					.setMessage(messageRes)
					.setPositiveButton(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.dialog_Ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dismissListener.onDismiss(dialogInterface);
						}
					})
					.show();
		}

		/**
		 * The OK button forwards to the shared dismiss listener. No launch follows this dialog.
		 */
		private void showNetworkError() {
			new AlertDialog.Builder(activityRef.get())
					.withoutTitle()
					.setMessage(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.network_not_available)
					.setPositiveButton(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.dialog_Ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dismissListener.onDismiss(dialogInterface);
						}
					})
					.show();
		}

		/**
		 * Keeps the newest overlay, which later close calls act on. The activity must implement
		 * MakeoverScreen and the overlay must be a WindowOverlay.
		 */
		private WindowOverlay showBusyDialog() {
			busyDialog = (WindowOverlay) ((MakeoverScreen) activityRef.get()).showDefaultBusy();
			return busyDialog;
		}

		/**
		 * Builds the download task once. With a download URL the task uses that URL and the first
		 * guid; otherwise it downloads all guids. The version is apiVersion or
		 * TemplateUtils.DEFAULT_VERSION, as chosen by ParamUtils.valueOrDefault.
		 */
		private abstract class TemplateRequest {
			private final DownloadTaskFactory.Task request;

			TemplateRequest(String[] guids, String downloadUrl, String apiVersion) {
				request = (!Strings.isNullOrEmpty(downloadUrl) ?
						DownloadTaskFactory.Builder.create(downloadUrl, guids[0]) :
						DownloadTaskFactory.Builder.createForGuids(Lists.newArrayList(guids)))
						.setVersion(ParamUtils.valueOrDefault(apiVersion, TemplateUtils.DEFAULT_VERSION))
						.build();
			}

			/**
			 * Results are observed on the main thread. A too-low template version shows the
			 * update-app dialog, and any other error shows the network error. A success resolves
			 * the template and sets the makeup mode to LOOKS, for pattern requests as well.
			 */
			io.reactivex.Single<String> requestTemplate(boolean saveTemplate) {
				return request
						.download(saveTemplate)
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.doOnError(t -> {
							if (t instanceof YMKNetworkAPI.TemplateVersionTooLowException) {
								showErrorDialog(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.Message_Dialog_update_app_to_try);
							} else {
								showNetworkError();
							}
						})
						.doOnSuccess(template -> {
							onTemplateResolved(template);
							StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, false);
						});
			}

			abstract void onTemplateResolved(String template);

			abstract boolean isTemplateAvailable(String template);
		}

		/**
		 * Records the look only when it is installed, but marks the template resolved in either
		 * case, so runWhenReady can launch the editor without the template extra.
		 */
		private final class LookRequest extends TemplateRequest {
			LookRequest(String[] guids, String downloadUrl, String apiVersion) {
				super(guids, downloadUrl, apiVersion);
			}

			@Override
			void onTemplateResolved(String template) {
				if (isTemplateAvailable(template)) {
					templateMakeupMode = MakeupMode.LOOKS;
					templateBeautyMode = BeautyMode.UNDEFINED;
					templateGuid = template;
					useTemplate = new DownloadUseUtils.UseTemplate(template, MakeupMode.LOOKS, BeautyMode.UNDEFINED);
				}
				templateResolved = true;
				runWhenReady(finishRunnable);
			}

			@Override
			boolean isTemplateAvailable(String template) {
				return PanelDataCenter.isLookInstalled(template);
			}
		}

		/**
		 * Downloads by the single combined pattern-and-palette guid. A perfect-style entry records
		 * the template even when it is not available locally.
		 */
		private final class PatternRequest extends TemplateRequest {
			private final String patternGuid;
			private final String paletteGuid;
			private final MakeupMode makeupModeValue;
			private final BeautyMode beautyModeValue;

			PatternRequest(String patternGuid, String paletteGuid, MakeupMode makeupMode, BeautyMode beautyModeValue,
					String downloadUrl, String apiVersion) {
				super(new String[] {DownloadUseUtils.UseTemplate.buildGuid(beautyModeValue, patternGuid, paletteGuid)}, downloadUrl, apiVersion);
				this.patternGuid = patternGuid;
				this.paletteGuid = paletteGuid;
				this.makeupModeValue = makeupMode;
				this.beautyModeValue = beautyModeValue;
			}

			@Override
			void onTemplateResolved(String template) {
				if (isTemplateAvailable(template) || enterPerfectStyle) {
					templateMakeupMode = makeupModeValue;
					templateBeautyMode = beautyModeValue;
					templateGuid = template;
					useTemplate = new DownloadUseUtils.UseTemplate(patternGuid, paletteGuid, makeupModeValue, beautyModeValue);
				}
				templateResolved = true;
				runWhenReady(finishRunnable);
			}

			@Override
			boolean isTemplateAvailable(String template) {
				// Beauty modes that use patterns check installed patterns; the rest check color
				// samples.
				return DownloadUseUtils.UseTemplate.usesPattern(beautyModeValue) ?
						PanelDataCenter.hasPattern(template) :
						PanelDataCenter.hasColorSample(template);
			}
		}
	}

	/**
	 * Maps each redirect target to its show method. The default no-face warning is an alert;
	 * COLLAGE and IBON_SHARE_PAGE override it to open their page anyway.
	 */
	public enum Page {
		COLLAGE {
			@Override
			void open(Activity activity) {
				showCollagePage(activity);
			}

			@Override
			void showNoFaceWarning(Activity activity) {
				showCollagePage(activity);
			}
		},
		DETAIL {
			@Override
			void open(Activity activity) {
				showDetailDialog(activity);
			}
		},
		RESULT {
			@Override
			void open(Activity activity) {
				showResultDialog(activity);
			}
		},
		FEATURE {
			@Override
			void open(Activity activity) {
				openFeatureLink(activity);
			}
		},
		SHARE_WEB_PAGE {
			@Override
			void open(Activity activity) {
				openShareWebPage(activity);
			}
		},
		IBON_SHARE_PAGE {
			@Override
			void open(Activity activity) {
				openIbonPage(activity);
			}

			@Override
			void showNoFaceWarning(Activity activity) {
				openIbonPage(activity);
			}
		};

		/**
		 * The alert uses the shared dismiss listener. Its OK button sends a focus accessibility
		 * event to the camera media buttons.
		 */
		void showNoFaceWarning(final Activity activity) {
			final AlertDialog alertDialog = new AlertDialog.Builder(activity)
					.withoutTitle()
					.setCancelable(true)
					.setMessage(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.no_face_warning_picker)
					.setPositiveButton(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.string.dialog_Ok,
							(dlg, which) -> notifyMediaButtons(activity, dlg, which))
					.create();
			alertDialog.setOnDismissListener(dismissListener);
			alertDialog.show();
		}

		private static void notifyMediaButtons(Activity activity, DialogInterface dlg, int which) {
			if (PermissionChecker.forActivity(activity).pass()) {
				final View mediaButtons = activity.findViewById(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.id.cameraMediaButtons);
				if (mediaButtons != null) {
					mediaButtons.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}
		}

		/**
		 * Checks in a fixed order and returns the first match. An unlocked event wins over every
		 * consultation setting; with no event and no setting, for example no collage or detail
		 * mode, no poster URL, no share web and no ibon URL, the result is RESULT.
		 */
		public static Page resolvePage(final Intent intent) {
			if (EventUnit.isEventUnlocked(intent)) {
				return COLLAGE;
			}

			final ConsultationModeUnit.BrandSetting ci = ConsultationModeUnit.getConsultationItem();
			if (ci.isCollageMode()) {
				return COLLAGE;
			} else if (ci.isDetailMode()) {
				return DETAIL;
			} else if (!TextUtils.isEmpty(ci.getPosterUrl())) {
				return FEATURE;
			} else if (ConsultationModeUnit.isShareWebEnabled()) {
				return SHARE_WEB_PAGE;
			} else if (!TextUtils.isEmpty(PreferenceHelper.getIbonUrl())) {
				return IBON_SHARE_PAGE;
			}

			return RESULT;
		}

		abstract void open(Activity activity);
	}
}
