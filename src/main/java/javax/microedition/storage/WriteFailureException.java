/*
 * Bodyless final StorageException subtype, catchable on its own or as its parent.
 */
package javax.microedition.storage;

public final class WriteFailureException extends StorageException {

}
