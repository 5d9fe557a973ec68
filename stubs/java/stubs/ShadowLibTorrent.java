/*
 * Stand-in for the native methods of ru.quasatec.libtorrent.LibTorrent (the app's JNI binding of
 * libtorrent, whose library can't be had here): a Robolectric shadow that hands each native
 * method the app calls to stubs.TorrentSession.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import ru.quasatec.libtorrent.LibTorrent;

@Implements(value = LibTorrent.class, isInAndroidSdk = false)
public class ShadowLibTorrent {

    @Resetter
    public static void reset() {
        TorrentSession.reset();
    }

    @Implementation
    protected boolean SetSession(int listenPort, int uploadLimit, int downloadLimit) {
        return TorrentSession.setSession(listenPort, uploadLimit, downloadLimit);
    }

    @Implementation
    protected boolean SetSessionOptions(boolean dht, boolean lsd, boolean upnp) {
        return TorrentSession.setSessionOptions(dht, lsd, upnp);
    }

    @Implementation
    protected boolean AddTorrent(String savePath, String torrentFilePath, int storageMode,
            int firstPiece, int lastPiece) {
        return TorrentSession.addTorrent(savePath, torrentFilePath, firstPiece, lastPiece);
    }

    @Implementation
    protected boolean RemoveTorrent(String name) {
        return TorrentSession.removeTorrent(name);
    }

    @Implementation
    protected boolean PauseTorrent(String name) {
        return TorrentSession.pauseTorrent(name);
    }

    @Implementation
    protected boolean ResumeTorrent(String name) {
        return TorrentSession.resumeTorrent(name);
    }

    @Implementation
    protected boolean PauseSession() {
        return TorrentSession.pauseSession();
    }

    @Implementation
    protected boolean ResumeSession() {
        return TorrentSession.resumeSession();
    }

    @Implementation
    protected boolean AbortSession() {
        return TorrentSession.abortSession();
    }

    @Implementation
    protected int GetTorrentState(String name) {
        return TorrentSession.getTorrentState(name);
    }

    @Implementation
    protected String GetTorrentName(String torrentFilePath) {
        return TorrentSession.getTorrentName(torrentFilePath);
    }

    @Implementation
    protected String GetTorrentFiles(String name) {
        return TorrentSession.getTorrentFiles(name);
    }

    @Implementation
    protected String GetSessionStatusText() {
        return TorrentSession.getSessionStatusText();
    }

    @Implementation
    protected String GetDownloadQueue(String name) {
        return TorrentSession.getDownloadQueue(name);
    }

    @Implementation
    protected boolean saveActiveTorrents() {
        return TorrentSession.saveActiveTorrents();
    }

    @Implementation
    protected String GetTorrentFileData(String torrentFilePath) {
        return TorrentSession.getTorrentFileData(torrentFilePath);
    }

    @Implementation
    protected boolean SetSequentalDownload(String name, boolean sequential) {
        return TorrentSession.setSequentialDownload(name, sequential);
    }

    @Implementation
    protected int SetVideoSequence(String name) {
        return TorrentSession.setVideoSequence(name);
    }

    @Implementation
    protected boolean isVideoReady(String name, int firstPiece, int lastPiece) {
        return TorrentSession.isVideoReady(name, firstPiece, lastPiece);
    }

    @Implementation
    protected void downloadPieces(String name, int[] pieces) {
        TorrentSession.downloadPieces(name, pieces);
    }

    @Implementation
    protected void setupBoundaries(String name, int firstPiece, int lastPiece) {
        TorrentSession.setupBoundaries(name, firstPiece, lastPiece);
    }
}
