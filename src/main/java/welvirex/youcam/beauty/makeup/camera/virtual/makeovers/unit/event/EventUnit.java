/*
 * Resolves event data for the makeup screens and keeps it with the intent that opened the screen.
 * handleEventIntent reads an event id and type from the intent extras. It builds a free-gift event
 * locally, or else fetches the event by id through queryEvents, which also saves brand campaigns
 * to BrandCampaignPreference. It then stores contest events back into the same intent as a
 * parcelable Event, which the getEventInfo and isEventIntent readers use. The collage helpers turn
 * view buffers into bitmaps and store the buffers in the view engine's -10 and -11 slots. Event
 * and ShareTo can be built from JSON or from a Parcel.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core.ImageBufferBridge;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.QueryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.BrandCampaignPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.brandcampaign.ShareUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.SaveMyLookCollageShareDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUnit {

    private static final String TAG = "EventUnit";

    /**
     * Id sent to the server by queryEvents; it is set once per instance, and handleEventIntent
     * creates a new instance for each query.
     */
    private final String eventId;

    public EventUnit(@NonNull String eventId) {
        this.eventId = eventId;
    }

    /**
     * Copies the event id from the URI's query string into the intent, and the event type only
     * when isCheckType is set. A parameter absent from the URI comes back from
     * Uri.getQueryParameter as null, and that null is passed on to ActivityLauncher.putExtra.
     */
    public static void copyEventParams(@NonNull Intent intent, @NonNull Uri uri, boolean isCheckType) {
        ActivityLauncher.putExtra(intent, Event.KEY_EVENT_ID, uri.getQueryParameter(Event.KEY_EVENT_ID));

        if (isCheckType) {
            ActivityLauncher.putExtra(intent, Event.KEY_EVENT_TYPE, uri.getQueryParameter(Event.KEY_EVENT_TYPE));
        }
    }

    /**
     * Stores the event under EVENT_INFO_NAME, the key getEventInfo reads back, so the result of
     * handleEventIntent travels with the same intent.
     */
    private static void storeEventInfo(@NonNull Intent intent, @NonNull Event event) {
        intent.putExtra(Event.EVENT_INFO_NAME, event);
    }

    /**
     * Returns Event.EMPTY rather than null when there is no intent or no stored event, so callers
     * can call getType or getEventId directly; EMPTY has type NONE.
     */
    public static Event getEventInfo(@Nullable Intent intent) {
        if (intent == null || (intent.getParcelableExtra(Event.EVENT_INFO_NAME) == null)) {
            return Event.EMPTY;
        }

        return intent.getParcelableExtra(Event.EVENT_INFO_NAME);
    }

    /**
     * Builds the share dialog with the mode's flag set to true and the id chosen by
     * getEventIdForMode. It shows the dialog only when the permission check passes and the
     * activity is a FragmentActivity; otherwise the dialog is built and then dropped.
     */
    public static void showSaveMyLookDialog(@NonNull Activity activity, @NonNull PanelDataCenter.LookType lookType, @NonNull SaveMyLookCollageShareDialog.Mode mode, @Nullable DialogInterface.OnDismissListener dismissListener) {
        SaveMyLookCollageShareDialog dialog = new SaveMyLookCollageShareDialog();
        Bundle args = new Bundle();
        args.putBoolean(mode.getKey(), true);
        args.putString("eventId", getEventIdForMode(activity, mode));
        dialog.setLookType(lookType);
        dialog.setArguments(args);
        dialog.initialize();
        dialog.setDismissListener(dismissListener);

        if (PermissionChecker.forActivity(activity).pass() && activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

            // A destroyed fragment manager cannot run a transaction, so nothing is shown.
            if (fragmentManager == null || fragmentManager.isDestroyed()) {
                return;
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Removing an earlier dialog with the same tag in the same transaction keeps at most
            // one copy on screen.
            Fragment prev = fragmentManager.findFragmentByTag("SaveMyLookCollageShareDialog");
            if (prev != null) {
                transaction.remove(prev);
            }

            // Committing after state is saved would throw, so in that case the transaction is
            // dropped, and the removal of the earlier dialog is not applied either.
            if (!fragmentManager.isStateSaved()) {
                transaction.addToBackStack(null);
                dialog.show(transaction, "SaveMyLookCollageShareDialog");
            }
        }
    }

    /**
     * Picks the id passed to the dialog as "eventId". Brand campaigns read it from
     * BrandCampaignPreference, contests from the Event stored in the activity's intent, and every
     * other mode gets an empty string. A contest intent with no stored event yields EMPTY, whose
     * id is empty.
     */
    @NonNull
    private static String getEventIdForMode(@NonNull Activity activity, @NonNull SaveMyLookCollageShareDialog.Mode mode) {
        switch (mode) {
            case BRAND_CAMPAIGN:
                return BrandCampaignPreference.getInstance().getEventId();
            case BC_CONTEST:
                Event event = getEventInfo(activity.getIntent());
                return (event == null) ? "" : event.getEventId();
            default:
                return "";
        }
    }

    /**
     * Resolves the event named by the intent's extras, stores it in the same intent, and runs the
     * callback once on each path. For free gifts and a missing id the callback runs directly;
     * after a server query it runs in doFinally on success or failure. On the query path it runs
     * later on the main thread, so the event is not yet stored when this method returns.
     */
    public static void handleEventIntent(@Nullable Intent intent, @Nullable Runnable callback) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        String eventId = extras.getString(Event.KEY_EVENT_ID);
        String type = extras.getString(Event.KEY_EVENT_TYPE);

        // Type.fromKey compares without case and maps a null or unknown type to NONE, so only an
        // explicit free-gift type takes the first branch.
        switch(Event.Type.fromKey(type)) {
            case FREE_GIFT:
                // A free gift is built locally without a server query. The callback runs here once
                // and the method returns.
                Event freeGift = new Event(eventId, type, "", "", Globals.getInstance().getString(R.string.create_my_look), false);
                storeEventInfo(intent, freeGift);
                if (callback != null) {
                    callback.run();
                }
                return;
            default:
                break;
        }

        // With no id there is nothing to query, but the callback still runs so the caller can go
        // on.
        if (TextUtils.isEmpty(eventId)) {
            if (callback != null) {
                callback.run();
            }

            return;
        }

        new EventUnit(eventId).
                queryEvents().
                observeOn(AndroidSchedulers.mainThread()).
                doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                }).
                subscribe(new Consumer<Event>() {
                    @Override
                    public void accept(@Nullable Event event) throws Exception {
                        // Only contests are stored in the intent. queryEvents has already saved
                        // brand campaigns to preferences, and other types, including EMPTY for an
                        // id the server did not return, leave the intent unchanged.
                        if (event != null && event.getType() == Event.Type.BC_CONTEST) {
                            storeEventInfo(intent, event);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are only logged; the callback still runs from doFinally.
                        Log.error(TAG, "queryEvents onFailure", throwable);
                    }
                });
    }

    /**
     * Requests events for this one id on the io scheduler and maps the response to the entry for
     * that id. An id missing from the response map yields Event.EMPTY. As a side effect, a brand
     * campaign event is written to BrandCampaignPreference before it is returned.
     */
    private Single<Event> queryEvents() {
        return
                RequestBuilderHelper.getEventsByIds(Collections.singleton(eventId))
                        .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                        .map(new Function<QueryResponse, Event>() {
                            @Override
                            public Event apply(QueryResponse queryResponse) throws Exception {
                                Log.debug(TAG, "queryEvents onSuccess");

                                Map<String, Event> map = queryResponse.getEvents();
                                Event event = (map.containsKey(eventId)) ? map.get(eventId) : Event.EMPTY;

                                if (event != null && event.getType() == Event.Type.BRAND_CAMPAIGN) {
                                    BrandCampaignPreference.getInstance().saveEvent(event);
                                }

                                return event;
                            }
                        });
    }

    /** Whether the intent opens the screen for an event (its id or its info rides along). */
    public static boolean isEventIntent(@Nullable Intent intent) {
        // The check against EMPTY compares references, not field values, so only the case where
        // getEventInfo returns that constant counts as having no info.
        return intent != null && (!TextUtils.isEmpty(intent.getStringExtra(Event.KEY_EVENT_ID)) || getEventInfo(intent) != Event.EMPTY);
    }

    /**
     * Always builds slot -11 from the live camera bitmap, skipping the canShowEvent check.
     */
    public static void resetEvents() {
        refreshEvents(true);
    }

    /**
     * Uses the live bitmap only when canShowEvent holds for the current edit snapshot.
     */
    public static void refreshEvents() {
        refreshEvents(false);
    }

    /**
     * Fills both collage slots. The before image always goes to slot -10. Slot -11 gets the live
     * camera bitmap when isForceReset is set or canShowEvent passes, and otherwise the current
     * image's view-engine buffer.
     */
    public static void refreshEvents(boolean isForceReset) {
        if (isForceReset || canShowEvent(BeautifierHolder.currentEditSnapshot())) {
            prepareLiveCollage();
        } else {
            getCollageBeforeBitmap();
            // The current image's session state supplies the buffer now on screen, which becomes
            // the -11 collage buffer.
            long imageId = StatusManager.getInstance().getImageId();
            SessionController sessionController = StatusManager.getInstance().getImageState(imageId);
            ViewBuffer viewBuffer = sessionController.getSessionState().getViewEngineState();
            collageBitmapFromBuffer(viewBuffer);
        }
    }

    /**
     * Puts the current image's view buffer into slot -10, and a new buffer wrapping AiBaCache's
     * current image into slot -11; each local handle is released after it is stored.
     */
    public static void showEventPreview() {
        long imageId = StatusManager.getInstance().getImageId();
        SessionController imageState = StatusManager.getInstance().getImageState(imageId);
        ViewBuffer viewBuffer = imageState.getSessionState().getViewEngineState();
        toBitmapAndRelease(viewBuffer);

        ViewBuffer collageViewBuffer = new ViewBuffer();
        collageViewBuffer.setBitmap(AiBaCache.getCurrentImage());
        collageBitmapFromBuffer(collageViewBuffer);
    }

    /**
     * True when consultation mode is ready, the edit data has expired or a look has been saved;
     * any one of the three is enough.
     */
    public static boolean canShowEvent(@NonNull DataEditCenter dataEditCenter) {
        return ConsultationModeUnit.isConsultationReady() || dataEditCenter.isExpired() || dataEditCenter.hasSavedLook();
    }

    /**
     * Stores the before image in slot -10, then wraps the live makeup bitmap in a new buffer for
     * slot -11.
     */
    private static void prepareLiveCollage() {
        getCollageBeforeBitmap();
        ViewBuffer viewBuffer = new ViewBuffer();
        viewBuffer.setBitmap(LiveMakeupCtrl.getLiveBitmap());
        // -11: collage buffer slot in the view engine
        ViewEngine.getInstance().putBuffer(-11L, viewBuffer);
    }

    /**
     * Turns the session's before state into a bitmap and stores its buffer in slot -10. It returns
     * null and leaves the slot alone when the session has no before state or that state has no
     * view buffer.
     */
    public static Bitmap getCollageBeforeBitmap() {
        long imageId = StatusManager.getInstance().getImageId();
        SessionController sessionController = StatusManager.getInstance().getImageState(imageId);

        ViewBuffer viewBuffer = null;
        if (sessionController.getBeforeState() != null) {
            viewBuffer = sessionController.getBeforeState().getViewEngineState();
        }

        if (viewBuffer == null) {
            return null;
        }

        return toBitmapAndRelease(viewBuffer);
    }

    /**
     * Converts the buffer's session to a bitmap, stores the buffer in slot -10 and releases the
     * local handle. The release sits in finally, so it also happens when toBitmap throws; in that
     * case the slot is not written and the exception propagates. A null bitmap is logged as an
     * out-of-memory warning and returned as null.
     */
    private static Bitmap toBitmapAndRelease(@NonNull ViewBuffer viewBuffer) {
        Bitmap bitmapOut;

        try {
            bitmapOut = ImageBufferBridge.toBitmap(viewBuffer.getSession());

            if (bitmapOut == null) {
                Log.warn(TAG, "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
            }

            // -10: collage "before" buffer slot in the view engine
            ViewEngine.getInstance().putBuffer(-10L, viewBuffer);
        } finally {
            viewBuffer.release();
        }
        return bitmapOut;
    }

    /**
     * Does the same steps as toBitmapAndRelease but for slot -11, and returns null at once for a
     * null buffer without touching the slot.
     */
    public static Bitmap collageBitmapFromBuffer(@Nullable ViewBuffer viewBuffer) {
        if (viewBuffer == null) {
            return null;
        }

        Bitmap bitmapOut;

        try {
            bitmapOut = ImageBufferBridge.toBitmap(viewBuffer.getSession());

            if (bitmapOut == null) {
                Log.warn(TAG, "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
            }

            ViewEngine.getInstance().putBuffer(-11L, viewBuffer);
        } finally {
            viewBuffer.release();
        }
        return bitmapOut;
    }

    /**
     * Releases the images held in both collage slots, -10 and -11.
     */
    public static void clearCollageBuffers() {
        ViewEngine.getInstance().releaseImage(-10L);
        ViewEngine.getInstance().releaseImage(-11L);
    }

    /**
     * Checks slot -10 only, so a collage counts as present once the before buffer is stored,
     * whatever slot -11 holds. The buffer returned by getBuffer is released in finally after the
     * null check.
     */
    public static boolean hasCollageBuffer() {
        ViewBuffer viewBuffer = null;

        try {
            viewBuffer = ViewEngine.getInstance().getBuffer(-10L);
            return (viewBuffer != null);
        } finally {
            if (viewBuffer != null) {
                viewBuffer.release();
            }
        }
    }

    /**
     * Unlocked when a brand campaign is active in preferences, whatever the intent holds, or when
     * the intent carries a contest event; free-gift and other stored types do not unlock.
     */
    public static boolean isEventUnlocked(@NonNull Intent intent) {
        if (BrandCampaignPreference.getInstance().isActive()) {
            return true;
        }

        return getEventInfo(intent).getType() == Event.Type.BC_CONTEST;
    }

    /**
     * One share target of an event, read from an entry of the event's shareTo JSON array and
     * carried through parcels inside its Event. Every field is a string that defaults to empty,
     * and getType uses both the type key and the page id to pick a target.
     */
    public static class ShareTo implements Parcelable {
        public static final String KEY_TYPE = "type";
        public static final String KEY_PAGE_ID = "pageId";
        public static final String KEY_STORY_ID = "storyId";
        public static final String KEY_CONTEST_ID = "contestId";
        public static final String KEY_HASH_TAG = "hashTag";

        /**
         * Returned by Event.getPrimaryShareTo when an event has no share targets. Its empty type
         * key matches no entry, so its type resolves to Type.NONE.
         */
        private static final ShareTo EMPTY = new ShareTo("", "", "", "", "");

        public static final Creator<ShareTo> CREATOR = new Creator<ShareTo>() {
            @Override
            public ShareTo createFromParcel(Parcel in) {
                return new ShareTo(in);
            }

            @Override
            public ShareTo[] newArray(int size) {
                return new ShareTo[size];
            }
        };

        private String type = "";
        private String pageId = "";
        private String storyId = "";
        private String contestId = "";
        private String hashTag = "";


        /**
         * Reads the five strings in the order writeToParcel writes them; changing one order
         * without the other swaps fields.
         */
        ShareTo(Parcel in) {
            type = in.readString();
            pageId = in.readString();
            storyId = in.readString();
            contestId = in.readString();
            hashTag = in.readString();
        }

        ShareTo(@NonNull String type, @NonNull String pageId, @NonNull String storyId, @NonNull String contestId, @NonNull String hashTag) {
            this.type = type;
            this.pageId = pageId;
            this.storyId = storyId;
            this.contestId = contestId;
            this.hashTag = hashTag;
        }

        /**
         * optString gives an empty string for a missing key, so each field is non-null even for a
         * sparse object.
         */
        ShareTo(@NonNull JSONObject shareToObj) {
            this(shareToObj.optString(KEY_TYPE), shareToObj.optString(KEY_PAGE_ID), shareToObj.optString(KEY_STORY_ID), shareToObj.optString(KEY_CONTEST_ID), shareToObj.optString(KEY_HASH_TAG));
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(pageId);
            dest.writeString(storyId);
            dest.writeString(contestId);
            dest.writeString(hashTag);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        String getContestId() {
            return contestId;
        }

        /**
         * Both the key and the kind of page id must match. For example, "FBPost" with pageId "me"
         * or "12345" gives FACEBOOK_ME, and "Twitter" with an empty pageId gives TWITTER.
         * "Twitter" with pageId "me", or "FBPost" with an empty pageId, falls back to NONE.
         */
        public Type getType() {
            return Type.fromKeyAndPageIdType(type, PageIdType.fromKey(pageId));
        }

        public String getPageId() {
            return pageId;
        }

        public String getStoryId() {
            return storyId;
        }

        public String getHashTag() {
            return hashTag;
        }

        public enum PageIdType {
            ME("me"),
            NONE("none");

            private final String key;

            PageIdType(String key) {
                this.key = key;
            }

            /**
             * Matches "me" or "none" ignoring case. Any other non-empty key, such as "12345",
             * counts as ME, and a null or empty key counts as NONE.
             */
            @NonNull
            public static PageIdType fromKey(@NonNull String key) {
                for (PageIdType pageIdType : values()) {
                    if (pageIdType.key.equalsIgnoreCase(key)) {
                        return pageIdType;
                    }
                }

                return TextUtils.isEmpty(key) ? NONE : ME;
            }
        }

        /**
         * Each entry pairs a share type key with a ShareUtils target and the kind of page id it
         * requires.
         */
        public enum Type {
            FACEBOOK_ME("FBPost", ShareUtils.Target.FACEBOOK_ME, PageIdType.ME),
            TWITTER("Twitter",ShareUtils.Target.TWITTER, PageIdType.NONE),
            INSTAGRAM("Instagram", ShareUtils.Target.INSTAGRAM, PageIdType.NONE),
            WECHAT("WeChat", ShareUtils.Target.WECHAT, PageIdType.NONE),
            WECHAT_MOMENT("WeChatMoments", ShareUtils.Target.WECHAT_MOMENT, PageIdType.NONE),

            NONE("None", ShareUtils.Target.NONE, PageIdType.NONE);

            private final String key;
            private final ShareUtils.Target target;
            private final PageIdType pageIdType;

            Type(@NonNull String key, @NonNull ShareUtils.Target target, @NonNull PageIdType pageIdType) {
                this.key = key;
                this.target = target;
                this.pageIdType = pageIdType;
            }

            /**
             * Returns the first entry whose key matches ignoring case and whose page id kind
             * equals the given one, or NONE when no entry does.
             */
            @NonNull
            public static Type fromKeyAndPageIdType(@NonNull String key, @NonNull PageIdType pageIdType) {
                for (Type type : values()) {
                    if (type.key.equalsIgnoreCase(key) && pageIdType == type.pageIdType) {
                        return type;
                    }
                }

                return NONE;
            }

            @NonNull
            public String getKey() {
                return key;
            }

            @NonNull
            public ShareUtils.Target getTarget() {
                return target;
            }
        }
    }



    /**
     * Event data built from server JSON or locally, passed between screens as an intent extra. The
     * share target list is never null: it starts empty and is filled only from JSON or a non-empty
     * parcel array.
     */
    public static class Event implements Parcelable {

        /**
         * Returned by getEventInfo when no event is stored; its id is empty and its type is NONE.
         */
        public static final Event EMPTY = new Event("", "", "", "", "", false);

        public static final String EVENT_INFO_NAME = "EVENT_INFO";

        public static final Creator<Event> CREATOR = new Creator<Event>() {
            @Override
            public Event createFromParcel(Parcel in) {
                return new Event(in);
            }

            @Override
            public Event[] newArray(int size) {
                return new Event[size];
            }
        };

        /**
         * Keys for the id and type in intent extras and URI parameters; the JSON constructor reads
         * other keys, "eventId" and "type".
         */
        public static final String KEY_EVENT_ID = "EventId";
        public static final String KEY_EVENT_TYPE = "EventType";

        private static final String KEY_EVENT_SLOGAN = "eventSlogan";
        private static final String KEY_SHARE_BUTTON = "shareButton";
        private static final String KEY_SHARE_TO = "shareTo";
        private static final String KEY_DEFAULT_POST_TITLE = "defaultPostTitle";
        private static final String KEY_HAS_COLLAGE = "hasCollage";

        private String eventId = "";
        private String eventType = "";
        private String slogan = "";
        private String shareButtonText = "";
        private String defaultPostTitle = "";
        private final boolean hasCollage;
        private List<ShareTo> shareTo;

        /**
         * Reads fields in the order writeToParcel writes them; the byte becomes hasCollage. The
         * parcelable array is copied into a ShareTo[] because readParcelableArray returns
         * Parcelable[], and Arrays.asList over that copy gives a fixed-size list.
         */
        protected Event(Parcel in) {
            eventId = in.readString();
            eventType = in.readString();
            slogan = in.readString();
            shareButtonText = in.readString();
            defaultPostTitle = in.readString();
            hasCollage = in.readByte() != 0;
            Parcelable[] shareToArray = in.readParcelableArray(ShareTo.class.getClassLoader());

            if (shareToArray != null) {
                shareTo = Arrays.asList(Arrays.copyOf(shareToArray, shareToArray.length, ShareTo[].class));
            } else {
                // an empty list is written to the parcel as null
                shareTo = Collections.emptyList();
            }
        }

        /**
         * Starts with an empty share target list; handleEventIntent uses this constructor for free
         * gifts, with empty slogan and share text.
         */
        public Event(@NonNull String eventId, @NonNull String eventType, @NonNull String slogan, @NonNull String shareButtonText,
                     @NonNull String defaultPostTitle, boolean hasCollage) {
            this.eventId = eventId;
            this.eventType = eventType;
            this.slogan = slogan;
            this.shareButtonText = shareButtonText;
            this.defaultPostTitle = defaultPostTitle;
            this.hasCollage = hasCollage;
            this.shareTo = Collections.emptyList();
        }

        public Event(@NonNull JSONObject eventObj) throws JSONException {
            this(
                    eventObj.optString("eventId"),
                    eventObj.optString("type"),
                    eventObj.optString(KEY_EVENT_SLOGAN),
                    eventObj.optString(KEY_SHARE_BUTTON),
                    eventObj.optString(KEY_DEFAULT_POST_TITLE),
                    eventObj.optBoolean(KEY_HAS_COLLAGE, false));

            // Unlike the optString reads, getJSONArray throws JSONException when shareTo is
            // missing or is not an array, so the whole event fails to build.
            JSONArray shareToObjs = eventObj.getJSONArray(KEY_SHARE_TO);
            // Replaces the immutable empty list set by the delegated constructor with a list that
            // add can grow.
            shareTo = new ArrayList<>();

            for (int i = 0; i < shareToObjs.length(); i++) {
                shareTo.add(new ShareTo(shareToObjs.getJSONObject(i)));
            }
        }

        boolean hasCollage() {
            return hasCollage;
        }

        public String getShareButtonText() {
            return shareButtonText;
        }

        public Type getType() {
            return Type.fromKey(eventType);
        }

        public String getEventId() {
            return eventId;
        }

        public String getSlogan() {
            return slogan;
        }

        public String getDefaultPostTitle() {
            return defaultPostTitle;
        }

        /**
         * First share target, or ShareTo.EMPTY, whose type is NONE, when the list is empty, so
         * callers never get null.
         */
        public ShareTo getPrimaryShareTo() {
            return shareTo.isEmpty() ? ShareTo.EMPTY : shareTo.get(0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes fields in the order the Parcel constructor reads them back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(eventId);
            dest.writeString(eventType);
            dest.writeString(slogan);
            dest.writeString(shareButtonText);
            dest.writeString(defaultPostTitle);
            dest.writeByte((byte) (hasCollage ? 1 : 0));

            // toArray returns Object[], so the entries are copied into a ShareTo[] to match the
            // typed parameter of writeParcelableArray.
            Object[] shareToObjects = shareTo.toArray();
            ShareTo[] shareToArray = !CollectionUtils.isEmpty(shareToObjects) ? Arrays.copyOf(shareToObjects, shareToObjects.length, ShareTo[].class) : null;

            dest.writeParcelableArray(shareToArray, flags);
        }

        public enum Type {
            BC_CONTEST("BCContest"),
            BRAND_CAMPAIGN("BrandCampaign"),
            FREE_GIFT("FreeGift"),
            NONE("None");

            private final String key;

            Type(String key) {
                this.key = key;
            }

            /**
             * Matches keys ignoring case. A null or unknown key gives NONE, because
             * equalsIgnoreCase returns false for null.
             */
            @NonNull
            public static Type fromKey(String key) {
                for (Type type : values()) {
                    if (type.key.equalsIgnoreCase(key)) {
                        return type;
                    }
                }

                return NONE;
            }
        }
    }
}
