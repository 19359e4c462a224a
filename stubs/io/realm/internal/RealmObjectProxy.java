// Stand-in for io.realm.internal.RealmObjectProxy (Realm Java): the interface of the generated
// managed proxies. The stand-in manages the model objects themselves and makes no proxies.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
