/*
 * Parses a JSON template response with Gson and pulls the makeup patterns out of it. Each payload
 * field starts as a shared placeholder instance, so a pattern counts as present only when parsing
 * put a different object there. getPatterns keeps, in response order, each pattern whose item has
 * a non-empty id, a payload, a non-placeholder pattern and a non-empty attr_guid.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import android.text.TextUtils;

import com.pf.common.gson.GsonHelper;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.model.ItemTemplate;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.model.MakeupTemplate;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.model.ThumbnailItem;

public class TemplateApi {
    public static TemplateResponse parseResponse(String json) {
        return GsonHelper.GSON.fromJson(json, TemplateApi.TemplateResponse.class);
    }

    @JsonModel
    static class TemplatePayload {
        /**
         * hasPattern compares by identity, so these defaults let it tell a parsed pattern from an
         * absent one.
         */
        final MakeupTemplate pattern = MakeupTemplate.instance;
        final ItemTemplate palette = ItemTemplate.instance;
        final ThumbnailItem texture = ThumbnailItem.instance;

        TemplatePayload() {
        }

        boolean hasPattern() {
            return this.pattern != MakeupTemplate.instance;
        }
    }

    @JsonModel
    public static class TemplateItem {
        /**
         * These defaults survive when the JSON lacks the field. A JSON null can still set either
         * field to null, which getPatterns checks for.
         */
        final String id;
        final TemplatePayload payload;

        public TemplateItem() {
            this.id = "";
            this.payload = new TemplatePayload();
        }
    }

    @JsonModel
    public static class TemplateResponse {
        List<TemplateItem> result;

        public TemplateResponse() {
        }

        private boolean isResultEmpty() {
            return CollectionUtils.isEmpty(this.result);
        }

        public List<MakeupTemplate> getPatterns() {
            // A null or empty result gives an immutable empty list. Otherwise a new mutable list
            // is returned, which may still be empty.
            if (this.isResultEmpty()) {
                return Collections.emptyList();
            } else {
                List<MakeupTemplate> res = new ArrayList<>();
                Iterator<TemplateItem> iterator = this.result.iterator();

                while (iterator.hasNext()) {
                    TemplateItem item = iterator.next();
                    // item.payload.pattern is null only when the JSON set it to null, because it
                    // otherwise holds the placeholder.
                    if (!TextUtils.isEmpty(item.id) && item.payload != null && item.payload.pattern != null) {
                        MakeupTemplate pattern = item.payload.pattern;
                        String attr_guid = pattern.attr_guid;
                        if (item.payload.hasPattern() && !TextUtils.isEmpty(attr_guid)) {
                            res.add(pattern);
                        }
                    }
                }

                return res;
            }
        }
    }
}
