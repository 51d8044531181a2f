// Stand-in for the host platform's options of an operation.
package kd.bos.dataentity;

public class OperateOption {
}
