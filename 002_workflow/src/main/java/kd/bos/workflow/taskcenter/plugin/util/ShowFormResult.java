package kd.bos.workflow.taskcenter.plugin.util;

import kd.bos.form.FormShowParameter;

/**
 * What building the show parameter of a task's bill page gave: the parameter, or why the page
 * cannot be shown.
 */
public class ShowFormResult {

    /**
     * A new result reads as failed until setSuccess(true) is called. Callers check this flag
     * before using the parameter.
     */
    private boolean success;
    private String errorMsg;
    private FormShowParameter parameter;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Why the page cannot be shown.
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }

    public void setParameter(FormShowParameter parameter) {
        this.parameter = parameter;
    }
}
