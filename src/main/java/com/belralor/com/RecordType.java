package com.belralor.com;

/**
 * Kinds of data a Recordable template holds.
 */
public abstract class RecordType {
    public static final String IMAGE = "IMAGE";
}
