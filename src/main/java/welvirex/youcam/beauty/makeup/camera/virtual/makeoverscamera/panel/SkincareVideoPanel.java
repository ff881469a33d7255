package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

/**
 * The live camera's SKINCARE category panel in a video consultation; it shows what the photo
 * camera's panel shows.
 */
public class SkincareVideoPanel extends SkincarePhotoPanel {
}
