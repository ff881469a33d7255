/*
 * Holds lists of names per locale read from JSON and turns them into one JSON object keyed by
 * locale name. buildNameJson walks every LocaleEnum constant and takes the first trimmed string
 * from the list for that locale. Constants without a list of their own use def. Each non-blank
 * result is added to the JSON of a fresh LocaleText. Blank names are skipped, and a failure for
 * one locale is logged without stopping the others, so the object is still returned when every
 * locale fails inside the loop.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.model;

import android.text.TextUtils;

import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

import org.json.JSONObject;

@JsonModel
public class LocalizedNames {
    /**
     * Fallback list, read for any LocaleEnum constant that has no case of its own in
     * buildNameJson.
     */
    public final List<String> def = Collections.emptyList();
    public final List<String> enu = Collections.emptyList();
    public final List<String> cht = Collections.emptyList();
    public final List<String> chs = Collections.emptyList();
    public final List<String> jpn = Collections.emptyList();
    public final List<String> kor = Collections.emptyList();
    public final List<String> deu = Collections.emptyList();
    public final List<String> esp = Collections.emptyList();
    public final List<String> fra = Collections.emptyList();
    public final List<String> ita = Collections.emptyList();
    public final List<String> plk = Collections.emptyList();
    public final List<String> ptb = Collections.emptyList();
    public final List<String> ptg = Collections.emptyList();
    public final List<String> prt = Collections.emptyList();
    public final List<String> rus = Collections.emptyList();
    public final List<String> nld = Collections.emptyList();
    public final List<String> idn = Collections.emptyList();
    public final List<String> mys = Collections.emptyList();

    public final List<String> tha = Collections.emptyList();
    public final List<String> tur = Collections.emptyList();
    public final List<String> fas = Collections.emptyList();

    /**
     * Only code in this class can call this constructor directly, and it sets nothing, so each
     * list keeps its empty default until replaced.
     */
    private LocalizedNames() {}

    /**
     * Only the first entry of each list is used. For example, enu = ["  Rose ", "Rosa"] gives the
     * key "enu" the value "Rose", and "Rosa" is ignored.
     */
    public static JSONObject buildNameJson(LocalizedNames name) {
        final TemplateConsts.LocaleEnum[] values = TemplateConsts.LocaleEnum.values();
        // The result starts from this object rather than an empty one, so any key it already holds
        // stays unless a non-blank name overwrites it.
        final JSONObject localeText = new PanelDataCenter.LocaleText().toJson();
        for (TemplateConsts.LocaleEnum localeEnum : values) {
            String content;
            try {
                // Each case reads only the list whose field has the same name as the constant.
                // Adding a locale therefore needs both a field and a case, or its names silently
                // come from def.
                switch (localeEnum) {
                    case enu:
                        content = CollectionUtils.isEmpty(name.enu) ? "" : name.enu.get(0).trim();
                        break;
                    case cht:
                        content = CollectionUtils.isEmpty(name.cht) ? "" : name.cht.get(0).trim();
                        break;
                    case chs:
                        content = CollectionUtils.isEmpty(name.chs) ? "" : name.chs.get(0).trim();
                        break;
                    case fra:
                        content = CollectionUtils.isEmpty(name.fra) ? "" : name.fra.get(0).trim();
                        break;
                    case esp:
                        content = CollectionUtils.isEmpty(name.esp) ? "" : name.esp.get(0).trim();
                        break;
                    case ptb:
                        content = CollectionUtils.isEmpty(name.ptb) ? "" : name.ptb.get(0).trim();
                        break;
                    case deu:
                        content = CollectionUtils.isEmpty(name.deu) ? "" : name.deu.get(0).trim();
                        break;
                    case ita:
                        content = CollectionUtils.isEmpty(name.ita) ? "" : name.ita.get(0).trim();
                        break;
                    case jpn:
                        content = CollectionUtils.isEmpty(name.jpn) ? "" : name.jpn.get(0).trim();
                        break;
                    case kor:
                        content = CollectionUtils.isEmpty(name.kor) ? "" : name.kor.get(0).trim();
                        break;
                    case rus:
                        content = CollectionUtils.isEmpty(name.rus) ? "" : name.rus.get(0).trim();
                        break;
                    case tur:
                        content = CollectionUtils.isEmpty(name.tur) ? "" : name.tur.get(0).trim();
                        break;
                    case tha:
                        content = CollectionUtils.isEmpty(name.tha) ? "" : name.tha.get(0).trim();
                        break;
                    case prt:
                        content = CollectionUtils.isEmpty(name.prt) ? "" : name.prt.get(0).trim();
                        break;
                    case nld:
                        content = CollectionUtils.isEmpty(name.nld) ? "" : name.nld.get(0).trim();
                        break;
                    case plk:
                        content = CollectionUtils.isEmpty(name.plk) ? "" : name.plk.get(0).trim();
                        break;
                    case idn:
                        content = CollectionUtils.isEmpty(name.idn) ? "" : name.idn.get(0).trim();
                        break;
                    case mys:
                        content = CollectionUtils.isEmpty(name.mys) ? "" : name.mys.get(0).trim();
                        break;
                    case fas:
                        content = CollectionUtils.isEmpty(name.fas) ? "" : name.fas.get(0).trim();
                        break;
                    case ptg:
                        content = CollectionUtils.isEmpty(name.ptg) ? "" : name.ptg.get(0).trim();
                        break;
                    default:
                        content = CollectionUtils.isEmpty(name.def) ? "" : name.def.get(0).trim();
                        break;
                }

                // A name made only of spaces trims to "" and is not written, leaving the starting
                // object's entry for that key, if any, untouched.
                if (!TextUtils.isEmpty(content)) {
                    localeText.put(localeEnum.name(), content);
                }
            } catch (Throwable e) {
                // Catches Throwable, so a NullPointerException from a null list element or a null
                // name argument is logged with the locale name and the loop moves on to the next
                // constant.
                Log.error("IDC-Name", "[extractLookNameToJSON] error occur on assign a name to JSON from a field: " + localeEnum.name() + ", exception: " + e.getMessage(), e);
            }
        }

        return localeText;
    }
}
