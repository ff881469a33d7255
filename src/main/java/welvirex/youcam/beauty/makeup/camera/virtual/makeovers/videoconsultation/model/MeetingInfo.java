/*
 * Carries one consultation's settings between screens as a Parcelable. The final fields come from
 * Builder or from a parcel. peerId and the flags after it are mutable state that the screens
 * change during the call. writeToParcel and the parcel constructor must keep the same field order
 * and types, because a parcel is read back by position. The getters derive ids and the screen
 * Config from these fields.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video consultation meeting, handed to the call screens as the intent's "MEETING_INFO": who
 * calls which brand (or, in preview, which look set by name or meeting code) and the call's state.
 */
public final class MeetingInfo implements Parcelable {

    public final String callId;
    public final boolean guest;
    public final boolean incoming;
    public final long userId;
    public final String sessionKey;
    public final String displayName;
    public final String brandId;
    public final String defaultBrandId;
    public final int type;
    public final String brandName;
    public final String brandLogo;
    public final boolean freeCall;
    public final String brandCode;
    public final String liveChatUrl;
    public final boolean preview;
    public final String name;
    public final String meetingCode;
    /** The other party's id, once the call is connected. */
    public String peerId;
    /**
     * Builder does not set these flags. A built instance starts with them false, and with
     * closeButtonVisible true. Only a parcel or direct assignment changes them.
     */
    public boolean isBa;
    public boolean inMeeting;
    public boolean muted;
    public boolean collectSavedLooks;
    /**
     * The true default applies only to Builder-made instances; the parcel constructor overwrites
     * it with the stored value.
     */
    public boolean closeButtonVisible = true;

    /**
     * Only the Builder's fields are copied, so peerId starts null.
     */
    private MeetingInfo(Builder b) {
        callId = b.callId;
        guest = b.guest;
        incoming = b.incoming;
        userId = b.userId;
        sessionKey = b.sessionKey;
        displayName = b.displayName;
        brandId = b.brandId;
        defaultBrandId = b.defaultBrandId;
        type = b.type;
        brandName = b.brandName;
        brandLogo = b.brandLogo;
        freeCall = b.freeCall;
        brandCode = b.brandCode;
        liveChatUrl = b.liveChatUrl;
        preview = b.preview;
        name = b.name;
        meetingCode = b.meetingCode;
    }

    /**
     * Each read must match writeToParcel in position and type. One missing or reordered read
     * shifts every later field; for example, reading type one step early would decode string data
     * as the int.
     */
    private MeetingInfo(Parcel in) {
        callId = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false, and any non-zero value reads back
        // as true.
        guest = in.readInt() != 0;
        incoming = in.readInt() != 0;
        userId = in.readLong();
        sessionKey = in.readString();
        displayName = in.readString();
        brandId = in.readString();
        defaultBrandId = in.readString();
        type = in.readInt();
        brandName = in.readString();
        brandLogo = in.readString();
        freeCall = in.readInt() != 0;
        brandCode = in.readString();
        liveChatUrl = in.readString();
        preview = in.readInt() != 0;
        name = in.readString();
        meetingCode = in.readString();
        peerId = in.readString();
        isBa = in.readInt() != 0;
        inMeeting = in.readInt() != 0;
        muted = in.readInt() != 0;
        collectSavedLooks = in.readInt() != 0;
        closeButtonVisible = in.readInt() != 0;
    }

    /** The call's id, or the meeting code of a preview. */
    public String getMeetingId() {
        // A call with callId "abc" gives "abc". A preview without a callId falls back to its
        // meeting code, and the result is null when both are null.
        return callId != null ? callId : meetingCode;
    }

    public String getSelfId() {
        // When userId was never set on the Builder, this gives "0".
        return String.valueOf(userId);
    }

    /** The key of the products to try on: the meeting code, else the preview's name. */
    public String getQueryKey() {
        // meetingCode null and name "spring" give "spring"; the result is null when both are null.
        return meetingCode != null ? meetingCode : name;
    }

