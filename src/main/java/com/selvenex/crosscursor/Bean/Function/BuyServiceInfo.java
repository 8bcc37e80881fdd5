package com.selvenex.crosscursor.Bean.Function;

/**
 * One purchasable plan, parsed from the buy_service_info JSON array of AppVersion.
 */
public class BuyServiceInfo {
    private String title = "";                  //套餐名称
    private String main_description = "";       //主要说明
    private String second_description = "";     //次要说明
    /**
     * Shown as it is, followed by the currency sign.
     */
    private String price = "";                  //价格

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMain_description() {
        return main_description;
    }

    public void setMain_description(String main_description) {
        this.main_description = main_description;
    }

    public String getSecond_description() {
        return second_description;
    }

    public void setSecond_description(String second_description) {
        this.second_description = second_description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
