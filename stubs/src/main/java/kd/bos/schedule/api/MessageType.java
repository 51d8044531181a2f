// Stand-in for the host platform's kinds of schedule message.
package kd.bos.schedule.api;

public enum MessageType {
    WorkFlowJOB
}
