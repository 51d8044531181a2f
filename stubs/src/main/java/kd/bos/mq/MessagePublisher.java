// Stand-in for the host platform's message publisher of one queue.
package kd.bos.mq;

public interface MessagePublisher extends AutoCloseable {

    void publish(Object message);

    /** Publishes to the partition of the key (an application id). */
    void publish(Object message, String partitionKey);

    @Override
    void close();
}
