package com.bralelio.util;

/**
 * Callback of a call that gives a single value.
 */
public abstract class ScalarCallback<T> extends BralelioCallback<T> {
}
