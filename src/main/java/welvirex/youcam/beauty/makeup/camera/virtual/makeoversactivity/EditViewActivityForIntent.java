package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

/**
 * The edit screen opened for another app's edit request (LibraryPickerActivityForIntent); the share
 * code tells it apart from the app's own edit screen.
 */
public class EditViewActivityForIntent extends EditViewActivity {
}
