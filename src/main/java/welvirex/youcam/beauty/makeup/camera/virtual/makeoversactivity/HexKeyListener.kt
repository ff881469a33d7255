/*
 * Limits typing to hexadecimal digits in either case. The activity installs it both as the key
 * listener and as an input filter.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity

import android.text.InputType
import android.text.method.NumberKeyListener

internal class HexKeyListener : NumberKeyListener() {

    override fun getAcceptedChars(): CharArray =
            "0123456789abcdefABCDEF".toCharArray()

    /**
     * A text keyboard class is needed because the letters a to f would be missing from a numeric
     * pad.
     */
    override fun getInputType(): Int =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
}
