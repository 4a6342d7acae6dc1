package com.bralelio.util;

import java.util.List;

/**
 * Callback of a call that gives a list of values.
 */
public abstract class ListCallback<T> extends BralelioCallback<List<T>> {
}
