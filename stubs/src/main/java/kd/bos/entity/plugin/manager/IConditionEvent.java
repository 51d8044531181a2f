// Stand-in for the host platform's condition event of a plugin call.
package kd.bos.entity.plugin.manager;

public interface IConditionEvent {
}
