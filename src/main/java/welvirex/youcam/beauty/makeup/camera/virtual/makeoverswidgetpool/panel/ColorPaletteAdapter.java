package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel;

/**
 * Marks a feature panel whose effect is a colour palette: such a panel clears the stylist's
 * active mode on every image state change (EditingSessionPanel).
 */
public interface ColorPaletteAdapter {
}
