/*
 * Holds the library picker's serializable state: which view type is showing, starting as the album
 * view, and the id of the album being viewed, which stays null until it is set. Both fields are
 * written and read with Java's default field serialization.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.libraryviewfragment;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.TopBarFragment;

/**
 * The status of library picker
 */
public class Status implements Serializable {
    /**
     * A fixed stream version; if it changes, instances serialized under the old value fail to
     * deserialize before readObject runs.
     */
    private static final long serialVersionUID = 1L;

    private TopBarFragment.ViewType mViewType = TopBarFragment.ViewType.ALBUM_VIEW;

    public TopBarFragment.ViewType getViewType() {
        return mViewType;
    }

    public void setViewType(TopBarFragment.ViewType type) {
        mViewType = type;
    }

    //
    // Viewing Records in an album
    //

    private Long mAlbumId;

    /**
     * Returns null while no album has been set.
     */
    public Long getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(Long albumId) {
        mAlbumId = albumId;
    }

    /**
     * Uses the default field decoding; any exception raised while reading is caught here and not
     * rethrown to the caller.
     */
    private void readObject(ObjectInputStream in) {
        try {
            in.defaultReadObject();
        } catch (Exception e) {
        }
    }

    private void writeObject(ObjectOutputStream out) {
        try {
            out.defaultWriteObject();
        } catch (Exception e) {
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }
}
