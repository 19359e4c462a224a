// Stand-in for io.realm.OrderedCollectionChangeSet (Realm Java): describes a results change; the
// project reads none of its members.
package io.realm;

public interface OrderedCollectionChangeSet {
}
