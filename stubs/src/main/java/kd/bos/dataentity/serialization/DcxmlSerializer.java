// Stand-in for the host platform's DCXML serializer, reading only. The root element names a bound
// class; each child element is a property of it: a list property gets one item per grandchild
// (a bound class, or an entity of the entity number the element names, whose child elements are
// its fields and, when they hold elements themselves, its entry rows); another property is set
// from the element's text.
package kd.bos.dataentity.serialization;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DcxmlSerializer {

    private final DcBinder binder;
    private boolean colloctionIgnorePKValue;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    /** Whether the primary keys of the entities in collections are left out. */
    public void setColloctionIgnorePKValue(boolean colloctionIgnorePKValue) {
        this.colloctionIgnorePKValue = colloctionIgnorePKValue;
    }

    /** The object the text describes; the target, when given, is filled instead of a new one. */
    public Object deserializeFromString(String xml, Object target) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getDocumentElement();
            Class<?> type = binder.bindToType(root.getTagName());
            if (type == null) {
                throw new IllegalArgumentException("no class bound to element " + root.getTagName());
            }
            Object bean = target != null ? target : type.getDeclaredConstructor().newInstance();
            readBean(root, bean);
            return bean;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private void readBean(Element element, Object bean) throws ReflectiveOperationException {
        for (Element child : children(element)) {
            Method getter = method(bean.getClass(), "get" + child.getTagName(), 0);
            if (getter != null && List.class.isAssignableFrom(getter.getReturnType())) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) getter.invoke(bean);
                for (Element item : children(child)) {
                    list.add(readItem(item));
                }
                continue;
            }
            Method setter = method(bean.getClass(), "set" + child.getTagName(), 1);
            if (setter != null) {
                setter.invoke(bean, convert(child.getTextContent(), setter.getParameterTypes()[0]));
            }
        }
    }

    private Object readItem(Element item) throws ReflectiveOperationException {
        Class<?> type = binder.bindToType(item.getTagName());
        if (type != null) {
            Object bean = type.getDeclaredConstructor().newInstance();
            readBean(item, bean);
            return bean;
        }
        return readEntity(item);
    }

    private DynamicObject readEntity(Element element) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(element.getTagName());
        for (Element field : children(element)) {
            String name = field.getTagName();
            List<Element> rows = children(field);
            if (!rows.isEmpty()) {
                DynamicObjectCollection entry = new DynamicObjectCollection(new DynamicObjectType(name), obj);
                for (Element row : rows) {
                    entry.add(readEntity(row));
                }
                obj.set(name, entry);
            } else if (!(colloctionIgnorePKValue && "id".equals(name))) {
                String text = field.getTextContent();
                obj.set(name, text.isEmpty() ? null : text);
            }
        }
        return obj;
    }

    private static List<Element> children(Element element) {
        List<Element> ret = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                ret.add((Element) n);
            }
        }
        return ret;
    }

    private static Method method(Class<?> type, String name, int paramCount) {
        for (Method m : type.getMethods()) {
            if (m.getName().equalsIgnoreCase(name) && m.getParameterCount() == paramCount) {
                return m;
            }
        }
        return null;
    }

    private static Object convert(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        }
        if (text.isEmpty()) {
            return type.isPrimitive() ? convert("0", type) : null;
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text.trim());
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text.trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(text.trim());
        }
        return text;
    }
}
