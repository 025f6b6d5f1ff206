/*
 * Stand-in for Google Play services' UserAddress: an address the user picked in the payment sheet
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.identity.intents.model;

public final class UserAddress {
    private String name;
    private String address1;
    private String address2;
    private String address3;
    private String locality;
    private String companyName;
    private String countryCode;
    private String phoneNumber;
    private String postalCode;
    private String administrativeArea;

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getLocality() {
        return locality;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getAdministrativeArea() {
        return administrativeArea;
    }
}
