/*
 * Immutable country code and name pair; both final fields are set once in the constructor.
 */
package com.elronix.sdk.models;

/** 地理位置查询结果（国家代码与名称） */
public class GeoLocationData {
    public final String countryCode;
    public final String countryName;

    public GeoLocationData(String countryCode, String countryName) {
        this.countryCode = countryCode;
        this.countryName = countryName;
    }
}
