/*
 * Callback with no arguments, fired when a click happens.
 */
package com.selvenex.crosscursor.Interface;

public interface ClickIF {
    void onClick();
}
