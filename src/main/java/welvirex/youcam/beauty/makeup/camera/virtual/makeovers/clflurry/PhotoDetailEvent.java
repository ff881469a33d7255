/*
 * Sends the YMK_Photo_Detail event with a mail value, a url and the guid entries of the current
 * edit state. PhotoDetailBuilder only holds the two strings. Its send() constructs the event,
 * which reads the beautifier's edit snapshot at that moment and merges everything into
 * defaultParams().
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

import java.util.Map;

public final class PhotoDetailEvent extends FlurryEvent {
    private PhotoDetailEvent(final PhotoDetailBuilder builder) {

        super("YMK_Photo_Detail", "1");

        Map<String, String> params = defaultParams();
        params.put("mail", builder.mail);
        params.put("url", builder.url);

        // Added last, so on a key clash the guid entries replace mail and url.
        addItemGuids(params);

        mergeParams(params);
    }

    private static void addItemGuids(final Map<String, String> params) {

        // Reads the snapshot when the event is built, not when the builder is created;
        // toGuidParams gets the current state and the "_item_guid" suffix.
        DataEditCenter data = BeautifierHolder.currentEditSnapshot();
        params.putAll(data.toGuidParams(data.getCurrentState(), "_item_guid"));
    }

    public static final class PhotoDetailBuilder {
        private final String mail;
        private final String url;

        public PhotoDetailBuilder(final String mail, final String url) {

            this.mail = mail;
            this.url = url;
        }

        public void send() {

            new PhotoDetailEvent(this).send();
        }
    }

    /**
     * Answers true to the base class's hasInitialSource query.
     */
    @Override
    boolean hasInitialSource() {
        return true;
    }

}
