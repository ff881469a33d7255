/*
 * Formats GL draw inputs into verbose log lines. logOnDraw names the texture id and passes both
 * the vertex buffer and the texture-coordinate buffer through FloatBufferFormatter, which prints
 * every float up to the buffer's limit as a bracketed, comma-separated list.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import com.pf.common.utility.Log;

import java.nio.FloatBuffer;

public final class GlDebugLogs
{
    public static final class TextureDrawLogger
    {
        /**
         * The whole message string, including both fully read buffers, is built before Log.verbose
         * is called.
         */
        public static void logOnDraw(String tag, int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer)
        {
            Log.verbose(tag, "onDraw texture:" + texture
                    + " cubeBuffer:" + FloatBufferFormatter.format(cubeBuffer)
                    + " textureBuffer:" + FloatBufferFormatter.format(textureBuffer));
        }

        public static final class FloatBufferFormatter
        {
            public static String format(FloatBuffer floatBuffer)
            {
                final StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append('[');

                // Reads by absolute index from 0 to limit, so the position is ignored
                // and left unchanged; an empty buffer formats as "[]".
                if (floatBuffer.limit() > 0) {
                    // Example: a buffer with limit 3 holding 0, 1 and 0.5 formats as
                    // [0.0,1.0,0.5].
                    stringBuilder.append(floatBuffer.get(0));

                    for (int i = 1; i < floatBuffer.limit(); ++i) {
                        stringBuilder.append(',');
                        stringBuilder.append(floatBuffer.get(i));
                    }
                }

                stringBuilder.append(']');
                return stringBuilder.toString();

            }
        }
    }
}
