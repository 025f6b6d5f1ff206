// Stand-in for the absent SDK core (NinaCore): a list callers can read but not change; subclasses
// fill it through addInternal.
package NinaCore;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReadOnlyList<T> extends AbstractList<T> {
    private final ArrayList<T> items;

    public ReadOnlyList(List<T> items) {
        this.items = new ArrayList<T>(items);
    }

    @SafeVarargs
    public ReadOnlyList(T... items) {
        this.items = new ArrayList<T>(Arrays.asList(items));
    }

    protected ReadOnlyList(int capacity) {
        this.items = new ArrayList<T>(capacity);
    }

    protected final void addInternal(T item) {
        items.add(item);
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
