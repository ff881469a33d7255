package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.common.rx.MainScheduler;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LookApplyHelper;

/**
 * Callback for applying a look: on success it loads the panel's data, applies features and records
 * this edit center as the toolbar's applied state.
 */
class MakeupLooksBottomToolbar$9 extends MakeupLooksBottomToolbar.BeautifierTaskCallback {
	final MakeupLooksBottomToolbar toolbar;
	final DataEditCenter dataEditCenter;
	final String panelId;
	
	MakeupLooksBottomToolbar$9(MakeupLooksBottomToolbar toolbar, DataEditCenter dataEditCenter, String panelId) {
		// Inner-class superclass: must be constructed against the enclosing toolbar instance.
		toolbar.super();
		this.toolbar = toolbar;
		this.dataEditCenter = dataEditCenter;
		this.panelId = panelId;
	}
	
	@Override
	public void onSuccess(Object result) {
		this.onTaskDone((BeautifierTaskInfo)result);
	}
	
	@Override
	public void onTaskDone(BeautifierTaskInfo info) {
		// Section is closed only on normal return; an exception before close leaves it open.
		TraceLogger.TraceSection trace = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook(style)::onSuccess");
		// Only starts an asynchronous query; the toolbar update arrives later on the main thread,
		// possibly after the steps below.
		loadPanelData();
		LookApplyHelper.applyVenusFeatures(dataEditCenter);
		Stylist.getInstance().notifyLookChanged();
		// Must run before the superclass callback so it sees this edit center as current.
		StatusManager.getInstance().setDataEditCenter(dataEditCenter);
		toolbar.appliedDataEditCenter = dataEditCenter;
		super.onTaskDone(info);
		trace.close();
	}

	private void loadPanelData() {
		// The subscription is handed to the toolbar so it can be disposed with it
		this.toolbar.addDisposable(PanelDataCenter.queryPanelData(this.panelId)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(data -> this.onPanelDataLoaded(data), MainScheduler.ERROR_CONSUMER));
	}

	private void onPanelDataLoaded(YMKPrimitiveData.PanelData panelData) throws Exception {
		// No panel data means the toolbar keeps its current version data.
		if (panelData == null) {
			return;
		}
		Globals.runOnUiThread(() -> this.updateToolbar(panelData));
	}

	private void updateToolbar(YMKPrimitiveData.PanelData panelData) {
		this.toolbar.setVersionData(PanelDataCenter.getVersionData(panelData));
	}
}
