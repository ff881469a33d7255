/*
 * Builds JavaScript calls for the consultation web page as WebBridge.Command objects. Each public
 * factory pairs a fixed page function name with its arguments. JsCommand renders them as a
 * "javascript:" script, and JsArgs formats each argument. A Boolean or Integer becomes a bare
 * literal, and anything else becomes an escaped single-quoted string. Commands hold only final
 * fields over an immutable argument list, so one can be built now and its script read later, as
 * often as needed.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import com.cyberlink.beautycircle.utility.js.WebBridge;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

/**
 * The factories only build the command object; the script text is produced each time getScript is
 * called.
 */
public final class ConsultationJsCommands {
    public static WebBridge.Command showQRCode(String url, String location) {
        // Example: showQRCode("a", "b") yields the script javascript:showQRCode('a','b').
        return new ConsultationJsCommands.JsCommand("showQRCode", new ConsultationJsCommands.JsArgs(url, location));
    }

    public static WebBridge.Command setSomeThing(String item, String data) {
        return new ConsultationJsCommands.JsCommand("setSomeThing", new ConsultationJsCommands.JsArgs(item, data));
    }

    public static WebBridge.Command setImage(String beforeImage, String lookImage) {
        return new ConsultationJsCommands.JsCommand("setImage", new ConsultationJsCommands.JsArgs(beforeImage, lookImage));
    }

    public static WebBridge.Command setAllCollage(String json, String loadingPath) {
        return new ConsultationJsCommands.JsCommand("setAllCollage", new ConsultationJsCommands.JsArgs(json, loadingPath));
    }

    public static WebBridge.Command setAllCollageOnline(String url, String loadingPath) {
        return new ConsultationJsCommands.JsCommand("setAllCollageOnline", new ConsultationJsCommands.JsArgs(url, loadingPath));
    }

    public static WebBridge.Command setAllCollageOnlineFailure() {
        // An empty JsArgs joins to nothing, so the script is
        // javascript:setAllCollageOnlineFailure().
        return new ConsultationJsCommands.JsCommand("setAllCollageOnlineFailure", new ConsultationJsCommands.JsArgs());
    }

    public static WebBridge.Command showQRCodeAlt(String url, String loadingPath) {
        // Calls the same page function, showQRCode, as showQRCode(url, location); for equal
        // strings the two factories produce identical scripts.
        return new ConsultationJsCommands.JsCommand("showQRCode", new ConsultationJsCommands.JsArgs(url, loadingPath));
    }

    /** Tells the page that the request of the element targetId failed. */
    public static WebBridge.Command failure(String targetId) {
        return new ConsultationJsCommands.JsCommand("failure", new ConsultationJsCommands.JsArgs(targetId));
    }

    /** Hands the page the collages' share urls (json) for the element targetId. */
    public static WebBridge.Command collageUrls(String urlsJson, String targetId) {
        return new ConsultationJsCommands.JsCommand("collageUrls", new ConsultationJsCommands.JsArgs(urlsJson, targetId));
    }

    public static WebBridge.Command uniqueId(String id) {
        return new ConsultationJsCommands.JsCommand("uniqueId", new ConsultationJsCommands.JsArgs(id));
    }

    public static WebBridge.Command stopGenerateQRCode(String url) {
        return new ConsultationJsCommands.JsCommand("stopGenerateQRCode", new ConsultationJsCommands.JsArgs(url));
    }

    public static WebBridge.Command isEU(String type, boolean state) {
        // The boolean goes out unquoted; isEU("x", true) renders as javascript:isEU('x',true).
        return new ConsultationJsCommands.JsCommand("isEU", new ConsultationJsCommands.JsArgs(type, state));
    }

    public static WebBridge.Command showFreeDialog(String model) {
        return new ConsultationJsCommands.JsCommand("showFreeDialog", new ConsultationJsCommands.JsArgs(model));
    }

    public static WebBridge.Command setIbonQRCode(String qrcodePath, String loadingPath) {
        return new ConsultationJsCommands.JsCommand("setIbonQRCode", new ConsultationJsCommands.JsArgs(qrcodePath, loadingPath));
    }

    public static WebBridge.Command closeDialog() {
        return new ConsultationJsCommands.JsCommand("closeDialog", new ConsultationJsCommands.JsArgs());
    }

    public static WebBridge.Command setLookDetail(String lookData) {
        return new ConsultationJsCommands.JsCommand("setLookDetail", new ConsultationJsCommands.JsArgs(lookData));
    }

    public static WebBridge.Command setLookDetailOnline(String modelName) {
        return new ConsultationJsCommands.JsCommand("setLookDetailOnline", new ConsultationJsCommands.JsArgs(modelName));
    }

    public static WebBridge.Command setLookDetailOnlineFailure() {
        return new ConsultationJsCommands.JsCommand("setLookDetailOnlineFailure", new ConsultationJsCommands.JsArgs());
    }

