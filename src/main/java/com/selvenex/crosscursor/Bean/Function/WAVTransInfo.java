/*
 * Pairs a text string with an integer start second. The no-argument constructor leaves 0 and an
 * empty string, and the other constructor stores both values exactly as given.
 */
package com.selvenex.crosscursor.Bean.Function;

public class WAVTransInfo {
    private int startSecond=0;
    private String asrText="";

    public WAVTransInfo(){}
    public WAVTransInfo(int startSecond,String asrText){
        this.startSecond=startSecond;
        this.asrText=asrText;
    }

    public int getStartSecond() {
        return startSecond;
    }

    public void setStartSecond(int startSecond) {
        this.startSecond = startSecond;
    }

    public String getAsrText() {
        return asrText;
    }

    public void setAsrText(String asrText) {
        this.asrText = asrText;
    }
}
