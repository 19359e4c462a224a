// Stand-in for io.realm.ObjectChangeSet (Realm Java): describes an object change; the project
// reads none of its members.
package io.realm;

public interface ObjectChangeSet {
}
