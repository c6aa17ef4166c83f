/*
 * Maps two-letter country codes to telephone prefixes for six countries, through a lookup by code
 * string.
 */
package com.vellanex.drivingrange.client.main;

public enum CountryCodeLocalise{
    DENMARK("DK", "+45"),
    ENGLAND("GB", "+44"),
    GERMANY("DE", "+49"),
    NORWAY("NO", "+47"),
    ICELAND("IS", "+354"),
    SWEDEN("SE", "+46");

    private final String countryCode;
    private final String phonePrefix;

    CountryCodeLocalise(String countryCode, String phonePrefix) {
        this.countryCode = countryCode;
        this.phonePrefix = phonePrefix;
    }

    String countryCode() {
        return countryCode;
    }

    String phonePrefix() {
        return phonePrefix;
    }

    // Unknown country codes fall back to Denmark
    public static CountryCodeLocalise fromCountryCodeString(String countryCode) {
        // The comparison ignores case, so "se" and "SE" both give SWEDEN; a null argument matches
        // no entry.
        for(CountryCodeLocalise code : CountryCodeLocalise.values()) {
            if(code.countryCode().equalsIgnoreCase(countryCode)) {
                return code;
            }
        }
        return CountryCodeLocalise.DENMARK;
    }

}
