package com.selvenex.crosscursor.Bean.Function;

import java.io.Serializable;

/**
 * A document or audio file found on the device. Serializable, because a chosen file is handed
 * back to the calling screen in a Bundle.
 */
public class MediaFileInfo implements Serializable {
    private String name = "";       //文件名
    private long size = 0L;         //文件大小（字节）
    private String time = "";       //修改时间
    private String path = "";       //绝对路径

    public MediaFileInfo(String name, long size, String time, String path) {
        this.name = name;
        this.size = size;
        this.time = time;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
