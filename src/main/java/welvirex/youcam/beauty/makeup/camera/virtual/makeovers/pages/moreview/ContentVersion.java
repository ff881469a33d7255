package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;

/**
 * The more pages' content version: the category list is asked for the content of this version,
 * the one of the templates the app reads.
 */
public final class ContentVersion {
    public static float contentVersion = TemplateUtils.TEMPLATE_VERSION;

    private ContentVersion() {
    }
}
