package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

/** The outcome of a SKU request: its value, or the error that stopped it. */
public final class SkuResult<T> {
    private final T value;
    private final Throwable error;

    public SkuResult(T value) {
        this.value = value;
        this.error = null;
    }

    public SkuResult(Throwable error) {
        this.value = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getValue() {
        return value;
    }

    public Throwable getError() {
        return error;
    }
}
