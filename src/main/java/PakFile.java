import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource archive in the jar: a plain tar file (the build packs each folder of
 * src/main/pak into one), read into memory at once. Entries are named as the callers
 * pass them, with or without the leading '/' ("/m.i" finds the entry "m.i"); names are
 * the tar header's (up to 100 characters, no long-name extensions).
 */
public class PakFile {

    /** Size of a tar header and of the blocks that the data is padded to */
    static final int BLOCK = 512;

    /** The whole archive */
    byte[] data;
    /** Entry names (no leading '/'), where their data starts, and how long it is */
    String[] names;
    int[] offsets;
    int[] sizes;

    /**
     * Called once before any pak is opened; the paks need nothing shared
     */
    public static void init() {
    }

    /**
     * Reads the archive resource name; load: read it at once (always done). A missing or
     * broken archive leaves the pak empty.
     */
    public PakFile(String name, boolean load) {
        names = new String[0];
        offsets = new int[0];
        sizes = new int[0];
        try {
            InputStream in = getClass().getResourceAsStream(name);
            if (in == null) {
                System.out.println("no pak " + name);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            data = out.toByteArray();
            readEntries();
        } catch (IOException e) {
            System.out.println("pak " + name + ": " + e);
        }
    }

    /**
     * Lists the regular files: name at 0..99, octal size at 124..135, type at 156
     * ('0' or NUL = file); data follows the header, padded to 512 bytes
     */
    private void readEntries() throws IOException {
        int count = 0;
        for (int pass = 0; pass < 2; pass++) {
            int pos = 0;
            count = 0;
            while (pos + BLOCK <= data.length && data[pos] != 0) {
                int size = (int) octal(pos + 124, 12);
                byte type = data[pos + 156];
                if (type == '0' || type == 0) {
                    if (pass == 1) {
                        int len = 0;
                        while (len < 100 && data[pos + len] != 0) {
                            len++;
                        }
                        names[count] = new String(data, pos, len, "UTF-8");
                        offsets[count] = pos + BLOCK;
                        sizes[count] = size;
                    }
                    count++;
                }
                pos += BLOCK + (size + BLOCK - 1) / BLOCK * BLOCK;
            }
            if (pass == 0) {
                names = new String[count];
                offsets = new int[count];
                sizes = new int[count];
            }
        }
    }

    /** An octal number in ASCII, ended by a space or NUL */
    private long octal(int pos, int len) {
        long value = 0;
        for (int i = pos; i < pos + len; i++) {
            int c = data[i];
            if (c >= '0' && c <= '7') {
                value = value * 8 + c - '0';
            } else if (c != ' ' || value > 0) {
                break;
            }
        }
        return value;
    }

    /**
     * The index of the entry, or -1
     */
    public int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A copy of the entry's bytes, or null
     */
    public byte[] readFile(String name) {
        int i = indexOf(name);
        if (i < 0) {
            System.out.println("no file " + name);
            return null;
        }
        byte[] bytes = new byte[sizes[i]];
        System.arraycopy(data, offsets[i], bytes, 0, sizes[i]);
        return bytes;
    }

    /**
     * The entry as UTF-8 text, or null
     */
    public String readText(String name) {
        byte[] bytes = readFile(name);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return new String(bytes);
        }
    }

    /**
     * A stream over the entry's bytes, or null
     */
    public InputStream openStream(String name) {
        int i = indexOf(name);
        if (i < 0) {
            return null;
        }
        return new ByteArrayInputStream(data, offsets[i], sizes[i]);
    }

    /**
     * The entry decoded as a picture (PNG), or null
     */
    public Image loadImage(String name) {
        byte[] bytes = readFile(name);
        if (bytes == null) {
            return null;
        }
        return Image.createImage(bytes, 0, bytes.length);
    }
}
