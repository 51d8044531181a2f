// Stand-in for the host platform's save operation of a form: it saves the form's data to the
// in-memory store (no operation plugins or validations) and answers the saved primary key.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class Save {

    private final IDataModel model;

    public Save(IDataModel model) {
        this.model = model;
    }

    /** Stand-in internals: saves the model's data and answers the result. */
    public OperationResult execute() {
        DynamicObject data = model.getDataEntity();
        DataStore.save(data);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        List<Object> pks = new ArrayList<>();
        pks.add(data.getPkValue());
        result.setSuccessPkIds(pks);
        return result;
    }
}
