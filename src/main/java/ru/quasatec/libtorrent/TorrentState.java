/*
 * Ten named torrent states; reordering the constants changes their ordinal values.
 */
package ru.quasatec.libtorrent;

public enum TorrentState {
    QUEUED_FOR_CHECKING,
    CHECKING_FILES,
    DOWNLOADING_METADATA,
    DOWNLOADING,
    FINISHED,
    SEEDING,
    ALLOCATING,
    CHECKING_RESUME_DATA,
    PAUSED,
    QUEUED
    
}
