/*
 * Carries JSON data through the clipboard as plain text tagged with MAGIC and a one-letter type
 * code, so getData returns only data of the requested kind. putData writes to the system clipboard
 * from Toolkit, while getData reads MainFrame.clipboard.
 */
package certa.vics.ide;

import certa.vics.Utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.json.JSONObject;

public final class ClipboardUtils {

    private ClipboardUtils() { }

    /**
     * The text layout is MAGIC, then the type character, then the JSON text, for example
     * "ViCS7w{...}".
     */
    static final String MAGIC = "ViCS7";
    public static final char
            TYPE_FBD = 'b',
            TYPE_WINDOWS = 'w',
            TYPE_VARS = 'v';


    public static void putData(JSONObject data, char dataType) {
        final String s = MAGIC + dataType + data.toString();
        final Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        c.setContents(new VicsTransferable(s), null);
    }

    /**
     * Returns null if there is no string content, the prefix or type character does not match, or
     * anything throws. A bare "ViCS7" fails at charAt, and that failure is caught and reported
     * here too.
     */
    public static JSONObject getData(char dataType) {
        String s = null;
        try {
            Transferable tr = MainFrame.clipboard.getContents(null);
            if (tr.isDataFlavorSupported(VicsTransferable.dataFlavor)) {
                s = (String) tr.getTransferData(VicsTransferable.dataFlavor);
            }
            int offset = MAGIC.length();
            if (Utils.strEmpty(s) || !s.startsWith(MAGIC) || s.charAt(offset) != dataType)
                return null;
            // offset + 1 skips the type character and leaves only the JSON text.
            return new JSONObject(s.substring(offset + 1));
        } catch (Throwable t) {
            Utils.ProcessException(t, false);
        }
        return null;
    }

    /**
     * Offers only the standard string flavor, so other programs see the tagged text as plain text.
     */
    public static class VicsTransferable implements Transferable {

        public static final DataFlavor dataFlavor = DataFlavor.stringFlavor;
        private final DataFlavor[] flavors = { dataFlavor };
        private String data = "";

        public VicsTransferable(String data) {
            this.data = data;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            if (flavor != null) {
                return flavor.equals(flavors[0]);
            }
            return false;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // Returns a copy so callers cannot replace the stored flavor.
            return flavors.clone();
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (flavor.equals(flavors[0]))
                return data;
            else
                throw new UnsupportedFlavorException(flavor);
        }
    }
}
