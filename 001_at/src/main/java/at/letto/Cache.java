/*
 * Base class for a size-bounded cache keyed by id. When an id is cached, load refreshes its
 * last-use time and returns it. Otherwise load may request garbage collection or evict older
 * entries, then calls the subclass's loadData and stores the result. Entries are wrapped in
 * DataWithDate so that eviction can compare last-use times.
 */
package at.letto;

import at.letto.globalinterfaces.IdEntity;

import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Cache <T extends IdEntity >{

    final int maxSize;
    class DataWithDate{
        private Date lastUsed;
        private T data;
    }

    /**
     * Orders entries oldest first by lastUsed, so the sorted stream in load starts with the least
     * recently used entry.
     */
    public class DateComparator implements Comparator<DataWithDate> {
        @Override
        public int compare(DataWithDate p, DataWithDate q) {
            if (p.lastUsed.before(q.lastUsed)) {
                return -1;
            } else if (p.lastUsed.after(q.lastUsed)) {
                return 1;
            }
            return 0;
        }
    }

    public final ConcurrentHashMap<Integer, DataWithDate> cache = new ConcurrentHashMap<>();

    public Cache(int maxSize) {
        this.maxSize = maxSize;
    }

    public T load(int id){
        if (cache.containsKey(id)) {
            cache.get(id).lastUsed = new Date();
            return cache.get(id).data;
        }
        // free is the unused space in the currently allocated heap and max is the heap limit. For
        // example, 150 MB free of 1000 MB gives mem 0.15, which requests GC but does not by itself
        // force clearing.
        Long free = Runtime.getRuntime().freeMemory();
        Long max = Runtime.getRuntime().maxMemory();
        double mem = free * 1.0 / max;
        if ( mem < 0.3 && free < 200*Math.pow(10,6)) {
            System.gc();
            System.out.println("garbage collector started");
        }
        // Example: with maxSize 10 and 10 entries sorted oldest first, skip(5) yields the sixth
        // oldest, and the five strictly older entries are removed. Entries sharing that date
        // survive, and with maxSize/2 or fewer entries nothing is removed.
        if ( ( mem < 0.3 && free < 100 * Math.pow(10, 6) ) || (cache.size() >= maxSize) ){
            System.out.println("cache cleared");
            // keep the more recently used half, drop everything older
            cache.values()
                    .stream()
                    .sorted(new DateComparator())
                    .skip(maxSize/2)
                    .findFirst()
                    .map(d -> d.lastUsed)
                    .ifPresent(date -> cache.values().removeIf(s -> s.lastUsed.before(date)));
        }
        T daten = loadData(id);

        // If loadData returns null, ConcurrentHashMap.put throws NullPointerException, so nothing
        // is cached and null is returned.
        try {
            DataWithDate s = new DataWithDate();
            s.lastUsed = new Date();
            s.data = daten;
            cache.put(id, s);
            return cache.get(id).data;
        } catch (Exception e){
            return null;
        }
    }

    public void remove(int id){
        if (cache.containsKey(id)){
            cache.remove(id);
        }
    }

    public abstract T loadData(int id);
}
