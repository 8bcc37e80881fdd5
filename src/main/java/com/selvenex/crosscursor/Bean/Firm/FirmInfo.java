/*
 * Mutable bean holding a firm's id, capacity, name, super account and logo URL. The ints default
 * to 0 and the strings to empty, so a fresh instance returns no null until a setter stores one.
 */
package com.selvenex.crosscursor.Bean.Firm;

public class FirmInfo {
    private int firm_id=0;
    private int capacity=0;
    private String firm_name="";
    private String super_acct="";
    private String logo_url="";

    public String getLogo_url() {
        return logo_url;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public String getSuper_acct() {
        return super_acct;
    }

    public void setSuper_acct(String super_acct) {
        this.super_acct = super_acct;
    }

    public int getFirm_id() {
        return firm_id;
    }

    public void setFirm_id(int firm_id) {
        this.firm_id = firm_id;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Stores any int as given; this class does not reject zero or negative values.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getFirm_name() {
        return firm_name;
    }

    public void setFirm_name(String firm_name) {
        this.firm_name = firm_name;
    }
}
