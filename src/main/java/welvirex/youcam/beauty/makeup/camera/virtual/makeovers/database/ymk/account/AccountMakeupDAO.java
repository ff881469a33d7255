package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.account;

public class AccountMakeupDAO {
}
