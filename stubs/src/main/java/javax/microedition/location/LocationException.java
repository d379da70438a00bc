/*
 * Stand-in for the phone's JSR-179 Location API and GPS (no registry serves it): thrown by
 * LocationProvider.getInstance when the phone has no GPS.
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
