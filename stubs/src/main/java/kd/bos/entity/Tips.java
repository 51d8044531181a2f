// Stand-in for the host platform's tips of a field or control (texts shown on hover).
package kd.bos.entity;

public class Tips {
}