    /** The call screen's settings of this meeting. */
    public Config getConfig() {
        // Each call makes a fresh snapshot, so a later change to muted or closeButtonVisible does
        // not reach a Config already handed out.
        return new Config(closeButtonVisible, muted);
    }

    /** The call screen's settings: its close (back) button shown, the microphone muted. */
    public static final class Config {
        public final boolean closeButtonVisible;
        public final boolean muted;

        Config(boolean closeButtonVisible, boolean muted) {
            this.closeButtonVisible = closeButtonVisible;
            this.muted = muted;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order defines the parcel layout that the parcel constructor reads back. A new field
        // needs a write here and a read there, at the same position.
        out.writeString(callId);
        out.writeInt(guest ? 1 : 0);
        out.writeInt(incoming ? 1 : 0);
        out.writeLong(userId);
        out.writeString(sessionKey);
        out.writeString(displayName);
        out.writeString(brandId);
        out.writeString(defaultBrandId);
        out.writeInt(type);
        out.writeString(brandName);
        out.writeString(brandLogo);
        out.writeInt(freeCall ? 1 : 0);
        out.writeString(brandCode);
        out.writeString(liveChatUrl);
        out.writeInt(preview ? 1 : 0);
        out.writeString(name);
        out.writeString(meetingCode);
        // The mutable call state is written after the Builder fields, so peerId and the flags
        // survive the trip between screens.
        out.writeString(peerId);
        out.writeInt(isBa ? 1 : 0);
        out.writeInt(inMeeting ? 1 : 0);
        out.writeInt(muted ? 1 : 0);
        out.writeInt(collectSavedLooks ? 1 : 0);
        out.writeInt(closeButtonVisible ? 1 : 0);
    }

    /**
     * Android rebuilds MeetingInfo from an intent extra through this static CREATOR field, found
     * by its name.
     */
    public static final Creator<MeetingInfo> CREATOR = new Creator<MeetingInfo>() {
        @Override
        public MeetingInfo createFromParcel(Parcel in) {
            return new MeetingInfo(in);
        }

        @Override
        public MeetingInfo[] newArray(int size) {
            return new MeetingInfo[size];
        }
    };

    /**
     * A field whose setter is never called stays null, false or 0. build checks nothing, so it
     * accepts any combination, such as a preview with neither a name nor a meeting code.
     */
    public static final class Builder {
        private String callId;
        private boolean guest;
        private boolean incoming;
        private long userId;
        private String sessionKey;
        private String displayName;
        private String brandId;
        private String defaultBrandId;
        private int type;
        private String brandName;
        private String brandLogo;
        private boolean freeCall;
        private String brandCode;
        private String liveChatUrl;
        private boolean preview;
        private String name;
        private String meetingCode;

        public Builder callId(String callId) {
            this.callId = callId;
            return this;
        }

        public Builder guest(boolean guest) {
            this.guest = guest;
            return this;
        }

        public Builder incoming(boolean incoming) {
            this.incoming = incoming;
            return this;
        }

        public Builder userId(long userId) {
            this.userId = userId;
            return this;
        }

        public Builder sessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder brandId(String brandId) {
            this.brandId = brandId;
            return this;
        }

        public Builder defaultBrandId(String defaultBrandId) {
            this.defaultBrandId = defaultBrandId;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder brandName(String brandName) {
            this.brandName = brandName;
            return this;
        }

        public Builder brandLogo(String brandLogo) {
            this.brandLogo = brandLogo;
            return this;
        }

        public Builder freeCall(boolean freeCall) {
            this.freeCall = freeCall;
            return this;
        }

        public Builder brandCode(String brandCode) {
            this.brandCode = brandCode;
            return this;
        }

        public Builder liveChatUrl(String liveChatUrl) {
            this.liveChatUrl = liveChatUrl;
            return this;
        }

        public Builder setPreview(boolean preview) {
            this.preview = preview;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setMeetingCode(String meetingCode) {
            this.meetingCode = meetingCode;
            return this;
        }

        public MeetingInfo build() {
            return new MeetingInfo(this);
        }
    }
}
