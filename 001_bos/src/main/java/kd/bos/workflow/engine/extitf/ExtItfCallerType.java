package kd.bos.workflow.engine.extitf;

/**
 * What an external interface is called for; each caller calls the method of its own name.
 */
public enum ExtItfCallerType {

    /** Checks whether a task may be handled. */
    VALIDATE("validate");

    private final String methodName;

    ExtItfCallerType(String methodName) {
        // Must match the interface method's name; the method is looked up by it.
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
