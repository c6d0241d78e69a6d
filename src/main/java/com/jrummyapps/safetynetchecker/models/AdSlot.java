/*
 * Holds one ad's list position, which the constructor sets and getPosition returns unchanged.
 */
package com.jrummyapps.safetynetchecker.models;

/**
 * An ad slot in a list, at one ad position. There is no setter, so the position never changes
 * after construction.
 */
public class AdSlot {

    private int position;

    public AdSlot(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }
}
