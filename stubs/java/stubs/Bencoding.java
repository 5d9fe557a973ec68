/*
 * Stand-in helper: bencode (the .torrent file format) for the stub web server, which builds the
 * .torrent files, and the stub torrent engine, which reads them. Decoded values are Long, byte[]
 * (byte strings), List and Map with String keys; encoding also takes String and int.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Bencoding {

    private final byte[] mData;
    private int mPos;

    private Bencoding(byte[] data) {
        mData = data;
    }

    public static Object decode(byte[] data) {
        Bencoding reader = new Bencoding(data);
        Object value = reader.readValue();
        if (reader.mPos != data.length) {
            throw new IllegalArgumentException("bencode: trailing data at " + reader.mPos);
        }
        return value;
    }

    public static byte[] encode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            writeAscii(out, bytes.length + ":");
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof String) {
            write(out, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof Long || value instanceof Integer) {
            writeAscii(out, "i" + value + "e");
        } else if (value instanceof List) {
            out.write('l');
            for (Object item : (List<?>) value) {
                write(out, item);
            }
            out.write('e');
        } else if (value instanceof Map) {
            out.write('d');
            // keys in sorted order, as the format requires (our keys are ASCII)
            for (Map.Entry<?, ?> e : new TreeMap<Object, Object>((Map<?, ?>) value).entrySet()) {
                write(out, (String) e.getKey());
                write(out, e.getValue());
            }
            out.write('e');
        } else {
            throw new IllegalArgumentException("bencode: cannot encode " + value);
        }
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private Object readValue() {
        int c = peek();
        if (c == 'i') {
            mPos++;
            long value = Long.parseLong(readUntil('e'));
            return value;
        } else if (c == 'l') {
            mPos++;
            List<Object> list = new ArrayList<Object>();
            while (peek() != 'e') {
                list.add(readValue());
            }
            mPos++;
            return list;
        } else if (c == 'd') {
            mPos++;
            Map<String, Object> map = new TreeMap<String, Object>();
            while (peek() != 'e') {
                String key = new String(readBytes(), StandardCharsets.UTF_8);
                map.put(key, readValue());
            }
            mPos++;
            return map;
        } else if (c >= '0' && c <= '9') {
            return readBytes();
        }
        throw new IllegalArgumentException("bencode: unexpected byte at " + mPos);
    }

    private byte[] readBytes() {
        int length = Integer.parseInt(readUntil(':'));
        if (length < 0 || mPos + length > mData.length) {
            throw new IllegalArgumentException("bencode: bad string length at " + mPos);
        }
        byte[] bytes = new byte[length];
        System.arraycopy(mData, mPos, bytes, 0, length);
        mPos += length;
        return bytes;
    }

    private String readUntil(char end) {
        int start = mPos;
        while (peek() != end) {
            mPos++;
        }
        String text = new String(mData, start, mPos - start, StandardCharsets.US_ASCII);
        mPos++;
        return text;
    }

    private int peek() {
        if (mPos >= mData.length) {
            throw new IllegalArgumentException("bencode: unexpected end");
        }
        return mData[mPos] & 0xff;
    }
}
