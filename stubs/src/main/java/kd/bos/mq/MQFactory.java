// Stand-in for the host platform's message queue: in process. The consumers of a queue are named in
// the "mq/consumers.properties" resources on the class path (queue=consumer class); a published
// message is delivered at once, on the publishing thread, to a new instance of each consumer of its
// queue; a queue without consumers drops its messages.
package kd.bos.mq;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;

import kd.bos.mq.support.partition.PartitionStrategy;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Properties consumers = new Properties();

    private MQFactory() {
        try {
            Enumeration<URL> files = MQFactory.class.getClassLoader().getResources("mq/consumers.properties");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    consumers.load(in);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the queue consumers", e);
        }
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new InProcessPublisher(queue);
    }

    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
        return new InProcessPublisher(queue);
    }

    private void deliver(String queue, Object message) {
        String consumerClass = consumers.getProperty(queue);
        if (consumerClass == null) {
            return;
        }
        try {
            MessageConsumer consumer = (MessageConsumer) Class.forName(consumerClass.trim())
                    .getDeclaredConstructor().newInstance();
            consumer.onMessage(message, UUID.randomUUID().toString(), false, messageId -> { });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create consumer " + consumerClass, e);
        }
    }

    private class InProcessPublisher implements MessagePublisher {

        private final String queue;

        InProcessPublisher(String queue) {
            this.queue = queue;
        }

        @Override
        public void publish(Object message) {
            deliver(queue, message);
        }

        @Override
        public void publish(Object message, String partitionKey) {
            deliver(queue, message);
        }

        @Override
        public void close() {
            // nothing is held open
        }
    }
}
