/**
 * Growable list of objects: an array plus a count, doubled when full.
 */
public class SlotTable
{
    private Object[] items;
    private int count;

    public SlotTable(int initialCapacity)
    {
        items = new Object[initialCapacity];
    }

    public void add(Object o)
    {
        if (count == items.length)
        {
            // Doubling plus one lets a table made with capacity 0 grow: 0 becomes 1, and 4 becomes
            // 9.
            Object[] bigger = new Object[items.length * 2 + 1];
            System.arraycopy(items, 0, bigger, 0, count);
            items = bigger;
        }
        items[count++] = o;
    }

    public Object get(int i)
    {
        return items[i];
    }

    public int size()
    {
        return count;
    }

    /** Removes entry i and shifts the later entries down by one. */
    public void removeAt(int i)
    {
        count--;
        // i must be below size(); with 5 entries, removing 1 moves entries 2..4 down.
        System.arraycopy(items, i + 1, items, i, count - i);
        // Clears the freed last slot so it keeps no reference.
        items[count] = null;
    }

    public void reset()
    {
        // Capacity is kept; only the references and the count go.
        for (int i = 0; i < count; i++)
        {
            items[i] = null;
        }
        count = 0;
    }
}
