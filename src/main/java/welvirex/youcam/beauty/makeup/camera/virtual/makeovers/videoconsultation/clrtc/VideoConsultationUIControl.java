package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc;

/** What the call's message handling asks of the call screen: a short note, and the teaching mode. */
public interface VideoConsultationUIControl {
    void showNote(int stringId);

    void hideNote();

    boolean isTeachMode();
}
