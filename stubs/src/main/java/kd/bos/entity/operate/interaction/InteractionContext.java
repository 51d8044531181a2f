// Stand-in for the host platform's interaction of an operation: what it asks the user, in short.
package kd.bos.entity.operate.interaction;

public class InteractionContext {

    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }
}
