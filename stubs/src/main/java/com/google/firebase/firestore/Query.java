// Stand-in for Cloud Firestore's com.google.firebase.firestore.Query (not served): the documents of one collection,
// filtered by whereEqualTo and sorted by orderBy (documents without the field are left out, as Firestore does).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Returns the direct documents of one collection that match every equality filter and have every
 * orderBy field, sorted by those fields with ties broken by document id in the last order's
 * direction. Unlike Firestore, get() asks for no composite index, where Firestore fails a filter
 * plus orderBy on different fields until one exists.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String collectionPath;
    private final List<Object[]> filters;
    private final List<Object[]> orders;

    Query(FirebaseFirestore db, String collectionPath, List<Object[]> filters, List<Object[]> orders) {
        this.db = db;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
    }

    @NonNull
    public Query whereEqualTo(@NonNull String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, CustomClassMapper.toStored(value)});
        return new Query(db, collectionPath, more, orders);
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(db, collectionPath, filters, more);
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (db) {
            next:
            for (String path : db.children(collectionPath)) {
                Map<String, Object> data = db.read(path);
                for (Object[] filter : filters) {
                    String field = (String) filter[0];
                    if (!CustomClassMapper.hasPath(data, field)
                            || CustomClassMapper.compare(CustomClassMapper.atPath(data, field), filter[1]) != 0) continue next;
                }
                for (Object[] order : orders) if (!CustomClassMapper.hasPath(data, (String) order[0])) continue next;
                found.add(new QueryDocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), data));
            }
        }
        boolean lastDescending = !orders.isEmpty() && orders.get(orders.size() - 1)[1] == Direction.DESCENDING;
        found.sort((a, b) -> {
            for (Object[] order : orders) {
                int c = CustomClassMapper.compare(a.get((String) order[0]), b.get((String) order[0]));
                if (c != 0) return order[1] == Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return lastDescending ? -c : c;
        });
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
