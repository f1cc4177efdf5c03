/*
 * Encodes display text with the device font into a fixed-size byte buffer padded with the font's
 * space byte, showing underscores as spaces. It keeps the source text, and empty input becomes a
 * row of underscores.
 */
package certa.vics.compiler;

import certa.vics.Utils;
import certa.vics.lcd.LcdFont;

import java.util.Arrays;

public class WindowString {

    public WindowString(String src, LcdFont font, int size) {
        Bytes = new byte[size];
        Arrays.fill(Bytes, font.utf8CharToByte(' '));
        if (!Utils.strEmpty(src)) {
            font.encodeString(src.replace('_', ' '), Bytes);
            source = src;
        } else {
            // an empty string is kept as a row of underscores
            StringBuffer buf = new StringBuffer(size);
            for (int i = 0; i < size; i++) buf.append("_");
            source = buf.toString();
        }
    }

    public final byte[] Bytes;

    private final String source;
    public String getSource() { return source; }
}
