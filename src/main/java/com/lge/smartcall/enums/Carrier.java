/*
 * Enumerates carriers with display names and resolves a name back to its constant, defaulting to
 * UNKNOWN.
 */
package com.lge.smartcall.enums;

public enum Carrier {

    OI("Oi"),
    TIM("TIM"),
    CLARO("Claro"),
    VIVO("Vivo"),
    UNKNOWN("UNKNOWN");

    private String value;

    Carrier(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static Carrier forValue(String value) {
        for (Carrier status : Carrier.values()) {
            // Exact, case-sensitive match; null or unmatched input falls through to UNKNOWN.
            if (status.value.equals(value)) {
                return status;
            }
        }

        return UNKNOWN;
    }
}
