package com.braleren.ntripclient;

/**
 * Geodetic latitude and longitude in decimal degrees (WGS-84).
 */
public class LLA {
    private final double lat;
    private final double lon;

    public LLA(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
