package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

/**
 * Receives the flings made over the live camera preview, so the shown panel can step to the next
 * or previous item.
 */
public interface FlingGestureListener {
    enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    void onFling(Direction direction);
}
