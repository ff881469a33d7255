package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

/**
 * The live camera screen that the live demo opens on its own (LauncherFragment, when
 * LiveDemoConfigHelper asks to start the camera); the same screen as CameraActivity, shown in
 * landscape by its manifest entry.
 */
public class CameraLandscapeActivity extends CameraActivity {
}
