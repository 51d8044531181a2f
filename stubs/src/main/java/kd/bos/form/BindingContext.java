// Stand-in for the host platform's binding context of a control's bindData: the data bound.
package kd.bos.form;

public class BindingContext {

    private final Object dataEntity;

    public BindingContext(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
