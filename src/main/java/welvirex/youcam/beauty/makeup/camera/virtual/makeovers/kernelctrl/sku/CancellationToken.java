package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

/** Asked between the stages of a SKU request whether it should stop. */
public interface CancellationToken {
    boolean isCancelled();
}
