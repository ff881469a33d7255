/*
 * Runs the screen where a user titles, categorizes and tags the current makeup look and shares it
 * as a post. Setup reads the look GUID, look type and optional contest data from the launching
 * intent, shows the look thumbnail and effect details, and loads look categories from the network.
 * Tapping share locks the screen behind a busy overlay, checks the input, requests an account
 * token and hands the work to LookSharerTask. That task exports the look images, uploads the look
 * file when needed and opens the share page. The failure and cancel paths call unlockShare, which
 * also cancels the network task stored in pendingTask.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.controller.adapter.PostTagsAdapter;
import com.cyberlink.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.cyberlink.beautycircle.controller.clflurry.CallEvents;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.LookType;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.model.network.NetworkLookType;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.android.ActivityStateListener;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupUtils;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKShareLooksEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.DetailAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.LookImageExporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.WindowOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.ContestShareHelper;

import widget.dialogs.AlertDialog;

public class LookSharingActivity extends BaseFragmentActivity {
    /**
     * Stays NONE unless the intent carries a LOOK_TYPE extra; it is passed on to LookSharerTask.
     */
    private PanelDataCenter.LookType lookType = PanelDataCenter.LookType.NONE;
    private EditText aboutEditText;
    private TextView categoryNameView;
    private View arrowDown;
    private View clickMask;
    private ListView categoryMenu;
    private LookTypeAdapter categoryAdapter;
    private View shareButton;
    private RecyclerView tagsMenu;
    /**
     * Replaced, not merged, whenever the tag editor returns a list; its size is reported in the
     * share analytics event and it becomes the post keywords.
     */
    private ArrayList<String> tags = new ArrayList<>();

    private String guid;
    /**
     * Set to -1 when the intent has no ContestID extra; isContest() treats -1 as not being in a
     * contest.
     */
    private long contestId;
    private String contestTitle;
    private String contestDescription;
    /**
     * Set once the share page has been started; onStart then finishes this screen when the user
     * comes back.
     */
    private boolean shared;
    /**
     * Blocks a second launch of the share page until onActivityResult sees the share page's
     * request code and clears it.
     */
    private boolean shareLaunched;
    private WindowOverlay overlay;
    /**
     * Holds the latest category-list or upload task so that unlockShare, run from back press and
     * failure paths, can cancel it.
     */
    private PromisedTask<?, ?, ?> pendingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_sharing);

        // checkSession returns true after redirecting to the launcher and finishing, so views are
        // only set up when an editing session is ready.
        if (checkSession()) {
            return;
        }

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs again on every start, because the session may have been lost while the screen was
        // in the background.
        checkSession();
        if (shared) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the tag editor
        if ((requestCode == 48169) && (resultCode == Activity.RESULT_OK)) {
            // A result under OK may carry no smartTags list; the current tags are then kept.
            ArrayList<String> tags = data.getStringArrayListExtra("smartTags");
            if(tags != null) {
                setTags(tags);
            }
        }
        // Returned from the share page
        else if (requestCode == 48166) {
            shareLaunched = false;
        }
    }

    @Override
    public void handleBackPress() {
        // Back presses are ignored while the activity is stopped, so no overlay is closed and no
        // task is cancelled then.
        if (isStoppedCompat()) {
            return;
        }

        super.handleBackPress();
        // Runs after the base back handling, so a pending category or upload task is cancelled and
        // the overlay closed when the user backs out.
        unlockShare();
    }

    private void initViews() {
        YMKShareLooksEvent.setTitleFocused(false);
        new YMKShareLooksEvent(YMKShareLooksEvent.Operation.SHOW.value()).send();

        guid = getIntent().getStringExtra("Guid");
        if (getIntent().hasExtra("LOOK_TYPE")) {
            lookType = PanelDataCenter.LookType.fromName(getIntent().getStringExtra("LOOK_TYPE"));
        }
        contestId = getIntent().getLongExtra("ContestID", -1);
        contestTitle = getIntent().getStringExtra("ContestTitle");
        contestDescription = getIntent().getStringExtra("ContestDescription");
        // Contest mode changes the header texts; the category picker is hidden only when
        // ContestShareHelper reports looks as enabled, and in that case sharing also skips the
        // file upload.
        if (isContest()) {
            ((TextView) findViewById(R.id.share_your_look)).setText(R.string.contest_submission);
            ((TextView) findViewById(R.id.descriptionText)).setText(R.string.share_to_beauty_circle_look_contest);
            if (ContestShareHelper.isLookEnabled()) {
                findViewById(R.id.look_category).setVisibility(View.GONE);
            }
        }

        loadThumbnail();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The detail rows are display-only: items are disabled and rendered from the current edit
        // snapshot into details_layout.
        DetailAdapter adapter = new DetailAdapter(this, BeautifierHolder.currentEditSnapshot());
        adapter.setItemsEnabled(false);
        LookImageExporter.addAllItems(adapter, (ViewGroup) findViewById(R.id.details_layout));

        shareButton = findViewById(R.id.share_to);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock comes first, so a second tap cannot start another share while the
                // checks below run; each rejected check shows a dialog and unlocks again.
                lockShare();

                if (aboutEditText.getText().toString().isEmpty()) {
                    new AlertDialog.Builder(LookSharingActivity.this).setDefaultStyle().setMessage(R.string.save_my_look_empty_name_warning).setPositiveButton(R.string.dialog_Ok, null).show();
                    unlockShare();
                    return;
                }

                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    new AlertDialog.Builder(LookSharingActivity.this).setDefaultStyle().setMessage(R.string.network_not_available).setPositiveButton(R.string.dialog_Ok, null).show();
                    unlockShare();
                    return;
                }

                // A snapshot with no applied effects has nothing to share, so the post is refused
                // before any token or network request.
                if (BeautifierHolder.currentEditSnapshot().getAppliedEffects().isEmpty()) {
                    new AlertDialog.Builder(LookSharingActivity.this).setDefaultStyle().setMessage(R.string.post_unsuccessdul_please_try_again).setPositiveButton(R.string.dialog_Ok, null).show();
                    unlockShare();
                    return;
                }

                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.SHARE.value(), categoryNameView.getText().toString(), tags.size()).send();

                // The listener unregisters itself on its first state report, so it unlocks the
                // share button at most once per tap.
                new ActivityStateListener(LookSharingActivity.this) {
                    @Override
                    protected void onStateChanged() {
                        unregister();
                        unlockShare();
                    }
                };
                CallEvents.createPostSource = "create_post_ymk";
                // LookSharerTask receives the token request outcome; its onFailure and onCancel
                // handlers release the lock when no token is obtained.
                AccountManager.requestAccountToken(LookSharingActivity.this, ResourceUtils.getString(R.string.bc_promote_register_title_upload_look), new LookSharerTask(LookSharingActivity.this, guid, lookType));
            }
        });

        aboutEditText = (EditText) findViewById(R.id.about);
        aboutEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Per-listener flag, so the text is cleared only on the first focus change; a contest
            // title set below is erased the first time the field gains focus.
            private boolean cleared;

            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // User has focused on the EditText at least once
                YMKShareLooksEvent.setTitleFocused(true);
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.POST_TITLE.value()).send();
                if (!cleared) {
                    aboutEditText.getText().clear();
                    cleared = true;
                }

                // Hide IME when the name EditText lost focus
                if (v == aboutEditText && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });

        if (!TextUtils.isEmpty(contestTitle)) {
            aboutEditText.setText(contestTitle);
        }

        arrowDown = findViewById(R.id.arrow_down);
        arrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.CATEGORY.value()).send();
                showCategoryMenu();
            }
        });

        clickMask = findViewById(R.id.click_mask);
        clickMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCategoryMenu();
            }
        });

        categoryMenu = (ListView) findViewById(R.id.category_menu);
        categoryMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = categoryMenu.getAdapter();
                // Shows the tapped type's name in the header and closes the menu.
                categoryNameView.setText(((LookType) adapter.getItem(position)).name);
                hideCategoryMenu();
            }
        });

        tagsMenu = (RecyclerView) findViewById(R.id.post_tags_menu);
        tagsMenu.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            // A single tap anywhere on the tag list opens the tag editor, in the same way as the
            // add-tag button.
            private final GestureDetector gestureDetector = new GestureDetector(tagsMenu.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        public boolean onSingleTapUp(MotionEvent e) {
                            openTagEditor();
                            return true;
                        }
                    });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                // The detector only observes the event; the default intercept result is returned,
                // so the list's own children still receive touches.
                return super.onInterceptTouchEvent(rv, e);
            }
        });
        findViewById(R.id.add_tag_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTagEditor();
            }
        });

        // The menu and its mask start hidden; arrowDown is already assigned by this point, which
        // hideCategoryMenu requires.
        hideCategoryMenu();

        // Must come after categoryMenu and the share button are assigned, because loadCategories
        // locks the share button and later sets the menu adapter.
        loadCategories();
    }

    void lockShare() {
        shareButton.setClickable(false);
        // The overlay is stored so unlockShare can close it; only the latest overlay is kept, so
        // an earlier one is replaced if lockShare runs twice.
        WindowOverlay overlay = (WindowOverlay) showDefaultBusy();
        this.overlay = overlay;
        // Taps on the back button pass through the busy overlay, so the user can still leave while
        // a share is in progress.
        overlay.setTouchThroughViews(ViewGroupUtils.findViews(this, R.id.back));
        overlay.setCancelable(true);
        // Back pressed on the overlay is routed to the activity's own back handling, which unlocks
        // and cancels pending work.
        overlay.setBackPressListener(new widget.dialogs.OnBackPressedListener() {
            public boolean onBackPressed() {
                LookSharingActivity.this.onBackPressed();
                return false;
            }
        });
    }

    void unlockShare() {
        // Safe to call repeatedly: the overlay is closed only if one exists and the pending task
        // only if one was stored.
        shareButton.setClickable(true);
        WindowOverlay overlay = this.overlay;
        if (overlay != null) {
            overlay.close();
        }
        PromisedTask<?, ?, ?> task = pendingTask;
        if (task != null) {
            task.cancel(false);
        }
    }

    private void updateTagsAdapter() {
        PostTagsAdapter.TagListAdapter adapter = new PostTagsAdapter.TagListAdapter(this, tags);
        tagsMenu.setAdapter(adapter);
    }

    private boolean isContest() {
        // -1 is the default used when the intent has no ContestID, so any other id, including 0,
        // counts as a contest.
        return contestId != -1;
    }

    private void loadThumbnail() {
        // The busy indicator is cleared by both callbacks, whether or not the thumbnail loads.
        showDefaultBusy();
        Stylist stylist = Stylist.getInstance();
        AsyncHelper.addCallback(stylist.getMyLookThumbnail(PermissionChecker.forActivity(this)), new ResultCallback2<Bitmap>() {
            public void onSuccess(Bitmap result) {
                showThumbnail(result);
            }

            public void onFailure(Throwable reason) {
                Log.error("LookSharingActivity", "getMyLookThumbnail", reason);
                hideBusyDeprecated();
            }

            public void showThumbnail(Bitmap thumbnail)
            {
                ((ImageView) findViewById(R.id.image)).setImageBitmap(thumbnail);
                hideBusyDeprecated();
            }
        });
    }

    /**
     * Backs the category drop-down list; the selected position starts at 0 and is the entry whose
     * id is sent as the post's look type.
     */
    private static final class LookTypeAdapter extends BaseAdapter {
        private final List<LookType> types;
        private int selectedPosition;

        public LookTypeAdapter(List<LookType> types) {
            this.types = types;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        public LookType getSelectedLookType() {
            return getLookType(selectedPosition);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object getItem(int position) {
            return getLookType(position);
        }

        public LookType getLookType(int position) {
            // Throws if the position is outside the list, so callers check for an empty list
            // before asking for the selected type.
            return types.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when no recycled view is offered; recycled rows just get
                // their name text replaced.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_share_look_category, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.category_name)).setText(getLookType(position).name);
            return convertView;
        }
    }

    private void loadCategories() {
        categoryNameView = (TextView) findViewById(R.id.category_name);
        // The name stays blank until a non-empty category list arrives, and on error it stays
        // blank.
        categoryNameView.setText(null);

        // Sharing stays locked while categories load; the task is stored so a back press can
        // cancel the request.
        lockShare();
        pendingTask = NetworkLookType.listTypes().then(new PromisedTask<NetworkCommon.ListResult<LookType>, Void, NetworkCommon.ListResult<LookType>>() {
            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);

                Log.debug("LookSharingActivity", "initializeCategory::errorCode=" + errorCode);
                unlockShare();
            }

            @Override
            protected synchronized void onDone(NetworkCommon.ListResult<LookType> result) {
                unlockShare();
                // The adapter is created even for an empty result, so launchShareIn checks its
                // list as well as the adapter before reading a selected type.
                categoryAdapter = new LookTypeAdapter(result.results);
                // With no categories the menu gets no adapter and the header name stays empty.
                if (CollectionUtils.isEmpty(result.results)) {
                    return;
                }
                // The first category is preselected and shown; for results [Party, Daily] the
                // header reads Party and its id is the one sent with the post.
                categoryAdapter.setSelectedPosition(0);

                categoryMenu.setAdapter(categoryAdapter);
                categoryNameView.setText(categoryAdapter.getSelectedLookType().name);
            }

            @Override
            public NetworkCommon.ListResult<LookType> run(NetworkCommon.ListResult<LookType> result) {
                // Passes the list result through unchanged; only the onDone and onError hooks
                // matter here.
                return result;
            }
        });
    }

    private void showCategoryMenu() {
        clickMask.setVisibility(View.VISIBLE);
        categoryMenu.setVisibility(View.VISIBLE);
        arrowDown.setActivated(true);

        View anchor = findViewById(R.id.look_details);
        int[] p = new int[2];
        // Window coordinates give the anchor's top edge; if look_details sits 600 px from the
        // window top, the menu's top margin becomes 600, placing the menu over that area.
        anchor.getLocationInWindow(p);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryMenu.getLayoutParams();
        params.setMargins(0, p[1], 0, 0);
        categoryMenu.setLayoutParams(params);
    }

    private void hideCategoryMenu() {
        clickMask.setVisibility(View.GONE);
        categoryMenu.setVisibility(View.GONE);
        arrowDown.setActivated(false);
    }

    private boolean checkSession() {
        boolean ready = BeautifierHolder.isReady();
        if (!ready) {
            // Created only to record the current stack in the error log.
            Throwable throwable = new Throwable();
            Log.error("LookSharingActivity", "Cake.isSessionInitialized() is false", throwable);
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
        }
        // true means the screen has already been redirected and finished, so callers must stop
        // their setup.
        return !ready;
    }

    private void setTags(ArrayList<String> tags) {
        // Keeps a reference to the editor's list instead of a copy; the adapter is rebuilt because
        // it was created with the previous list.
        this.tags = tags;
        updateTagsAdapter();
        // The add-tag hint is visible only while there are no tags.
        findViewById(R.id.add_tag_hint).setVisibility(this.tags.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openTagEditor() {
        new YMKShareLooksEvent(YMKShareLooksEvent.Operation.ADD_TAGS.value()).send();
        // The current tags are handed to the editor; updated tags come back through the tag-editor
        // branch of onActivityResult.
        Intents.startPostTagsActivity(this, tags);
    }

    private class LookSharerTask extends ContestShareHelper.LookSharer {
        /**
         * Checked before the upload starts and again before the share page opens, so those steps
         * are skipped once the gate no longer passes.
         */
        private final ActivityUtils.FeatureGate featureGate = PermissionChecker.forActivity(activity);

        LookSharerTask(Activity hostActivity, String guid, PanelDataCenter.LookType lookType) {
            super(hostActivity, guid, lookType);
        }

        /**
         * Step#1: export image files
         */
        @Override
        public void createLookPost() {
            AsyncHelper.addCallback(LookImageExporter.loadLookWithDetails(lookGuid, lookType, activity, BeautifierHolder.currentEditSnapshot()),
                    PermissionChecker.guard(featureGate, new ResultCallback2<LookImageExporter.LookResult>() {
                        public void onSuccess(final LookImageExporter.LookResult result) {
                            lookResult = result;
                            // In a contest with looks enabled the look file is never uploaded, and
                            // the share page opens with no template URL.
                            if (isContest() && ContestShareHelper.isLookEnabled()) {
                                launchShareIn((Uri) null); // Bypass to Step#3
                            } else {
                                uploadLookFile(); // Continue with Step#2
                            }
                        }

                        public void onFailure(Throwable reason) {
                            Log.error("LookSharingActivity", "getMyLookImage", reason);
                            unlockShare();
                        }
                    })
            );
        }

        /**
         * Step#2: upload the look file
         */
        @Override
        protected void uploadLookFile() {
            // Purchasable looks are not uploaded; launchShareIn still builds a look post for them
            // because it also checks isPurchasable.
            if (lookResult.isPurchasable()) {
                launchShareIn((Uri) null); // Bypass to Step#3
            } else {
                FileMetadata metadata = new FileMetadata();
                // The template is described with an empty metadata object; a null handle or a
                // closed gate means no upload task is started.
                NetworkFile.UploadFile uploadHandle = NetworkFile.prepareUploadFile(lookResult.templateId, metadata);
                if (uploadHandle != null && featureGate.pass()) {
                    // Stored so unlockShare, on back press or failure, can cancel the upload.
                    pendingTask = NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, uploadHandle)
                            .then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                                @Override
                                public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult result) {
                                    // A null upload result or a closed gate ends the chain without
                                    // opening the share page.
                                    if (result != null && featureGate.pass()) {
                                        launchShareIn(result.originalUrl); // Continue with Step#3
                                    }
                                    return result;
                                }

                                @Override
                                public void onError(int errorCode) {
                                    super.onError(errorCode);
                                    unlockShare();
                                }
                            });
                }
            }
        }

        /**
         * Step#3: open the share page with the post
         */
        @Override
        protected void launchShareIn(Uri templateUrl) {
            if (shareLaunched) {
                return; // Guard against launching the share page twice
            }
            // Set before building the post, so a second call from the upload path or the export
            // path returns at once.
            shareLaunched = true;

            ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
            param.title = aboutEditText.getText().toString();
            param.description = contestDescription;
            param.imageUri = lookResult.imagePath;
            param.subImageUriList = new ArrayList<>();
            param.postType = "NORMAL";
            param.keywords = tags;
            param.showCreatedPost = true;
            // A look post is built when a template was uploaded or the look is purchasable;
            // otherwise, such as a contest entry with no URL, it stays a NORMAL post with only the
            // main image.
            if (templateUrl != null || lookResult.isPurchasable()) {
                addSubImage(param, lookResult.lookDetailsPath);
                addSubImage(param, lookResult.productDetailsPath);

                param.extLookUrl = buildLookUrl(templateUrl);
                param.postType = "YMK_LOOK";
                // Set only when categories have loaded with at least one entry.
                if (categoryAdapter != null && !CollectionUtils.isEmpty(categoryAdapter.types)) {
                    // Uses the adapter's selected position, which is set to 0 when the list loads.
                    param.lookTypeId = categoryAdapter.getSelectedLookType().id;
                }
            }
            param.categoryType = "SELFIE";
            // Contest posts carry the contest id and report contest as their entry source; other
            // posts report result_page.
            if (isContest()) {
                param.contestId = contestId;
                BC_CreatePost_From_UsageEvent.entrySource = "contest";
            } else {
                BC_CreatePost_From_UsageEvent.entrySource = "result_page";
            }
            param.noResizeSubPost = true;
            param.premLook = lookResult.purchasable;
            Intents.startShareIn(LookSharingActivity.this, null, param);

            // Marks the flow as done; when this screen starts again onStart finishes it.
            shared = true;
        }

        @Override
        public void onFailure() {
            Log.debug("LookSharingActivity", "Get AccountToken Fail");
            // No account token was obtained, so the share button and overlay are released for
            // another try.
            unlockShare();
        }

        @Override
        public void onCancel() {
            Log.info("LookSharingActivity", "Get AccountToken Cancel");
            // The user dismissed the token request; releasing the lock lets them edit and share
            // again.
            unlockShare();
        }
    }
}
