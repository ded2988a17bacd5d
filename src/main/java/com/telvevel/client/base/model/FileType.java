/*
 * Two-value enum that tells a plain file entry from a directory entry.
 */
package com.telvevel.client.base.model;

public enum FileType {
    FILE, DIR
}
