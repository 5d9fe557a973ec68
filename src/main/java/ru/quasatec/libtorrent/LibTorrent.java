/*
 * Declares native bindings, loaded from a library named "torrent", for session setup, torrent
 * control, status queries, file priorities and piece requests, and adds two Java-side methods,
 * read and seek, that serve bytes from the file named by Globals.fileName. read and seek share one
 * RandomAccessFile and its file pointer, so a seek sets where the next read starts. Each of them
 * first checks whether Globals.fileName differs from the file already open; if so, it closes the
 * old stream and opens the new file from its start. Both return -1 when the file cannot be opened
 * or an I/O error occurs.
 */
package ru.quasatec.libtorrent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import ru.quasatec.Globals;
import ru.quasatec.ZonaApplication;

public class LibTorrent {
    static {
        // Runs once, when the class is first initialized; every native method below needs it, and
        // if the library cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("torrent");
    }
    public native boolean SetSession(int listen_port,
            int upload_limit,
            int download_limit);
    public native boolean SetSessionOptions(boolean is_dht_enable,
            boolean is_lsd_enable,
            boolean is_upnp_natpmp_enable);
    public native boolean SetProxy(int type, String host, int port, String username, String password);
    public native boolean AddTorrent(String save_path, String torrent_file, int storage_mode, int first_piece, int last_piece);
    public native String AddTorrentMagnet(String savePath, String magnet, int flags);
    public native boolean RemoveTorrent(String content_name);
    public native boolean PauseTorrent(String content_name);
    public native boolean ResumeTorrent(String content_name);
    public native boolean PauseSession();
    public native boolean ResumeSession();
    public native boolean AbortSession();
    public native int GetTorrentProgress(String info_hash);
    public native long GetTorrentProgressSize(String info_hash);
    public native long GetTorrentSize(String info_hash);
    public native int GetTorrentState(String content_name);
    public native String GetTorrentStatusText(String info_hash);
    public native String GetTorrentName(String torrent_file);
    public native String GetTorrentFiles(String content_name);
    public native byte[] GetTorrentFilesPriority(String info_hash);
    public native String GetSessionStatusText();
    public native boolean SetTorrentFilesPriority(byte[] priority, String info_hash);
    public native String GetDownloadQueue(String content_name);
    public native String GetTorrentFileInfo(int file_index, String info_hash);
    public native boolean saveActiveTorrents();
    public native String GetTorrentFileData(String torrent_file);
    public native boolean SetSequentalDownload(String content_name, boolean sequentalDownload);
    public native int SetVideoSequence(String content_name);
    public native boolean isVideoReady(String content_name, int first_piece, int last_piece);
    public native void downloadPieces(String content_name, int[] pieces);
    public native void setupBoundaries(String content_name, int first_piece, int last_piece);

    /**
     * Shared by read and seek; its file pointer is the position both carry on from between calls.
     */
    private RandomAccessFile mCurrentStream;
    private long mCurrentOffset;
    /**
     * Path the stream was opened on, compared with Globals.fileName to detect a switch of file.
     */
    private String mCurrentFile;

    private ZonaApplication mApplication;

    public void setApplication(ZonaApplication application) {
        this.mApplication = application;
    }

    /**
     * Fills the buffer from the current stream position with up to length bytes and returns the
     * number copied, which is buffer.position() after the clear. Example: length 4096 with 1000
     * bytes left in the file: the first pass reads 1000, the next read hits end of file, and 1000
     * is returned. At end of file it returns 0, not -1; -1 comes only from a failed open or an
     * exception.
     */
    public int read(ByteBuffer buffer, int length){
        int count = -1;
        try {
            System.out.println("Reading file data to buffer " + buffer.capacity());
            System.out.println("Needed for read: " + length);

            // Resets the position to 0, so the position read back at the end counts only the bytes
            // written in this call.
            buffer.clear();

            // A null Globals.fileName keeps whatever stream is already open.
            if (Globals.fileName != null && !Globals.fileName.equals(mCurrentFile)) {
                mCurrentFile = Globals.fileName;
                mCurrentOffset = 0;
                if (mCurrentStream != null) {
                    try {
                        mCurrentStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    mCurrentStream = new RandomAccessFile(mCurrentFile, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // opened again on the next call, when the file may be there
                    mCurrentFile = null;
                    mCurrentStream = null;
                    return -1;
                }
            }
            try {
                System.out.println("Current file length: " + mCurrentStream.length());
                System.out.println("Current pointer in file: " + mCurrentStream.getFilePointer());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Scratch array sized to length; each pass reads only the bytes still missing into its
            // start, then copies them out.
            byte[] loadBuffer = new byte[length];
            int readed = -1;
            int totalCount = 0;
            // Get the number of bytes actually read.
            try {
                // Stops on the first of three conditions: the buffer is full, length bytes have
                // been read, or the stream reports end of file.
                while (buffer.hasRemaining() && totalCount < length
                        && (readed = mCurrentStream.read(loadBuffer, 0, length - totalCount)) != -1) {
                    System.out.println("readed bytes: " + readed);
                    buffer.put(loadBuffer, 0, readed);
                    totalCount += readed;
                }
                System.out.println("Return readed data: " + buffer.position());
                count = buffer.position();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Maps the integer whence codes given to seek onto named cases; getByValue returns null for
     * any code not listed here.
     */
    enum SeekType {
        SEEK_SET(0), SEEK_CUR(1), SEEK_END(2), AVSEEK_SIZE(65536), AVSEEK_FORCE(131072);
        private int value;
        SeekType(int value) {
            this.value = value;
        }
        public static SeekType getByValue(int val) {
            for (SeekType type : SeekType.values()) {
                if (type.value == val) return type;
            }
            return null;
        }
    };

    @SuppressWarnings("resource")
    public long seek(long offset, int whence){
        System.out.println("Start seek with offset " + offset +" and whence - " + whence);
        SeekType seekType = SeekType.getByValue(whence);
        long result = -1;
        if (Globals.fileName != null && !Globals.fileName.equals(mCurrentFile)) {
            mCurrentFile = Globals.fileName;
            mCurrentOffset = 0;
            if (mCurrentStream != null) {
                try {
                    mCurrentStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                mCurrentStream = new RandomAccessFile(mCurrentFile, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // opened again on the next call, when the file may be there
                mCurrentFile = null;
                mCurrentStream = null;
                return -1;
            }
        }
        try {
            switch (seekType) {
            case SEEK_SET:
                mCurrentStream.seek(offset);
                break;

            case SEEK_CUR:
                mCurrentStream.seek(mCurrentStream.getFilePointer() + offset);
                break;

            case SEEK_END:
                mCurrentStream.seek(mCurrentStream.length() + offset);
                break;

            // Reports the file length and leaves the file pointer where it was.
            case AVSEEK_SIZE:
                System.out.println("AvSeek requested");
                return mCurrentStream.length();

            // Reached by AVSEEK_FORCE, the only listed code without its own case.
            default:
                return -1;
            }
            // Read back from the stream, so the caller gets the position actually reached.
            result = mCurrentStream.getFilePointer();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
