package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging;

/**
 * What a looks-page item stands for: a built-in, downloaded or premium look, a makeup
 * collection, a shop or video-consultation look, the original (no makeup) item, a placeholder or a divider.
 */
public enum LookType {
    BUILT_IN, DOWNLOADED, PREMIUM, MAKEUP_COLLECTION, SHOP, VIDEO_CONSULTATION, ORIGINAL, PLACEHOLDER, DIVIDER
}
