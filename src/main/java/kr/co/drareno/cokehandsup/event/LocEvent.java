/*
 * A mutable holder handed from location code to its listeners. The constructor copies the three
 * values as given and checks none of their ranges.
 */
package kr.co.drareno.cokehandsup.event;

/**
 * A position during the torch run and the distance run so far, in metres (0 before tracking starts).
 */
public class LocEvent {
    public double latitude;
    public double longitude;
    public double distance;

    public LocEvent(double latitude, double longitude, double distance) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
    }
}
