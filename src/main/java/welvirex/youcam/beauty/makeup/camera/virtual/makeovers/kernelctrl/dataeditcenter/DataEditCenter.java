package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter;

/**
 * The edits made to a photo: the edit data of the features applied, whether they changed since the
 * last save, and whether they go into the user's look.
 */
public class DataEditCenter {
    private EditData editData;
    private boolean modified;
    private boolean saveToLook;

    public DataEditCenter() {
    }

    /** A copy: later changes to either side do not reach the other. */
    public DataEditCenter(DataEditCenter other) {
        editData = other.editData != null ? new EditData(other.editData) : null;
        modified = other.modified;
        saveToLook = other.saveToLook;
    }

    /** The edit data, or null when nothing is applied. */
    public EditData getEditData() {
        return editData;
    }

    public void setEditData(EditData editData) {
        this.editData = editData;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isSaveToLook() {
        return saveToLook;
    }

    public void setSaveToLook(boolean saveToLook) {
        this.saveToLook = saveToLook;
    }

    /** The features applied to one image. */
    public static class EditData {
        private final long imageId;

        public EditData(long imageId) {
            this.imageId = imageId;
        }

        public EditData(EditData other) {
            this.imageId = other.imageId;
        }

        public long getImageId() {
            return imageId;
        }
    }
}
