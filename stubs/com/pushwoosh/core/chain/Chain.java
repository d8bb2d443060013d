// Stand-in for the push SDK's handler chain type: handlers in the order they were added.
package com.pushwoosh.core.chain;

import java.util.Iterator;

public interface Chain<T> extends Iterable<T> {
    @Override
    Iterator<T> iterator();
}
