/*
 * Holds a named, ordered list of window strings, each encoded with the device font. A list is
 * built from a name, copied from another list or read from a JSON array. Generated names take the
 * form LIST_n and skip names the program already has. ensureSize trims or pads the list, and
 * getBytesCount sums the encoded sizes.
 */
package certa.vics.compiler;

import java.util.ArrayList;

import org.json.JSONArray;

//List of replacement-strings for windows
public class StringList {
    public final String Name;
    public final ArrayList<WindowString> Strings = new ArrayList<>();
    public int startAddress;

    public static boolean isEmpty(StringList sl) {
        if (sl == null) return true;
        if (sl.Strings.size() == 0) return true;
        return false;
    }

    public StringList(String name) {
        Name = name;
    }

    /**
     * Shared by every instance and never reset, so generated numbers keep rising across programs.
     */
    private static int COUNTER = 1;
    private static final String PREFIX = "LIST_";

    public StringList(StringList src, Program prg) {
        Name = newName(prg);
        Device dev = prg.device;
        // An empty or null source still yields one blank string, so a copy never comes out empty.
        if (!isEmpty(src)) {
            for (WindowString s : src.Strings)
                Strings.add(new WindowString(s.getSource(), dev.FONT, 6));
        } else
            Strings.add(new WindowString(null, dev.FONT, 6));
    }

    public StringList(JSONArray src, Program prg) {
        Name = newName(prg);
        Device dev = prg.device;
        for (int i = 0; i < src.length(); ++i)
            Strings.add(new WindowString(src.getString(i), dev.FONT, 6));
    }

    private String newName(Program prg) {
        String name = PREFIX + (COUNTER++);
        while (prg.containsStrings(name)) name = PREFIX + (COUNTER++);
        return name;
    }

    /**
     * Drops strings from the end or appends blank ones until the count equals size.
     */
    public void ensureSize(int size, Device dev) {
        while (Strings.size() > size)
            Strings.remove(Strings.size() - 1);
        while (Strings.size() < size)
            Strings.add(new WindowString(null, dev.FONT, 6));
    }

    public int count() {
        return Strings.size();
    }

    public int getBytesCount() {
        int size = 0;
        for (WindowString ws : Strings)
            size += ws.Bytes.length;
        return size;
    }

    public void saveToJSON(JSONArray jsa) {
        for (WindowString s : Strings)
            jsa.put(s.getSource());
    }

    public String toJsonString() {
        JSONArray ar = new JSONArray();
        saveToJSON(ar);
        return ar.toString();
    }
}
