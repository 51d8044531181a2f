// Stand-in for the host platform's message of an operation about one bill: a title and a message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getTitle();

    String getMessage();
}
