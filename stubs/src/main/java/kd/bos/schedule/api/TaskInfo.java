// Stand-in for the host platform's state of a scheduled task run: its status and the data the task
// fed back, as JSON.
package kd.bos.schedule.api;

public class TaskInfo {

    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private String status;
    private String data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** Whether the task has ended, well or not. */
    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status);
    }
}
