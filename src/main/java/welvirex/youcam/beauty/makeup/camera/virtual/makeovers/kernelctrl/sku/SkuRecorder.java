/*
 * Holds a fixed, ordered list of language names and answers whether every name in a given
 * collection is among them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** The languages whose SKU lists were last fetched; kept in the preferences. */
public final class SkuRecorder {
    private final List<String> languages;

    public SkuRecorder(Collection<String> languages) {
        // Copies the input and wraps it read-only, so later changes to the caller's collection
        // don't reach the recorder.
        this.languages = Collections.unmodifiableList(new ArrayList<>(languages));
    }

    public List<String> getLanguages() {
        return languages;
    }

    public boolean containsAll(Collection<String> names) {
        return languages.containsAll(names);
    }
}
