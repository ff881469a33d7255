/*
 * Describes one beautifier edit task in two parts: request flags and results. The request flags
 * are set through the fluent Builder and frozen into final fields when built. The results
 * (applied, globalChanged, resultBuffer) are mutable and are filled in by whatever runs the task.
 * Builder defaults are all flags false, buffer type VENUS, look guid empty and face index -1.
 * Stylist.applyStyle waits for the beautifier to report back the very same instance it passed in,
 * so task identity matters.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;

/**
 * What one photo-edit task asks of BeautifierManager (export or preview apply, result buffer,
 * history, full engine refresh, look, face update...), and what it got back (applied, result
 * buffer, global change). Built with {@link #builder()}.
 */
public class BeautifierTaskInfo {

    /**
     * The result buffer type is VENUS unless Builder.setFaceIndex switched the task to ACCESSORY;
     * no other builder call changes it.
     */
    public enum ResultBufferType {
        VENUS, ACCESSORY
    }

    private final boolean export;
    private final boolean outputBuffer;
    private final ResultBufferType resultBufferType;
    private final boolean preview;
    private final boolean history;
    private final boolean fullUpdate;
    private final boolean apply;
    private final boolean look;
    private final String lookGuid;
    private final boolean updateFace;
    private final boolean lowQuality;
    private final boolean accessory;
    /**
     * This stays -1 unless Builder.setFaceIndex was called, and that call also sets accessory to
     * true.
     */
    private final int faceIndex;
    private final boolean watermark;
    private final boolean markCurrent;
    private final boolean markPrevious;
    private final boolean reset;

    /**
     * These result fields are not set by the builder; they start as false, false and null, and the
     * code that runs the task writes them through the setters below.
     */
    private boolean applied;
    private boolean globalChanged;
    private ViewBuffer resultBuffer;

    /**
     * This constructor is package-private, so outside code builds tasks through builder(); it
     * copies each request field from the builder, and later builder calls do not reach an instance
     * already built.
     */
    BeautifierTaskInfo(Builder builder) {
        export = builder.export;
        outputBuffer = builder.outputBuffer;
        resultBufferType = builder.resultBufferType;
        preview = builder.preview;
        history = builder.history;
        fullUpdate = builder.fullUpdate;
        apply = builder.apply;
        look = builder.look;
        lookGuid = builder.lookGuid;
        updateFace = builder.updateFace;
        lowQuality = builder.lowQuality;
        accessory = builder.accessory;
        faceIndex = builder.faceIndex;
        watermark = builder.watermark;
        markCurrent = builder.markCurrent;
        markPrevious = builder.markPrevious;
        reset = builder.reset;
    }

