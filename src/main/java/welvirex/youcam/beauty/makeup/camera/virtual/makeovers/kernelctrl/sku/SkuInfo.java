package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import org.json.JSONObject;

import java.io.File;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/**
 * A downloaded SKU as the panels read it: its metadata, its image zip (unpacked next to it), its
 * DFP zip, and its display texts and resources from the server's extra info.
 */
public class SkuInfo {
    /** Stands for a zip that the SKU does not have. */
    public static final File NO_FILE = new File("");

    /** What the SKU's button does; the server names one, UNDEFINED when it names none we know. */
    public enum ButtonAction {
        UNDEFINED
    }

    public enum ButtonImage {
        UNDEFINED
    }

    private final SkuMetadata metadata;
    private final File imageZip;
    private final File dfpZip;
    private final JSONObject extraInfo;

    public SkuInfo(SkuMetadata metadata, File imageZip, File dfpZip, JSONObject extraInfo) {
        this.metadata = metadata;
        this.imageZip = imageZip;
        this.dfpZip = dfpZip;
        this.extraInfo = extraInfo != null ? extraInfo : new JSONObject();
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }

    public File getImageZip() {
        return imageZip;
    }

    public File getDfpZip() {
        return dfpZip;
    }

    /** A text of the server's extra info. */
    public String getInfoValue(String key) {
        return extraInfo.optString(key);
    }

    private String entry(String group, String name) {
        final JSONObject values = extraInfo.optJSONObject(group);
        return values != null ? values.optString(name) : "";
    }

    public String getTitle() {
        return getInfoValue("title");
    }

    public String getDescription() {
        return getInfoValue("description");
    }

    public String getSubtitle() {
        return getInfoValue("subtitle");
    }

    public PanelDataCenter.LocaleText getThumbnail() {
        return new PanelDataCenter.LocaleText(getInfoValue("thumbnail"));
    }

    public String getTag() {
        return getInfoValue("tag");
    }

    public String getIcon() {
        return getInfoValue("icon");
    }

    public String getLabel() {
        return getInfoValue("label");
    }

    public String getColor() {
        return getInfoValue("color");
    }

    public PanelDataCenter.LocaleText getPanel() {
        return new PanelDataCenter.LocaleText(getInfoValue("panel"));
    }

    public PanelDataCenter.LocaleText getBanner() {
        return new PanelDataCenter.LocaleText(getInfoValue("banner"));
    }

    public String getHint() {
        return getInfoValue("hint");
    }

    public String getDetail() {
        return getInfoValue("detail");
    }

    public String getDisplayName() {
        return getInfoValue("displayName");
    }

    /** The SKU's own name, shown where the server gives no display name. */
    public String getDefaultName() {
        return metadata.getName();
    }

    /** The title, or the SKU's own name where the server gives none. */
    public String getDefaultTitle() {
        return getTitle().isEmpty() ? metadata.getName() : getTitle();
    }

    public String getStyleName() {
        return getInfoValue("styleName");
    }

    public String getStyleDescription() {
        return getInfoValue("styleDescription");
    }

    public String getAttribute(String id) {
        return entry("attributes", id);
    }

    public String getProperty(String id) {
        return entry("properties", id);
    }

    public String getResource(String name) {
        return entry("resources", name);
    }

    public String getFileUrl(String name) {
        return entry("files", name);
    }

    /** An image of the image zip, which is unpacked into the folder named after the zip. */
    public String getImagePath(String imageName) {
        if (imageZip == NO_FILE) {
            return "";
        }
        final String zip = imageZip.getPath();
        final String folder = zip.endsWith(".zip") ? zip.substring(0, zip.length() - 4) : zip;
        return new File(folder, imageName).getPath();
    }

    public ButtonAction getButtonAction() {
        return ButtonAction.UNDEFINED;
    }

    public ButtonImage getButtonImage() {
        return ButtonImage.UNDEFINED;
    }

    public boolean hasOption(String name) {
        final org.json.JSONArray options = extraInfo.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            if (name.equals(options.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFeature(String name) {
        final org.json.JSONArray features = extraInfo.optJSONArray("features");
        for (int i = 0; features != null && i < features.length(); i++) {
            if (name.equals(features.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
