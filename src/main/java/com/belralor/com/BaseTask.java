/*
 * Declares an abstract subclass of AbstractTask that adds no members of its own.
 */
package com.belralor.com;

public abstract class BaseTask extends AbstractTask {
}
