package kd.bos.workflow.validation;

/**
 * A problem found when a process model is validated, at the element it concerns.
 */
public class ValidationError {

    private String elementId;
    private String problem;

    /**
     * Both fields stay null until they are set.
     */
    public ValidationError() {
    }

    /**
     * elementId is the id of the model element the problem concerns.
     */
    public ValidationError(String elementId, String problem) {
        this.elementId = elementId;
        this.problem = problem;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getProblem() {
        return problem;
    }

    public void setProblem(String problem) {
        this.problem = problem;
    }
}
