package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.notice;

public class NoticeMetadata {
}
