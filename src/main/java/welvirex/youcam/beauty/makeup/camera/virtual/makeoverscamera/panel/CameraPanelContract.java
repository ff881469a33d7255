package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

/**
 * The live camera's cached whole-camera panels (looks, looks pages, effects) as
 * LiveCategoryCtrl.getPanels() lists them.
 */
public interface CameraPanelContract {
}
