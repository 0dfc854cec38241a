/*
 * Holds a room's name, floor number and capacity; the constructor stores name as roomName.
 */
package app.model;

public class RoomInfo {
    public String roomName;
    public int floor;
    public int capacity;

    public RoomInfo(String name, int floor, int capacity) {
        this.roomName = name;
        this.floor = floor;
        this.capacity = capacity;
    }
}
