/*
 * Three named storage modes; reordering them changes each constant's ordinal.
 */
package ru.quasatec.libtorrent;

public enum StorageMode {
    ALLOCATE,
    SPARCE,
    COMPACT
}