    /**
     * The copy takes the result fields too, and shares the same ViewBuffer reference rather than a
     * new buffer. Because Stylist.applyStyle compares results by identity, a copy handed back as a
     * result would not complete that future.
     */
    public BeautifierTaskInfo(BeautifierTaskInfo other) {
        export = other.export;
        outputBuffer = other.outputBuffer;
        resultBufferType = other.resultBufferType;
        preview = other.preview;
        history = other.history;
        fullUpdate = other.fullUpdate;
        apply = other.apply;
        look = other.look;
        lookGuid = other.lookGuid;
        updateFace = other.updateFace;
        lowQuality = other.lowQuality;
        accessory = other.accessory;
        faceIndex = other.faceIndex;
        watermark = other.watermark;
        markCurrent = other.markCurrent;
        markPrevious = other.markPrevious;
        reset = other.reset;
        applied = other.applied;
        globalChanged = other.globalChanged;
        resultBuffer = other.resultBuffer;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** An export task renders the full-size image; otherwise the preview is applied. */
    public boolean isExport() {
        return export;
    }

    /** The task hands its result buffer back (and fails on export errors). */
    public boolean hasOutputBuffer() {
        return outputBuffer;
    }

    public ResultBufferType getResultBufferType() {
        return resultBufferType;
    }

    /** The view engine shows the result when the task finishes. */
    public boolean isPreview() {
        return preview;
    }

    public boolean shouldSaveHistory() {
        return history;
    }

    /** The engine's cached data is rebuilt before applying. */
    public boolean isFullUpdate() {
        return fullUpdate;
    }

    public boolean isApply() {
        return apply;
    }

    public boolean isLookApplied() {
        return look;
    }

    public String getLookGuid() {
        return lookGuid;
    }

    /** All aligned face points replace the current ones. */
    public boolean isUpdateFace() {
        return updateFace;
    }

    public boolean isLowQuality() {
        return lowQuality;
    }

    /** The source is built for an accessory (of the face at getFaceIndex()). */
    public boolean isAccessory() {
        return accessory;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public boolean isWatermark() {
        return watermark;
    }

    public boolean isMarkCurrent() {
        return markCurrent;
    }

    public boolean isMarkPrevious() {
        return markPrevious;
    }

    public boolean isReset() {
        return reset;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public boolean isGlobalChanged() {
        return globalChanged;
    }

    public void setGlobalChanged(boolean globalChanged) {
        this.globalChanged = globalChanged;
    }

    public ViewBuffer getResultBuffer() {
        return resultBuffer;
    }

    public void setResultBuffer(ViewBuffer resultBuffer) {
        this.resultBuffer = resultBuffer;
    }

    public static final class Builder {
        private boolean export;
        private boolean outputBuffer;
        /**
         * VENUS is the default for every task that never calls setFaceIndex.
         */
        private ResultBufferType resultBufferType = ResultBufferType.VENUS;
        private boolean preview;
        private boolean history;
        private boolean fullUpdate;
        private boolean apply;
        private boolean look;
        /**
         * This starts empty; lookGuid(...) stores whatever it is given without checking it.
         */
        private String lookGuid = "";
        private boolean updateFace;
        private boolean lowQuality;
        private boolean accessory;
        /**
         * A value of -1 means no accessory face was chosen.
         */
        private int faceIndex = -1;
        private boolean watermark;
        private boolean markCurrent;
        private boolean markPrevious;
        private boolean reset;

        public Builder export() {
            export = true;
            return this;
        }

        public Builder outputBuffer() {
            outputBuffer = true;
            return this;
        }

        public Builder withPreview() {
            preview = true;
            return this;
        }

        public Builder withHistory() {
            history = true;
            return this;
        }

        /**
         * This only clears the history flag, so call order decides the outcome:
         * withDefaults().skipHistory() ends with history false, while skipHistory().withDefaults()
         * ends with it true.
         */
        public Builder skipHistory() {
            history = false;
            return this;
        }

        public Builder withFullUpdate() {
            fullUpdate = true;
            return this;
        }

        public Builder apply() {
            apply = true;
            return this;
        }

        public Builder look() {
            look = true;
            return this;
        }

        public Builder lookGuid(String guid) {
            lookGuid = guid;
            return this;
        }

        public Builder setUpdateFace() {
            updateFace = true;
            return this;
        }

        public Builder lowQuality() {
            lowQuality = true;
            return this;
        }

        /** An accessory task: its source is built for the accessory of this face. */
        public Builder setFaceIndex(int index) {
            // The index is stored unchecked, and the accessory flag and ACCESSORY buffer type are
            // set together with it; the builder offers no call to undo them. For example,
            // setFaceIndex(0) yields faceIndex 0, accessory true and type ACCESSORY.
            faceIndex = index;
            accessory = true;
            resultBufferType = ResultBufferType.ACCESSORY;
            return this;
        }

        public Builder withWatermark() {
            watermark = true;
            return this;
        }

        public Builder markCurrent() {
            markCurrent = true;
            return this;
        }

        public Builder markPrevious() {
            markPrevious = true;
            return this;
        }

        public Builder reset() {
            reset = true;
            return this;
        }

        /** The usual edit: applied, shown and recorded in the session history. */
        public Builder withDefaults() {
            // This only adds the apply, preview and history flags and resets nothing. For example,
            // export().withDefaults() yields a task with export, apply, preview and history all
            // true.
            return apply().withPreview().withHistory();
        }

        /**
         * Each call makes a new instance from the builder's current flags, so one builder can
         * produce several tasks that differ by the calls made between builds.
         */
        public BeautifierTaskInfo build() {
            return new BeautifierTaskInfo(this);
        }
    }
}
