/*
 * Stores the capacity given at construction next to an initially empty LinkedList of items.
 */
package app.protocol;

import java.util.LinkedList;

/**
 * 消息队列
 */
public class PacketQueue {

    private LinkedList items = new LinkedList();

    /**
     * 队列容量
     */
    private int capacity;

    public PacketQueue(int capacity) {
        this.capacity = capacity;
    }
}
