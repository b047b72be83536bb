package com.group.organizer.bean;

/**
 * One entry of the country list (assets/country_code.json): English name, upper-case ISO code
 * and dial code.
 */
public class Country {

    private String en;
    private String locale;
    private String code;

    public String getEn() {
        return en;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
