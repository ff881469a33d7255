/*
 * Top toolbar of the library picker, whose title tracks the album of the current image index in
 * StatusManager and whose buttons change with the page type. The fragment registers as an index
 * observer in onCreateView and unregisters in onDestroyView. setViewType and setRightButtonAction
 * touch the inflated views, so they only work after onCreateView has run. The camera button
 * appears only after setReady(true). A tap on it logs an analytics event for the current page and
 * then relaunches the camera activity. Back taps go to the sibling LibraryViewFragment, and taps
 * on the right-side controls go to the registered RightButtonListener.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.UUID;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AlbumRepository;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLivePhotoEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSelectPhotoEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.AlbumRecord;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

public class TopBarFragment extends Fragment implements StatusManager.IndexObserver {
    /**
     * Generated once per class load, so the value differs between process runs.
     */
    public static final UUID uniqueId = UUID.randomUUID();

    private View backButtonContainer;
    private TextView titleView;
    private View cameraButton;
    private View backTextButton;
    private View deleteButton;
    private TextView rightCancelText;
    private RightButtonListener rightButtonListener;
    private RightButtonAction rightButtonAction = RightButtonAction.NONE;

    private ViewType viewType;
    /**
     * Only consulted for PHOTO_ZOOM_VIEW; the other view types always request a visible camera
     * button.
     */
    private boolean cameraAllowed;
    /**
     * False by default, which keeps the camera button hidden until setReady(true) is followed by a
     * visibility update.
     */
    private boolean ready;

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackClicked();
        }
    };

    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The event's operation and page depend on the current view type, but the relaunch
            // below happens for every type.
            switch (viewType) {
                case PHOTO_ZOOM_VIEW:
                    new YMKLivePhotoEvent(YMKLivePhotoEvent.Operation.LiveCam).send();
                    break;
                case PHOTO_VIEW:
                    new YMKSelectPhotoEvent.SelectPhotoEventSender(YMKSelectPhotoEvent.Operation.LIVE_CAM, YMKSelectPhotoEvent.Page.SELECT_PHOTO).send();
                    break;
                case ALBUM_VIEW:
                    new YMKSelectPhotoEvent.SelectPhotoEventSender(YMKSelectPhotoEvent.Operation.LIVE_CAM, YMKSelectPhotoEvent.Page.ALBUM).send();
                    break;
            }
            returnToLauncher();
        }
    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both the delete icon and the cancel text use this listener and report whichever
            // action is current; taps are dropped while no listener is set.
            if (rightButtonListener != null)
                rightButtonListener.onRightButtonAction(rightButtonAction);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the camera button hidden on resume while the fragment is not yet ready.
        if (!ready) {
            updateCameraButton(false);
        }
    }

    public void onBackClicked() {
        try {
            // A missing activity or a fragment that is not found or not a LibraryViewFragment ends
            // up in the catch and is only logged.
            LibraryViewFragment libraryView = (LibraryViewFragment) Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
            libraryView.handleBackPressed();
        } catch (Exception e) {
            Log.error("TopBarFragment", "handleButtonBackClicked " + e);
        }
    }

    public void returnToLauncher() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // The extra key comes from a string resource, and its value is the LauncherActivity class.
        String targetActivityClassName = Globals.getInstance().getString(R.string.BACK_TARGET_CLASS);
        // Copies every extra of the current activity's intent, so the camera receives the same
        // state plus KEEP_CURRENT_SETTING.
        Intent backIntent = new Intent().putExtras(activity.getIntent())
                .putExtra(targetActivityClassName, LauncherActivity.class)
                .putExtra("KEEP_CURRENT_SETTING", true);
        // ALBUM_CAM is written as the source only when the incoming intent did not provide one.
        if (backIntent.getExtras() != null && backIntent.getExtras().get("Source") == null) {
            YMKLiveCamEvent.Source.ALBUM_CAM.writeToIntent(backIntent);
        }
        if (backIntent.hasExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE")) {
            backIntent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        }
        // Finishing after the launch takes the picker off the back stack.
        ActivityLauncher.launchCamera(activity, backIntent);
        activity.finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_bar, container, false);
        titleView = view.findViewById(R.id.moduleTitle);
        // The title is set before registering, so the current album shows at once instead of
        // waiting for a change notification.
        updateTitle(StatusManager.getInstance().getImageIndex());
        StatusManager.getInstance().addIndexObserver(this);
        backButtonContainer = view.findViewById(R.id.topToolBarBackBtnContainer);
        backButtonContainer.setOnClickListener(backClickListener);
        backTextButton = view.findViewById(R.id.topToolBarBackTextBtn);
        backTextButton.setOnClickListener(backClickListener);
        cameraButton = view.findViewById(R.id.topToolBarCameraBtn);
        cameraButton.setOnClickListener(cameraClickListener);
        deleteButton = view.findViewById(R.id.topToolBarDeleteBtn);
        deleteButton.setOnClickListener(deleteClickListener);
        rightCancelText = view.findViewById(R.id.topToolBarRightCancelText);
        rightCancelText.setOnClickListener(deleteClickListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so the observer never outlives the views it
        // updates.
        StatusManager.getInstance().removeIndexObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Globals.getLeakWatcher().watch(this);
    }

    @Override
    public void onIndexChanged(long nIndex) {
        // Notifications for any index other than the current one are ignored.
        if (StatusManager.getInstance().getImageIndex() != nIndex)
            return;
        updateTitle(nIndex);
    }

    private void updateTitle(long id) {
        if (titleView == null)
            return;
        // An index of -1, a missing record and an empty name all fall back to the default title;
        // for example, an index of 5 whose record has an empty name shows the default title.
        if (id == -1L) {
            titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
        } else {
            AlbumRecord record = AlbumRepository.getInstance().getRecord(id);
            String title = record != null ? record.getName() : null;
            if (title == null || title.isEmpty()) {
                titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
            } else {
                titleView.setText(title);
            }
        }
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
        switch (viewType) {
            case PHOTO_ZOOM_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                // Only the zoom view honours cameraAllowed; the other types request a visible
                // button, which still needs ready to be true.
                updateCameraButton(cameraAllowed);
                backTextButton.setVisibility(View.VISIBLE);
                // setRightButtonAction also reruns updateToolbar, which sets the final visibility
                // of the right-side controls and the back button.
                setRightButtonAction(RightButtonAction.NONE);
                break;
            case PHOTO_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                updateCameraButton(true);
                backTextButton.setVisibility(View.GONE);
                setRightButtonAction(RightButtonAction.SELECT);
                break;
            case ALBUM_VIEW:
                backButtonContainer.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                updateCameraButton(true);
                backTextButton.setVisibility(View.GONE);
                rightCancelText.setVisibility(View.INVISIBLE);
                setRightButtonAction(RightButtonAction.NONE);
                break;
        }
    }

	// The camera button is only shown once the fragment has been marked ready
	private void updateCameraButton(boolean visible) {
		// For example, ready false and visible true gives GONE.
		cameraButton.setVisibility(ready && visible ? View.VISIBLE : View.GONE);
	}

    public void clickCameraButton() {
        // Runs cameraClickListener, so the analytics event and the relaunch happen just as they do
        // for a tap.
        cameraButton.performClick();
    }

    public void setRightButtonAction(RightButtonAction action) {
        rightButtonAction = action;
        updateToolbar();
    }

    public void setRightButtonListener(RightButtonListener listener) {
        rightButtonListener = listener;
    }

    private void updateToolbar() {
        // Only PHOTO_VIEW with SELECT or CANCEL gets a special layout; every other combination
        // falls through to the default layout below.
        if (viewType == ViewType.PHOTO_VIEW) {
            RelativeLayout.LayoutParams titleViewLayoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            // The title is anchored to the left of the cancel text so the two do not overlap.
            titleViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.topToolBarRightCancelText);
            switch (rightButtonAction) {
                case SELECT:
                    deleteButton.setVisibility(View.VISIBLE);
                    rightCancelText.setVisibility(View.GONE);
                    backButtonContainer.setVisibility(View.VISIBLE);
                    updateCameraButton(true);
                    return;
                case CANCEL:
                    deleteButton.setVisibility(View.GONE);
                    rightCancelText.setVisibility(View.VISIBLE);
                    // INVISIBLE keeps the back button's space in the layout, and hiding the camera
                    // leaves cancel as the only way out of selection.
                    backButtonContainer.setVisibility(View.INVISIBLE);
                    updateCameraButton(false);
                    return;
            }
        }
        // Default layout: the title is anchored left of the apply container, both right-side
        // controls are hidden and back is shown.
        RelativeLayout.LayoutParams titleViewLayoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        titleViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.topToolBarApplyBtnContainer);
        deleteButton.setVisibility(View.GONE);
        rightCancelText.setVisibility(View.GONE);
        backButtonContainer.setVisibility(View.VISIBLE);
    }

    public void setCameraAllowed(boolean allowed) {
        cameraAllowed = allowed;
        // Applies at once, whatever the current view type; a later setViewType applies the stored
        // value again for the zoom view.
        updateCameraButton(allowed);
    }

    public void setReady(boolean ready) {
        // Does not refresh the button itself; the new value takes effect at the next setViewType,
        // setCameraAllowed, updateToolbar or onResume call.
        this.ready = ready;
    }

    /**
     * Receives the current action when either right-side control is tapped.
     */
    public interface RightButtonListener {
        void onRightButtonAction(RightButtonAction action);
    }

    public enum RightButtonAction {
        NONE, SELECT, CANCEL
    }

    public enum ViewType {
        PHOTO_VIEW, ALBUM_VIEW, PHOTO_ZOOM_VIEW
    }
}
