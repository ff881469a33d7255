/*
 * Wraps look preparation as a Guava AsyncFunction so it can sit in a future chain, as in
 * AiBaTryLookEditAdapter. It turns a queried look into the DataEditCenter that the later styling
 * step uses. Only the look's guid is passed on, to LookApplyHelper.prepareOriginalLook.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import com.pf.ymk.model.YMKPrimitiveData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LookApplyHelper

internal class PrepareLookSettingFunction : AsyncFunction<YMKPrimitiveData.Look, DataEditCenter> {
    @Throws(Exception::class)
    override fun apply(input: YMKPrimitiveData.Look): ListenableFuture<DataEditCenter> {
        return prepareLookSettingAsync(input)
    }

    /**
     * The parameter is nullable, so a null look sends a null guid onward instead of failing here.
     */
    private fun prepareLookSettingAsync(primitive: YMKPrimitiveData.Look?): ListenableFuture<DataEditCenter> {
        return LookApplyHelper.prepareOriginalLook(primitive?.guid)
    }
}
