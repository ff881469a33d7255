/*
 * Carries the live makeup state as a look GUID, a list of per-mode makeup entries and a skin-care
 * product. createReply builds the ack for the incoming action, and only an ENTER reply takes a
 * snapshot of that state from the LiveLookManager singleton and LiveMakeupDataProvider. applyLook
 * works the other way: it clears the current SKUs, applies either the look GUID or the makeup
 * entries, then sets the skin-care product. Both methods read or write the same shared singletons,
 * so the snapshot one side sends is what applyLook loads back.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload;

import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.MessageHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

public class LookSyncMessage extends ResponseMessage
{
    public String type;
    public String skuGuid;
    public String lookGuid;
    /**
     * Replies other than ENTER keep this as the immutable empty list. An ENTER reply gets a real
     * list only when there is no named current look and some modes are applied.
     */
    private List<MakeupInfoMessage.MakeupEntry> makeups;
    public SkinCareMessage.SkinCareProduct skinCare;

    @Override
    public ResponseMessage createReply(int errorCode)
    {
        // The reply's action is the ack paired with whichever action this message arrived with.
        MessageHelper.Action action = MessageHelper.Action.fromValue(this.action);

        LookSyncMessage m = new LookSyncMessage();
        m.action = action.ack;
        m.type = this.type;
        m.skuGuid = this.skuGuid;
        m.errorCode = errorCode;
        // Non-ENTER replies keep these empty defaults, so they carry no look state.
        m.lookGuid = "";
        m.makeups = Collections.emptyList();
        // Only ENTER replies report the current look, the applied makeups and the skin-care
        // product.
        if (action == MessageHelper.Action.ENTER)
        {
            Set<BeautyMode> modes = LiveLookManager.getInstance().getAppliedModes();
            YMKPrimitiveData.Look currentLook = LiveLookManager.getInstance().getCurrentLook();
            // A current look with a GUID takes priority, and its per-mode makeups are then not
            // reported. The GUID sent comes from getLookGuid(), not from currentLook.getGuid().
            if(currentLook != YMKPrimitiveData.Look.EMPTY && !TextUtils.isEmpty(currentLook.getGuid()))
            {
                m.lookGuid = LiveLookManager.getInstance().getLookGuid();
            }
            else if (!modes.isEmpty())
            {
                // The list is replaced before anything is added, because Collections.emptyList()
                // is immutable and add would throw UnsupportedOperationException.
                m.makeups = new ArrayList<>();
                for (BeautyMode mode : modes)
                {
                    String patternGuid = LiveLookManager.getInstance().getPatternGuid(mode);
                    String skuItemGuid = LiveLookManager.getInstance().getSkuItemGuid(mode);
                    // Template modes report the pattern GUID as the SKU item
                    if (SkuTemplateUtils.isPatternSku(mode))
                    {
                        skuItemGuid = patternGuid;
                    }

                    String type = mode.getFeatureType().toString();
                    SkuMetadata skuMetadata = LiveMakeupDataProvider.getSku(mode);
                    // A mode is skipped if it has no SKU item GUID after the template swap, or if
                    // it has no SKU metadata. So makeups can stay empty even when modes are
                    // applied.
                    if (TextUtils.isEmpty(skuItemGuid) || skuMetadata == null)
                    {
                        continue;
                    }

                    MakeupInfoMessage.MakeupEntry entry = new MakeupInfoMessage.MakeupEntry();
                    entry.patternGuid = patternGuid;
                    entry.type = type;
                    entry.skuItemGuid = skuItemGuid;
                    entry.subtype = skuMetadata.getSubType();
                    entry.skuGuid = skuMetadata.getGuid();

                    m.makeups.add(entry);
                }
            }

            // Skin care is reported apart from the look or makeups, and only prodId decides it;
            // brandId may still be empty.
            String prodId = LiveLookManager.getInstance().getSkinCareProductId();
            String brandId = LiveLookManager.getInstance().getSkinCareBrandId();
            if(!TextUtils.isEmpty(prodId))
            {
                SkinCareMessage.SkinCareProduct product = new SkinCareMessage.SkinCareProduct();
                product.brandId = brandId;
                product.prodId = prodId;
                m.skinCare = product;
            }
        }

        return m;
    }

    /**
     * Pushes a received state into the live camera. A non-empty lookGuid wins, and the makeups are
     * used only when lookGuid is empty. Each branch clears the current SKUs first and calls
     * applyMakeup(false) once at the end. Skin care is set afterwards in every case.
     */
    public void applyLook()
    {
        if(!TextUtils.isEmpty(lookGuid))
        {
            LiveMakeupDataProvider.clearCurrentSkus();
            LiveLookManager.getInstance().applyLook(lookGuid);
            LiveLookManager.getInstance().applyMakeup(false);
        }
        else if(!CollectionUtils.isEmpty((Collection) makeups))
        {
            LiveMakeupDataProvider.clearCurrentSkus();
            for (MakeupInfoMessage.MakeupEntry entry : makeups)
            {
                // An entry needs both skuGuid and skuItemGuid; entries missing either are ignored.
                if(TextUtils.isEmpty(entry.skuGuid) || TextUtils.isEmpty(entry.skuItemGuid))
                {
                    continue;
                }

                BeautyMode mode = BeautyMode.valueOfDeepLinkType(entry.type);
                // Each mode is reset before its SKU and GUIDs are loaded, so values left over from
                // the previous state don't carry into it.
                LiveLookManager.getInstance().resetMode(mode);
                LiveMakeupDataProvider.putSku(mode, SkuManager2.getInstance().getSku(entry.skuGuid, true));

                // This mirrors createReply: for template modes the sent skuItemGuid holds the
                // pattern GUID, so it is stored back as the pattern.
                if(SkuTemplateUtils.isPatternSku(mode))
                {
                    LiveLookManager.getInstance().setPatternGuid(mode, entry.skuItemGuid);
                }
                else
                {
                    LiveLookManager.getInstance().setPatternGuid(mode, entry.patternGuid);
                    LiveLookManager.getInstance().setSkuItemGuid(mode, entry.skuItemGuid);
                }

            }
            // Makeup is applied only once, after every entry is loaded, not once per mode.
            LiveLookManager.getInstance().applyMakeup(false);
        }

        // This runs even when neither a look nor makeups were applied.
        if(skinCare != null && !TextUtils.isEmpty(skinCare.prodId))
        {
            LiveLookManager.getInstance().setSkinCareProduct(skinCare.brandId, skinCare.prodId);
        }
    }
}
