/*
 * After a downloaded look template is parsed, records in AiBaCache a mapping from the requested
 * look id to the look id the template declares. Later calls to AiBaCache.getLookId with the
 * requested id then resolve to the stored look.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import com.pf.common.utility.CollectionUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.look.LookInfo
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache

class LookIdResolver(lookId: String): DownloadTaskFactory.ParsingListener {
    private val defaultLookId : String = lookId

    override fun onFinishedParsing(processResult: TemplateUtils.ProcessResult?) {
        if ( processResult != null && !CollectionUtils.isEmpty(processResult.lookInfos)){
            // Only the first parsed look is mapped; a null result or an empty look list leaves the
            // cache unchanged.
            val lookInfo = processResult.lookInfos[0] as LookInfo
            val templateLookId = lookInfo.getLookId()
            AiBaCache.instance.putLookId(defaultLookId, templateLookId)
        }
    }
}
