package com.belralor.com;

/**
 * The part of a crop rectangle a touch grabs: a corner, an edge or the inside.
 */
public enum HandleType {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, LEFT, TOP, RIGHT, BOTTOM, CENTER
}
