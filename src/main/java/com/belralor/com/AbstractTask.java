package com.belralor.com;

/**
 * Root of the SDK's task types; it declares nothing.
 */
public abstract class AbstractTask {
}
