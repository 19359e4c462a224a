// Stand-in for io.realm.internal.IOException (Realm Java): Realm's unchecked I/O exception.
package io.realm.internal;

public class IOException extends RuntimeException {
    public IOException(String message) {
        super(message);
    }
}
