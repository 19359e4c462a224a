// Stand-in for io.realm.exceptions.RealmFileException (Realm Java): a Realm file could not be
// read, written or created.
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {
    public RealmFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
