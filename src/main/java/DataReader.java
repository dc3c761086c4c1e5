import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Parses brace-delimited integer lists from a character stream into nested Vectors whose innermost
 * lists become short arrays.
 */
public final class DataReader extends InputStreamReader {
    private char lastBrace = '{';
    private char currentChar = '\0';

    public DataReader(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Discards everything before the first '{'; parseValue then starts with that brace as the
     * current char.
     */
    private Object readRoot(boolean flag) throws IOException {
        this.currentChar = (char) 0;
        this.currentChar = readChar();
        this.lastBrace = '{';
        while (this.currentChar != '{') {
            this.currentChar = readChar();
        }
        return parseValue();
    }

    /**
     * Reads one brace group after its '{'. A group closed straight after numbers becomes short[];
     * a group closed after a nested group comes back as a Vector of its children. lastBrace is
     * shared across the recursion and holds the last brace seen.
     */
    private Object parseValue() throws IOException {
        int val = 0;
        int sign = 1; // used for +/-
        boolean isNumber = false; // tracks if we read a number
        Vector vector = new Vector();

        while (true) {
            // Capture open/close
            if (isCloseBrace(currentChar) || isOpenBrace(currentChar)) {
                lastBrace = currentChar;
            }

            currentChar = readChar();

            // If not number char, and we were in a number, add it
            if (!isNumberChar(currentChar) && isNumber) {
                vector.addElement(new NumberNode(this, val));
                isNumber = false;
            }

            // Delimiters reset state
            char c = currentChar;
            // Only an ASCII or full-width comma, or '}', clears the accumulator and sign; any
            // other separator between two numbers leaves them as they were.
            if (c == ',' || c == '\uff0c' || isCloseBrace(currentChar)) {
                val = 0;
                sign = 1;
            }

            // Parse digits / signs
            if (isNumberChar(currentChar)) {
                if (currentChar != '-') {
                    isNumber = true;
                    // The sign multiplies every digit, so "-12" gives -1, then -1*10 - 2 = -12.
                    val = (val * 10) + (sign * Character.digit(currentChar, 10));
                } else {
                    sign = -1;
                }
            }

            if (isOpenBrace(currentChar)) {
                vector.addElement(parseValue());
            } else if (isCloseBrace(currentChar)) {
                if (isOpenBrace(lastBrace)) {
                    short[] arr = new short[vector.size()];
                    for (int i = 0; i < arr.length; i++) {
                        // The cast wraps values outside the short range, e.g. 40000 becomes
                        // -25536. An empty "{}" yields a zero-length array.
                        arr[i] = (short) ((NumberNode) vector.elementAt(i)).value;
                    }
                    return arr;
                }
                return vector;
            }
        }
    }

    /** The next char; a stream that ends before the last '}' throws EOFException. */
    private char readChar() throws IOException {
        int c = read();
        if (c == -1) {
            throw new EOFException();
        }
        return (char) c;
    }

    private static boolean isNumberChar(char c) {
        return Character.isDigit(c) || c == '-';
    }

    private static boolean isOpenBrace(char c) {
        return c == '{';
    }

    private static boolean isCloseBrace(char c) {
        return c == '}';
    }

    private static int sizeOf(Object obj) {
        return ((Vector) obj).size();
    }

    private static Object elementAt(Object obj, int i) {
        return ((Vector) obj).elementAt(i);
    }

    /**
     * Expects exactly three brace levels. On any exception the trace is printed and result comes
     * back as far as it was filled: null if the root failed, otherwise with unfilled slots left
     * null.
     */
    public final short[][][] readShort3D() {
        short[][][] result = null;

        try {
            Object o = readRoot(false);

            result = new short[sizeOf(o)][][];
            for (short i = 0; i < result.length; i++) {
                result[i] = new short[sizeOf(elementAt(o, i))][];
                for (short j = 0; j < result[i].length; j++) {
                    result[i][j] = (short[]) elementAt(elementAt(o, i), j);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects two brace levels; failures are handled as in readShort3D.
     */
    public final short[][] readShort2D() {
        short[][] result = null;

        try {
            Object o = readRoot(false);
            result = new short[sizeOf(o)][];
            for (short i = 0; i < result.length; i++) {
                result[i] = (short[]) elementAt(o, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads rows of quoted strings. Entries must not contain '"' or '}', since quotes delimit
     * entries and every '}' is counted as a row.
     */
    public static String[][] readStringTable(String path) {
        String data = readResource(path).trim();

        int rows = 0;
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '}') {
                rows++;
            }
        }
        rows--; // the outermost closing brace is not a row

        Vector[] vecs = new Vector[rows];
        for (int i = 0; i < vecs.length; i++) {
            vecs[i] = new Vector();
        }

        int pos = data.indexOf('"') + 1;
        int row = 0;

        while (pos < data.length()) {
            int next = data.indexOf('"', pos);
            String entry = data.substring(pos, next).trim();
            vecs[row].addElement(entry);

            // A '}' right after the closing quote ends the row; the next entry starts after the
            // following quote, or the loop ends if none remains.
            if (data.charAt(next + 1) == '}') {
                row++;
                int after = data.indexOf('"', next + 1);
                if (after == -1) {
                    pos = data.length() + 1;
                } else {
                    pos = after + 1;
                }
            } else if (next + 3 < data.length() && data.charAt(next + 3) == '\n') {
                pos = next + 2 + 3; // skip the line break after the comma
            } else {
                pos = next + 3;
            }
        }

        String[][] out = new String[rows][];
        for (int i = 0; i < vecs.length; i++) {
            out[i] = new String[vecs[i].size()];
            vecs[i].copyInto(out[i]);
        }
        return out;
    }

    private static String readResource(String resName) {
        // Resolves on this class, whose loader holds the game's resources; the path needs a leading
        // '/'. Bytes are decoded as UTF-8; any failure, including a missing resource, prints the
        // trace and returns null.
        InputStream in = DataReader.class.getResourceAsStream(resName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
