/*
 * Bean pairing a phone string with a kn string, both empty by default and read or written only
 * through plain accessors.
 */
package com.selvenex.crosscursor.Bean;

public class KnBack {
    private String phone="";
    private String kn="";

    public String getKn() {
        return kn;
    }

    public void setKn(String kn) {
        this.kn = kn;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
