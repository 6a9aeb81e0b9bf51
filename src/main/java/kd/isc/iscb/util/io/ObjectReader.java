package kd.isc.iscb.util.io;

/**
 * Reads objects one at a time.
 */
public interface ObjectReader<T> extends AutoCloseable {

    /**
     * @return the next object, null at the end
     */
    T read();

    @Override
    void close();
}
