package com.braleren.ntripclient;

/**
 * Earth-centred, earth-fixed position; asLLA gives its WGS-84 latitude and longitude in degrees.
 */
public class ECEF {
    private static final double A = 6378137.0;                 // semi-major axis, metres
    private static final double E2 = 6.69437999014e-3;         // first eccentricity squared

    private DistanceMetric x = new DistanceMetric(0, DistanceMetric.Unit.METERS);
    private DistanceMetric y = new DistanceMetric(0, DistanceMetric.Unit.METERS);
    private DistanceMetric z = new DistanceMetric(0, DistanceMetric.Unit.METERS);

    public void setXPosition(DistanceMetric x) {
        this.x = x;
    }

    public void setYPosition(DistanceMetric y) {
        this.y = y;
    }

    public void setZPosition(DistanceMetric z) {
        this.z = z;
    }

    /**
     * Iterates the latitude until it settles; on the polar axis the latitude is +-90 degrees.
     */
    public LLA asLLA() {
        double px = x.getMeters(), py = y.getMeters(), pz = z.getMeters();
        double p = Math.hypot(px, py);
        if (p < 0.01) {
            return new LLA(pz >= 0 ? 90.0 : -90.0, 0.0);
        }
        double lat = Math.atan2(pz, p * (1 - E2));
        for (int i = 0; i < 10; i++) {
            double sin = Math.sin(lat);
            double n = A / Math.sqrt(1 - E2 * sin * sin);
            lat = Math.atan2(pz + E2 * n * sin, p);
        }
        return new LLA(Math.toDegrees(lat), Math.toDegrees(Math.atan2(py, px)));
    }

    @Override
    public String toString() {
        return "ECEF(" + x + ", " + y + ", " + z + ")";
    }
}
