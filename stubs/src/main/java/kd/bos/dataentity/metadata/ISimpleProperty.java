// Stand-in for the host platform's simple (non-reference) entity property.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
