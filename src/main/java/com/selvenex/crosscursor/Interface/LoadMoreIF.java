/*
 * Callback asked for more items, which it returns as a string array.
 */
package com.selvenex.crosscursor.Interface;

public interface LoadMoreIF {
    String[] onLoadMore();
}
