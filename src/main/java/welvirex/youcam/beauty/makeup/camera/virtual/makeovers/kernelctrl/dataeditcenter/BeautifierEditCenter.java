package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;

/**
 * The edits of the photo open in the editor: the edit state that the beautifier applies, the
 * source it develops from, the face the edits are fitted to, and whether they changed since the
 * last export.
 */
public final class BeautifierEditCenter {
    private static final BeautifierEditCenter INSTANCE = new BeautifierEditCenter();

    private DataEditHolder editState = new DataEditHolder();
    private DevelopSetting sourceData = new DevelopSetting();
    private boolean dirty;
    private boolean faceApplied;

    private BeautifierEditCenter() {
    }

    public static BeautifierEditCenter getInstance() {
        return INSTANCE;
    }

    public synchronized DataEditHolder getEditState() {
        return editState;
    }

    /** Takes the edit state of an image state (a copy), or an empty one for null; dirty marks it changed. */
    public synchronized void setEditState(DataEditHolder editState, boolean dirty) {
        this.editState = editState != null ? new DataEditHolder(editState) : new DataEditHolder();
        this.dirty = dirty;
    }

    public synchronized DevelopSetting getSourceData() {
        return sourceData;
    }

    public synchronized void setSourceData(DevelopSetting sourceData) {
        this.sourceData = sourceData;
    }

    /** Runs the beautifier on the current edit state. */
    public void submit(BeautifierTaskInfo taskInfo) {
        BeautifierManager.getInstance().applyWithProgress(getEditState(), taskInfo);
    }

    /** A new photo: no edits, no face yet. */
    public synchronized void reset() {
        editState = new DataEditHolder();
        sourceData = new DevelopSetting();
        dirty = false;
        faceApplied = false;
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** The edits of the image were exported: nothing left to save. */
    public synchronized void update(long imageId) {
        dirty = false;
    }

    public synchronized boolean isFaceApplied() {
        return faceApplied;
    }

    public synchronized void setFaceApplied(boolean faceApplied) {
        this.faceApplied = faceApplied;
    }

    /**
     * Fits the edits to a face as the engine found it (its rectangle and alignment points go to the
     * stylist; the engine stand-in takes no attributes or landmarks) and runs the beautifier with
     * the task.
     */
    public void setFaceInfo(FaceRect faceRect, FaceAlignData alignData, Object faceAttribute, Object faceLandmarks,
            boolean dirty, BeautifierTaskInfo taskInfo) {
        Stylist.getInstance().setFaceShape(faceRect, Stylist.getInstance().getFacePose());
        Stylist.getInstance().setAlignData(alignData, false);
        synchronized (this) {
            this.dirty = dirty;
            faceApplied = true;
        }
        submit(taskInfo);
    }

    /** The face found by the camera: its contour points are its landmarks. */
    public void applyFace(FaceRect faceRect, FaceAlignData alignData, Object contourData, Object attributeData,
            boolean dirty, BeautifierTaskInfo taskInfo) {
        setFaceInfo(faceRect, alignData, attributeData, contourData, dirty, taskInfo);
    }
}
