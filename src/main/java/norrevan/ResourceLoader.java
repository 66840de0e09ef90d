/*
 * Loads a pack of named byte arrays from two application resources. A text header holds the entry
 * count and then a name and size per entry, each value ended by a carriage return and one more
 * byte. A content file holds the entries back to back in header order. Each load replaces the
 * arrays, so only one pack is held at a time, and getResource looks entries up by exact name.
 */
package norrevan;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;

class ResourceLoader {

    /**
     * Parses decimal digits up to the carriage return, then skips one byte; for example, digits 1
     * and 2 give 1 * 10 + 2 = 12.
     */
    private int readInt(InputStream inputStream_)
            throws Exception {

        int i = 0;
        for (;;) {
            int i1 = inputStream_.read();
            if (i1 != 0xd) {
                i = i * 10 + i1 - 48;
            }
            if (i1 == 0xd) {
                break;
            }
        }
        inputStream_.read();
        return i;
    }

    private String readString(InputStream inputStream_)
            throws Exception {
        String string = "";
        for (;;) {
            int i = inputStream_.read();
            if (i != 0xd) {
                // Each byte becomes one char, so names are read as single-byte text.
                string += (char) i;
            }
            if (i == 0xd) {
                break;
            }
        }
        inputStream_.read();
        return string;
    }
    public int count;
    public String[] names;
    public int[] sizes;
    private byte[][] data;

    public ResourceLoader() {
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            data[i] = null;
        }
        data = null;
        sizes = null;
        names = null;
        System.gc();
    }

    /**
     * Any exception is printed and swallowed, leaving count and the arrays as far as reading got.
     */
    public void loadResources(String headFileName_, String contentFileName_) {
        int totalSize = 0;
        try {
            InputStream headStream = Connector.openInputStream("resource:" + headFileName_);
            count = readInt(headStream);
            names = new String[count];
            sizes = new int[count];
            data = new byte[count][];
            for (int i = 0; i < count; i++) {
                names[i] = readString(headStream);
                sizes[i] = readInt(headStream);
                data[i] = new byte[sizes[i]];
            }
            headStream.close();
            DataInputStream contentStream = Connector.openDataInputStream("resource:" + contentFileName_);
            for (int i = 0; i < count; i++) {
                contentStream.readFully(data[i], 0, sizes[i]);
                totalSize += sizes[i];
            }
            contentStream.close();
        } catch (Exception e) {
            System.out.println("Exception: " + e);
        }
    }

    /**
     * Linear search in header order: the first matching name wins, and a missing name prints a
     * message and returns null.
     */
    public byte[] getResource(String string_) {
        for (int i = 0; i < count; i++) {
            if (string_.equals(names[i])) {
                return data[i];
            }
        }
        System.out.println(string_ + " not found.");
        return null;
    }
}
