package ch.dorlevan.persistence.sqlite;

/**
 * Transaction boundaries used when cached entities are written out.
 */
public abstract class Transaction {

    /**
     * Callers begin, mark success only after every write, and end in a finally block.
     */
    public abstract void beginTransaction();

    public abstract void setTransactionSuccessful();

    public abstract void endTransaction();

}
