/*
 * Stand-in for the native torrent library's .torrent reader (the app's LibTorrent has no Java
 * version of it): reads the metainfo of a .torrent file, i.e. name, piece length, piece SHA-1
 * hashes, the file list with byte offsets, and the BEP 19 web seed (url-list).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.BencodeException;
import com.dampcake.bencode.Type;

public class TorrentFile {

    /** One file of the torrent. */
    public static class Entry {
        private final List<String> mComponents;
        private final String mPath;
        private final long mOffset;
        private final long mSize;

        Entry(List<String> components, String path, long offset, long size) {
            mComponents = components;
            mPath = path;
            mOffset = offset;
            mSize = size;
        }

        /** Path relative to the save folder: the name, or name/a/b for a multi-file torrent. */
        public String getPath() {
            return mPath;
        }

        /** Path components inside the torrent's folder (empty for a single-file torrent). */
        public List<String> getComponents() {
            return mComponents;
        }

        /** Byte offset of the file in the torrent's content. */
        public long getOffset() {
            return mOffset;
        }

        public long getSize() {
            return mSize;
        }
    }

    private String mName;
    private int mPieceLength;
    private byte[][] mPieceHashes;
    private long mTotalSize;
    private boolean mMultiFile;
    private String mWebSeed;
    private final List<Entry> mFiles = new ArrayList<Entry>();

    private TorrentFile() {
    }

    public static TorrentFile read(File file) throws IOException {
        return parse(Files.readAllBytes(file.toPath()));
    }

    @SuppressWarnings("unchecked")
    public static TorrentFile parse(byte[] data) throws IOException {
        try {
            Map<String, Object> root = new Bencode(true).decode(data, Type.DICTIONARY);
            Map<String, Object> info = (Map<String, Object>) root.get("info");
            if (info == null) {
                throw new IOException("no info dictionary");
            }
            TorrentFile torrent = new TorrentFile();
            torrent.mName = sanitize(text(info.get("name")));
            if (torrent.mName.isEmpty()) {
                throw new IOException("no name");
            }
            long pieceLength = (Long) info.get("piece length");
            if (pieceLength <= 0 || pieceLength > Integer.MAX_VALUE) {
                throw new IOException("bad piece length");
            }
            torrent.mPieceLength = (int) pieceLength;
            byte[] pieces = bytes(info.get("pieces"));
            if (pieces == null || pieces.length % 20 != 0) {
                throw new IOException("bad pieces");
            }
            torrent.mPieceHashes = new byte[pieces.length / 20][];
            for (int i = 0; i < torrent.mPieceHashes.length; i++) {
                torrent.mPieceHashes[i] = new byte[20];
                System.arraycopy(pieces, i * 20, torrent.mPieceHashes[i], 0, 20);
            }
            long offset = 0;
            if (info.containsKey("files")) {
                torrent.mMultiFile = true;
                for (Object item : (List<Object>) info.get("files")) {
                    Map<String, Object> file = (Map<String, Object>) item;
                    long size = (Long) file.get("length");
                    List<String> components = new ArrayList<String>();
                    for (Object part : (List<Object>) file.get("path")) {
                        String component = sanitize(text(part));
                        if (!component.isEmpty()) {
                            components.add(component);
                        }
                    }
                    if (size < 0 || components.isEmpty()) {
                        throw new IOException("bad file entry");
                    }
                    String path = torrent.mName + "/" + String.join("/", components);
                    torrent.mFiles.add(new Entry(Collections.unmodifiableList(components), path,
                            offset, size));
                    offset += size;
                }
            } else {
                long size = (Long) info.get("length");
                if (size < 0) {
                    throw new IOException("bad length");
                }
                torrent.mFiles.add(new Entry(Collections.<String>emptyList(), torrent.mName, 0, size));
                offset = size;
            }
            torrent.mTotalSize = offset;
            long expectedPieces = (offset + pieceLength - 1) / pieceLength;
            if (expectedPieces != torrent.mPieceHashes.length) {
                throw new IOException("piece count does not match the content size");
            }
            Object urlList = root.get("url-list");
            if (urlList instanceof List && !((List<Object>) urlList).isEmpty()) {
                urlList = ((List<Object>) urlList).get(0);
            }
            if (urlList instanceof ByteBuffer) {
                torrent.mWebSeed = text(urlList);
            }
            return torrent;
        } catch (ClassCastException | NullPointerException | IllegalArgumentException | BencodeException e) {
            throw new IOException("not a valid .torrent file: " + e, e);
        }
    }

    private static String text(Object value) {
        return new String(bytes(value), StandardCharsets.UTF_8);
    }

    // A decoded byte string.
    private static byte[] bytes(Object value) {
        ByteBuffer buffer = ((ByteBuffer) value).duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    // The content must stay inside the save folder: no "." or ".." components, no separators.
    private static String sanitize(String component) {
        String s = component.replace('/', '_').replace('\\', '_').trim();
        if (s.equals(".") || s.equals("..")) {
            return "";
        }
        return s;
    }

    public String getName() {
        return mName;
    }

    public int getPieceLength() {
        return mPieceLength;
    }

    public int getPieceCount() {
        return mPieceHashes.length;
    }

    public byte[] getPieceHash(int piece) {
        return mPieceHashes[piece].clone();
    }

    /** Size in bytes of one piece (the last one may be shorter). */
    public int getPieceSize(int piece) {
        long start = (long) piece * mPieceLength;
        return (int) Math.min(mPieceLength, mTotalSize - start);
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public List<Entry> getFiles() {
        return Collections.unmodifiableList(mFiles);
    }

    /** The web seed URL of one file, or null without a web seed. */
    public String getFileUrl(int index) {
        if (mWebSeed == null) {
            return null;
        }
        if (!mMultiFile) {
            return mWebSeed.endsWith("/") ? mWebSeed + encode(mName) : mWebSeed;
        }
        StringBuilder sb = new StringBuilder(mWebSeed);
        if (!mWebSeed.endsWith("/")) {
            sb.append('/');
        }
        sb.append(encode(mName));
        for (String component : mFiles.get(index).getComponents()) {
            sb.append('/').append(encode(component));
        }
        return sb.toString();
    }

    private static String encode(String component) {
        try {
            return URLEncoder.encode(component, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
