// Stand-in for the host platform's partition strategies of a message queue.
package kd.bos.mq.support.partition;

public enum PartitionStrategy {
    APP_ID
}
