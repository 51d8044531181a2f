// Stand-in for the host platform's message box answer.
package kd.bos.form;

public enum MessageBoxResult {
    OK,
    Cancel,
    Yes,
    No
}
