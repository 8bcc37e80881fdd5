/*
 * Holds one search entry as public fields (name, long timestamp and category); the empty
 * constructor lets callers fill them one by one.
 */
package com.selvenex.crosscursor.Bean.Law;

public class SearchHistory {
    public String name;
    public long timestamp;
    public String category;
    
    public SearchHistory(String name, long timestamp, String category) {
        this.name = name;
        this.timestamp = timestamp;
        this.category = category;
    }
    
    // 无参构造函数
    public SearchHistory() {
    }
}
