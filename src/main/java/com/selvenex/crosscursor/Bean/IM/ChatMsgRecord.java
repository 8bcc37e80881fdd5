package com.selvenex.crosscursor.Bean.IM;

import java.io.Serializable;

/**
 * Public fields with no defaults, so content and path are null after the no-arg constructor.
 */
public class ChatMsgRecord implements Serializable {
    /**
     * record time stamp
     */
    public long  time;

    /**
     * record direction
     */
    public int   direction;

    /**
     * record type
     */
    public int   type;

    /**
     * main msg content
     */
    public String content;

    /**
     * extra info (file path)
     */
    public String path;
    public ChatMsgRecord(){}

    public ChatMsgRecord(long time, int direction, int type, String content, String path) {
        this.time = time;
        this.direction = direction;
        this.type = type;
        this.content = content;
        this.path = path;
    }

}
