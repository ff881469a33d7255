package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

/** What a touch on the photo viewer does: pan and zoom, or paint the hair-dye mask. */
public enum EditModeState {
    NONE,
    HAIR_DYE_BRUSH
}
