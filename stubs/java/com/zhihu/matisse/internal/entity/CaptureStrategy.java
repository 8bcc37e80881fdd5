/*
 * Stands in for com.zhihu.matisse.internal.entity.CaptureStrategy (the Matisse image picker),
 * which no registry serves: where a photo taken from the picker would go (public storage or not,
 * the FileProvider authority, the directory). The stand-in picker is the system's (see
 * com.zhihu.matisse.Matisse), which offers no capture of its own, so it is only kept.
 */
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;
    public final String directory;

    public CaptureStrategy(boolean isPublic, String authority, String directory) {
        this.isPublic = isPublic;
        this.authority = authority;
        this.directory = directory;
    }
}