    public static WebBridge.Command setProductInfo(String skuGuid, int value) {
        // The int is passed as a numeric literal, so setProductInfo("g", 3) renders as
        // javascript:setProductInfo('g',3).
        return new ConsultationJsCommands.JsCommand("setProductInfo", new ConsultationJsCommands.JsArgs(skuGuid, value));
    }

    public static WebBridge.Command setAIRecommendSetting(String addressUrl, String eventPrefix, String eventEnv, String userGuid, String userEmail, int idle) {
        // The arguments keep this order on the page side: five quoted strings, then idle unquoted;
        // with idle 30 the script ends ...,30).
        return new ConsultationJsCommands.JsCommand("setAIRecommendSetting", new ConsultationJsCommands.JsArgs(addressUrl, eventPrefix, eventEnv, userGuid, userEmail, idle));
    }

    public static WebBridge.Command showWebPageQRCode(String webPageUrl, String eventPrefix, String eventEnv, int idle) {
        return new ConsultationJsCommands.JsCommand("showWebPageQRCode", new ConsultationJsCommands.JsArgs(webPageUrl, eventPrefix, eventEnv, idle));
    }

    public static WebBridge.Command returnToQRCode() {
        return new ConsultationJsCommands.JsCommand("returnToQRCode", new ConsultationJsCommands.JsArgs());
    }

    public static WebBridge.Command setEventPrefix(String eventPrefix) {
        return new ConsultationJsCommands.JsCommand("setEventPrefix", new ConsultationJsCommands.JsArgs(eventPrefix));
    }

    public static WebBridge.Command setEnv(String env) {
        return new ConsultationJsCommands.JsCommand("setEnv", new ConsultationJsCommands.JsArgs(env));
    }

    public static WebBridge.Command showPRpageBtn(String display) {
        return new ConsultationJsCommands.JsCommand("showPRpageBtn", new ConsultationJsCommands.JsArgs(display));
    }

    public static WebBridge.Command setVirtualTryOnType(String virtualtryontype) {
        return new ConsultationJsCommands.JsCommand("setVirtualTryOnType", new ConsultationJsCommands.JsArgs(virtualtryontype));
    }

    /**
     * Holds a function name and its arguments. Both are required non-null, and the constructor
     * throws NullPointerException otherwise. The name is written into the script unescaped, and
     * here it always comes from a string literal in one of the factories.
     */
    private static final class JsCommand implements WebBridge.Command {
        private final String name;
        private final ConsultationJsCommands.JsArgs args;

        private JsCommand(String name, ConsultationJsCommands.JsArgs args) {
            this.name = Objects.requireNonNull(name);
            this.args = Objects.requireNonNull(args);
        }

        @Override
        public String getScript() {
            // Shape is javascript:name(arg1,arg2,...); the arguments are comma-separated with no
            // spaces.
            return "javascript:" + this.name + "(" + this.args.toArgString() + ")";
        }
    }

    /**
     * Argument list for one call, formatted on demand by toArgString.
     */
    public static class JsArgs {
        private final List<Object> values;

        public JsArgs(Object... argValues) {
            // ImmutableList.copyOf rejects null elements with NullPointerException, so a null
            // argument fails here when the command is built rather than rendering as 'null'.
            this.values = ImmutableList.copyOf(argValues);
        }

        private String toArgString() {
            // Lists.transform is a lazy view, so the values are formatted again on every call;
            // Joiner then puts a bare comma between them.
            return Joiner.on(",").join(Lists.transform(this.values, new Function<Object, Object>() {
                @Override
                public Object apply(Object obj) {
                    return this.formatArg(obj);
                }

                // Booleans and integers are passed as JS literals, everything else as a quoted string
                public String formatArg(Object obj) {
                    if (obj instanceof Boolean) {
                        return String.valueOf((Boolean) obj);
                    } else {
                        // Only Boolean and Integer are checked, so a Long 5L or a Double goes
                        // through String.valueOf and is quoted, as '5'.
                        return obj instanceof Integer ? String.valueOf((Integer) obj) : "'" + escapeJsString(String.valueOf(obj)) + "'";
                    }
                }
            }));
        }

        /**
         * Escapes text for use inside a single-quoted JS string literal, one character at a time.
         * The buffer starts at length + 16 to leave room for a few escapes.
         */
        private static String escapeJsString(String value) {
            StringBuilder sb = new StringBuilder(value.length() + 16);
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    // A backslash is doubled so the page does not read it as the start of an
                    // escape sequence.
                    case '\\':
                        sb.append("\\\\");
                        break;
                    // An unescaped quote would end the literal early and let the rest of the text
                    // run as script.
                    case '\'':
                        sb.append("\\'");
                        break;
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    default:
                        if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '%' || c == '\u2028' || c == '\u2029') {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                        break;
                }
            }
            return sb.toString();
        }
    }
}
