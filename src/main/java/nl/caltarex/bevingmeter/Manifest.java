/*
 * Holds the app-scoped C2D_MESSAGE permission name as a constant.
 */
package nl.caltarex.bevingmeter;

public final class Manifest {
    public static final class permission {

        public static final String C2D_MESSAGE = "nl.caltarex.bevingmeter.medusa.permission.C2D_MESSAGE";
    }
}
