package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.look;

/** One row of the Look table: a look's GUID and the makeup item it was downloaded as (0 if none). */
public class LookInfo {

    public final String guid;
    private final long makeupItemId;

    public LookInfo(String guid, long makeupItemId) {
        this.guid = guid;
        this.makeupItemId = makeupItemId;
    }

    public String getLookId() {
        return guid;
    }

    public long getMakeupItemId() {
        return makeupItemId;
    }
}
