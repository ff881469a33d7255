package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.support.v4.app.Fragment;

/** A page of the consultation landing screen that calls brands: its tab tells it when it is seen. */
public abstract class BaseCallFragment extends Fragment {
    /** Reads the caller's coin balance again. */
    public abstract void refreshCredit();

    /** The page has been shown to the user. */
    public abstract void markSeen();
}
