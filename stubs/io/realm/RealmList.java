// Stand-in for io.realm.RealmList (Realm Java): a list field of a model, holding model objects
// (links) or values. The stored list is the managed one: changes to it inside a transaction are
// committed with it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    public RealmList() {
    }

    @Override
    public boolean isValid() {
        // Always true, unlike closed managed lists in Realm.
        return true;
    }

    @Override
    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }
}
