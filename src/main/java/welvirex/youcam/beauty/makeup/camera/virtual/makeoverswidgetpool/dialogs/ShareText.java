package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

/**
 * Default messages put on shared photos, by where the photo was made.
 */
public final class ShareText {

    private ShareText() {
    }

    public static final class Source {
        private Source() {
        }

        public static final class Camera {
            public static final String MESSAGE = "Made with my makeup camera";

            private Camera() {
            }
        }
    }
}
