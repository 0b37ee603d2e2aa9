/*
 * Carries a single integer point value, set once at construction.
 */
package kr.co.drareno.cokehandsup.event;

public class BadgeEvent {
    public int point;
    public BadgeEvent(int point) {
        this.point = point;
    }
}
