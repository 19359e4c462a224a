// Stand-in for io.realm.OrderedRealmCollection (Realm Java): the list type shared by RealmResults
// and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    boolean isValid();

    /** Throws IndexOutOfBoundsException when the collection is empty. */
    E first();
}
