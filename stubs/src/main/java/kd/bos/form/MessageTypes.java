// Stand-in for the host platform's message box type.
package kd.bos.form;

public enum MessageTypes {
    Default
}
