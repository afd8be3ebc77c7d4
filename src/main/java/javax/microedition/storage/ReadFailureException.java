/*
 * Bodyless final StorageException subtype, catchable on its own or as its parent.
 */
package javax.microedition.storage;

public final class ReadFailureException extends StorageException {

}
