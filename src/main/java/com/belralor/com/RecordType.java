package com.belralor.com;

/**
 * Kind of data a stored Recordable holds.
 */
public enum RecordType {
    IMAGE
}
