package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status;

/**
 * Tells the panels that an image's history moved: to which state, from which, and how.
 */
public class ImageStateChangedEvent {
    /** How the history moved. */
    public enum ActionDirection {
        APPLY,
        FACE_CHANGED,
        APPLY_AFTER_FACE_CHANGED,
        UNDO,
        REDO,
    }

    private final long imageId;
    private final SessionState sessionState;
    private final SessionState previousState;
    private final ActionDirection direction;

    public ImageStateChangedEvent(long imageId, SessionState sessionState, SessionState previousState,
            ActionDirection direction) {
        this.imageId = imageId;
        this.sessionState = sessionState;
        this.previousState = previousState;
        this.direction = direction;
    }

    public long getImageId() {
        return imageId;
    }

    /** The state the image is now in. */
    public SessionState getSessionState() {
        return sessionState;
    }

    /** The state the image was in before. */
    public SessionState getPreviousState() {
        return previousState;
    }

    public ActionDirection getDirection() {
        return direction;
    }

    /** Whether the state starts afresh: no state came before it (a new image, or its edits cleared). */
    public boolean isReset() {
        return getPreviousState() == null;
    }

    /** Whether the event tells of the image being edited, with the state it is now in. */
    public boolean isStateValid() {
        return sessionState != null && imageId == StatusManager.getInstance().getImageId();
    }

    public boolean isUndoRedo() {
        return direction == ActionDirection.UNDO || direction == ActionDirection.REDO;
    }

    @Override
    public String toString() {
        return "imageId=" + imageId + ", direction=" + direction + ", state={ " + sessionState + " }";
    }
}
