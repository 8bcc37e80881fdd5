/*
 * Pairs a media_type string, which starts null, with a list of MediaFileInfo entries that starts
 * empty and is handed out and replaced by reference.
 */
package com.selvenex.crosscursor.Bean.Function;

import java.util.ArrayList;
import java.util.List;

public class MediaInfo {
    private String media_type;

    public MediaInfo() {
    }

    private List<MediaFileInfo> data = new ArrayList<MediaFileInfo>();

    public String getMedia_type() {
        return media_type;
    }

    public void setMedia_type(String media_type) {
        this.media_type = media_type;
    }

    public List<MediaFileInfo> getData() {
        return data;
    }

    public void setData(List<MediaFileInfo> data) {
        this.data = data;
    }
}
