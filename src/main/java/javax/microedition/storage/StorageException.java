/*
 * Checked base exception that both storage failure types extend.
 */
package javax.microedition.storage;

public class StorageException extends Exception {

}
