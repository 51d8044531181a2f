// Stand-in for the host platform's message acknowledgement.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
