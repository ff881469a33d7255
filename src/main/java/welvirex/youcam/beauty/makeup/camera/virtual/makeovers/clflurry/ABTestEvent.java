/*
 * Reports which skin-care tutorial variant the user is in. The builder turns an
 * ABTestSkinCareIntro into one key/value pair, and send builds the private event from it only when
 * that pair is not the shared empty sentinel. The event carries ver 1, that pair and the common
 * session params.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.util.Pair;

import java.util.HashMap;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest.ABTestController;

public class ABTestEvent extends FlurryEvent
{
    /**
     * This sentinel is compared by reference in send, so a separately built ("", "") pair would
     * still be sent.
     */
    private static final Pair<String, String> EMPTY_PAIR = new Pair("", "");

    private ABTestEvent(Pair<String, String> pair)
    {
        super("YMK_test_id");
        HashMap params = new HashMap();
        params.put("ver", "1");
        params.put((String)pair.first, (String)pair.second);
        addCommonParams(params);
    }

    public static final class ABTestEventBuilder
    {
        private final Pair<String, String> pair;

        public ABTestEventBuilder(ABTestController.ABTestSkinCareIntro intro)
        {
            // UNDEFINED gets the sentinel, which turns send into a no-op.
            if (intro == ABTestController.ABTestSkinCareIntro.UNDEFINED)
            {
                this.pair = ABTestEvent.EMPTY_PAIR;
                return;
            }
            this.pair = new Pair("skincare_tutorial", intro.getValue());
        }

        public void send()
        {
            if (this.pair != ABTestEvent.EMPTY_PAIR)
                new ABTestEvent(this.pair).send();
        }
    }
}
