/*
 * Stores a length in metres, converting on construction by the unit's factor. METERS is the only
 * unit and its factor is 1.0, so new DistanceMetric(2.5, METERS) keeps 2.5 and prints as "2.5 m".
 */
package com.braleren.ntripclient;

/**
 * A length with its unit; kept in metres.
 */
public class DistanceMetric {
    public enum Unit {
        METERS(1.0);

        private final double metres;

        Unit(double metres) {
            this.metres = metres;
        }
    }

    private final double metres;

    public DistanceMetric(double value, Unit unit) {
        this.metres = value * unit.metres;
    }

    public double getMeters() {
        return metres;
    }

    @Override
    public String toString() {
        return metres + " m";
    }
}
