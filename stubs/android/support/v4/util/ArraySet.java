// Stand-in for the Android support library's ArraySet, written for this project.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/** A small set kept in an array list (the framework's ArraySet needs API 23; minSdk is 21). */
public final class ArraySet<E> extends AbstractSet<E> {

    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E e) {
        // A linear scan; the library searches sorted hashes.
        if (items.contains(e)) {
            return false;
        }
        return items.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
