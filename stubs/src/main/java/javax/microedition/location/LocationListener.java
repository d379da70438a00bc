/*
 * Stand-in for the phone's JSR-179 Location API and GPS (no registry serves it): the callbacks
 * through which LocationProvider delivers the fixes file's entries.
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
