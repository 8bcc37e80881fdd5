/*
 * Holds the name, path, modification time and byte size of one recording in plain mutable fields
 * with getters and setters; every field starts empty or zero, so an item that was never filled
 * reads as blank rather than null.
 */
package com.selvenex.crosscursor.Bean.Function;

/**
 * A recorded WAV file found in the record folder.
 */
public class RecordFileInfo {
    private String fileName = "";   //文件名
    private String filePath = "";   //文件路径
    private String fileTime = "";   //修改时间
    private long size = 0L;         //文件大小（字节）

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileTime() {
        return fileTime;
    }

    public void setFileTime(String fileTime) {
        this.fileTime = fileTime;
    }

    public long getSize() {
        return size;
    }

    /**
     * Takes any long, and nothing here checks for a negative size.
     */
    public void setSize(long size) {
        this.size = size;
    }
}
