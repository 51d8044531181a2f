// Stand-in for the host platform's bill data model: a data model with the bill's primary key.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    Object getPKValue();
}
