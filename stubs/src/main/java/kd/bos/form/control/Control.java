// Stand-in for the host platform's form control: a keyed control bound to its view. Property
// changes a plugin makes on a control are recorded on the view, as the client would apply them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.manager.IConditionEvent;
import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Control {

    protected String key;
    protected IFormView view;
    private final Map<Class<?>, List<Object>> listeners = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        addListener(ClickListener.class, listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(ItemClickListener.class, listener);
    }

    /** Whether the control was hidden (setVisible false on the view). */
    public boolean isInvisible() {
        return Boolean.FALSE.equals(getClientProperty("visible"));
    }

    /** Binds the control's data; a plain control has none. */
    public void bindData(BindingContext context) {
    }

    /** The configuration sent to the client: the control's key. */
    public Map<String, Object> createClientConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("id", key);
        return config;
    }

    /** Whether the class leaves the method to its parents (does not declare it itself). */
    protected boolean isNotOverride(Class<?> clazz, String methodName, IConditionEvent conditionEvent,
            Class<?>... parameterTypes) {
        try {
            clazz.getDeclaredMethod(methodName, parameterTypes);
            return false;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    // ---- stand-in internals ----

    /** Stand-in internals: registers a listener of a kind once. */
    protected void addListener(Class<?> kind, Object listener) {
        List<Object> list = listeners.computeIfAbsent(kind, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** Stand-in internals: the listeners of a kind, in the order registered. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getListeners(Class<T> kind) {
        return new ArrayList<>((List<T>) listeners.getOrDefault(kind, new ArrayList<>()));
    }

    /** Stand-in internals: records a property on the view, as the client would apply it. */
    protected void setClientProperty(String property, Object value) {
        setClientPropertyOf(key, property, value);
    }

    /** Stand-in internals: records a property of another control (a child) on the view. */
    protected void setClientPropertyOf(String controlKey, String property, Object value) {
        if (view instanceof FormView) {
            ((FormView) view).setControlProperty(controlKey, property, value);
        }
    }

    /** Stand-in internals: a property recorded on the view. */
    protected Object getClientProperty(String property) {
        return view instanceof FormView ? ((FormView) view).getControlProperty(key, property) : null;
    }
}
