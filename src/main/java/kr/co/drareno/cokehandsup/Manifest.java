/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package kr.co.drareno.cokehandsup;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "kr.co.drareno.cokehandsup.permission.C2D_MESSAGE";
    }
}
