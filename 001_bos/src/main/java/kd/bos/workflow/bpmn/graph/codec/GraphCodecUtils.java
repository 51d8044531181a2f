/*
 * Converts between the designer's graph JSON and a BpmnModel, in both directions. Reading builds
 * one Process from the root properties and turns each shape into an element through createElement,
 * which picks the class by reflection and fills it through its setters. It then links sequence
 * flows to their source and target nodes and adds macros for some nodes. Writing starts from a
 * copy of the JSON the model was read from. It overwrites only the process settings and the
 * element names, so all other shape data is carried over as it was read.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventSupportTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * Reads and writes the designer's graph JSON: the process's settings in the root "properties", and
 * one shape per element in "childShapes", each with its id ("resourceId"), its kind ("stencil.id"),
 * its settings ("properties") and the flows it leaves by ("outgoing"); a flow names the node it
 * enters in "target". A shape becomes the model class named as its stencil, when there is one.
 */
public class GraphCodecUtils {

    /**
     * Keys of the graph JSON; PROCESS_ID through ORG_UNIT_ID are read from and written back to the
     * root properties, and NAME is also a shape's own name.
     */
    public static final String RESOURCE_ID = "resourceId";
    public static final String PROPERTIES = "properties";
    public static final String CHILD_SHAPES = "childShapes";
    public static final String STENCIL = "stencil";
    public static final String OUTGOING = "outgoing";
    public static final String TARGET = "target";
    public static final String PROCESS_ID = "process_id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String PROCESS_TYPE = "processType";
    public static final String BUSINESS_ID = "businessId";
    public static final String ORG_UNIT_ID = "orgUnitId";

    /**
     * Joined to a stencil id to find the model class: stencil "BillTask" would load
     * kd.bos.workflow.bpmn.model.BillTask.
     */
    private static final String MODEL_PACKAGE = "kd.bos.workflow.bpmn.model.";

    private static final Log log = LogFactory.getLog(GraphCodecUtils.class);

    private GraphCodecUtils() {
    }

    /**
     * The model the graph JSON describes.
     */
    public static BpmnModel convertJSONToBpmnModel(JSONObject graph) {
        BpmnModel model = new BpmnModel();
        // Keeps the JSON that was read, which convertBpmnModelToJSON later starts from.
        model.setGraphJson(graph);
        JSONObject props = graph.getJSONObject(PROPERTIES);
        // Missing root properties are treated as empty, so the process getters below give null
        // instead of throwing.
        if (props == null) {
            props = new JSONObject();
        }
        Process process = new Process();
        process.setId(props.getString(PROCESS_ID));
        process.setName(toLocaleString(props.get(NAME)));
        process.setDescription(toLocaleString(props.get(DESCRIPTION)));
        process.setProcessType(props.getString(PROCESS_TYPE));
        process.setBusinessId(props.getString(BUSINESS_ID));
        process.setOrgUnitId(props.getLong(ORG_UNIT_ID));
        // Read here but never written back; it survives a round trip only because writing starts
        // from the original JSON.
        process.setAutoAuditWhenSamePerson(props.getBoolean("autoAuditWhenSamePerson"));
        model.addProcess(process);

        JSONArray shapes = graph.getJSONArray(CHILD_SHAPES);
        // Without childShapes the model has a process with no elements.
        if (shapes == null) {
            return model;
        }
        // Maps a flow id to the id of the node whose outgoing list names it, because a flow shape
        // names only its target. Shape "task1" with outgoing [{"resourceId":"flow1"}] gives
        // {"flow1" → "task1"}. When two nodes list the same flow, the later shape wins.
        Map<String, String> flowSources = new HashMap<>();
        for (int i = 0; i < shapes.size(); i++) {
            JSONObject shape = shapes.getJSONObject(i);
            FlowElement element = createElement(shape);
            process.addFlowElement(element);
            JSONArray outgoing = shape.getJSONArray(OUTGOING);
            // A flow's own outgoing list names its target node, so recording it would map a node
            // id to the flow; flows are skipped.
            if (outgoing != null && !(element instanceof SequenceFlow)) {
                for (int j = 0; j < outgoing.size(); j++) {
                    flowSources.put(outgoing.getJSONObject(j).getString(RESOURCE_ID), element.getId());
                }
            }
        }
        // Runs after every shape is an element, so a flow may come before its nodes in
        // childShapes. A sourceRef already set while reading the shape is kept; only otherwise is
        // the source taken from the outgoing lists.
        for (SequenceFlow flow : process.findFlowElementsOfType(SequenceFlow.class)) {
            if (flow.getSourceRef() == null) {
                flow.setSourceRef(flowSources.get(flow.getId()));
            }
            flow.setSourceFlowElement(process.getFlowElement(flow.getSourceRef()));
            flow.setTargetFlowElement(process.getFlowElement(flow.getTargetRef()));
            // Only FlowNode ends get the flow added to their outgoing or incoming lists.
            if (flow.getSourceFlowElement() instanceof FlowNode) {
                ((FlowNode) flow.getSourceFlowElement()).getOutgoingFlows().add(flow);
            }
            if (flow.getTargetFlowElement() instanceof FlowNode) {
                ((FlowNode) flow.getTargetFlowElement()).getIncomingFlows().add(flow);
            }
        }
        addMacros(process);
        return model;
    }

    /**
     * The graph JSON of the model: the JSON it was read from, with the process's settings and the
     * elements' names as the model holds them.
     */
    public static String convertBpmnModelToJSON(BpmnModel model) {
        // Serializing and parsing again gives an independent copy, so the writes below never
        // change the model's own graph JSON. OrderedField and new JSONObject(true) keep keys in
        // insertion order.
        JSONObject graph = model.getGraphJson() == null ? new JSONObject(true)
                : JSON.parseObject(model.getGraphJson().toJSONString(), Feature.OrderedField);
        Process process = model.getMainProcess();
        // Without a main process, the read JSON is returned unchanged.
        if (process != null) {
            JSONObject props = graph.getJSONObject(PROPERTIES);
            if (props == null) {
                props = new JSONObject(true);
                graph.put(PROPERTIES, props);
            }
            // putIfNotNull leaves a key as it was read when the model's value is null, rather than
            // removing it.
            putIfNotNull(props, PROCESS_ID, process.getId());
            putLocaleString(props, NAME, process.getName());
            putLocaleString(props, DESCRIPTION, process.getDescription());
            putIfNotNull(props, PROCESS_TYPE, process.getProcessType());
            putIfNotNull(props, BUSINESS_ID, process.getBusinessId());
            putIfNotNull(props, ORG_UNIT_ID, process.getOrgUnitId());
            JSONArray shapes = graph.getJSONArray(CHILD_SHAPES);
            // The loop condition also covers a graph without childShapes.
            for (int i = 0; shapes != null && i < shapes.size(); i++) {
                JSONObject shape = shapes.getJSONObject(i);
                // Shapes whose resourceId matches no element, or whose element has no name, keep
                // their properties as read.
                FlowElement element = process.getFlowElement(shape.getString(RESOURCE_ID));
                if (element != null && element.getName() != null) {
                    JSONObject shapeProps = shape.getJSONObject(PROPERTIES);
                    if (shapeProps == null) {
                        shapeProps = new JSONObject(true);
                        shape.put(PROPERTIES, shapeProps);
                    }
                    // A multilingual name keeps its other language entries, and only the text set
                    // through setLocaleValue changes. For example,
                    // {"en":"Approve","fr":"Approuver"} with the element named "Check" in English
                    // becomes {"en":"Check","fr":"Approuver"}.
                    if (shapeProps.get(NAME) instanceof Map) {
                        ILocaleString name = toLocaleString(shapeProps.get(NAME));
                        name.setLocaleValue(element.getName());
                        putLocaleString(shapeProps, NAME, name);
                    } else {
                        shapeProps.put(NAME, element.getName());
                    }
                }
            }
        }
        return graph.toJSONString();
    }

    private static FlowElement createElement(JSONObject shape) {
        JSONObject stencil = shape.getJSONObject(STENCIL);
        // A shape without a stencil has a null type and becomes a plain FlowNode.
        String type = stencil == null ? null : stencil.getString("id");
        FlowElement element = newElement(type);
        // Id and type are set here; fillProperties skips setId, setName and setType, so the
        // shape's settings cannot overwrite them.
        element.setId(shape.getString(RESOURCE_ID));
        element.setType(type);
        JSONObject props = shape.getJSONObject(PROPERTIES);
        if (props != null) {
            // A name given as a language map keeps only the text getLocaleValue returns.
            ILocaleString name = toLocaleString(props.get(NAME));
            element.setName(name == null ? null : name.getLocaleValue());
            fillProperties(element, props);
        }
        // Runs after fillProperties, so these values win over setters of the same keys. The
        // condition expression and the default flag are always overwritten, and the target only
        // when one is found.
        if (element instanceof SequenceFlow) {
            JSONObject target = shape.getJSONObject(TARGET);
            JSONArray outgoing = shape.getJSONArray(OUTGOING);
            // The "target" object comes first; otherwise the first outgoing entry is used, so
            // outgoing [{"resourceId":"end1"}] gives targetRef "end1".
            if (target != null) {
                ((SequenceFlow) element).setTargetRef(target.getString(RESOURCE_ID));
            } else if (outgoing != null && !outgoing.isEmpty()) {
                ((SequenceFlow) element).setTargetRef(outgoing.getJSONObject(0).getString(RESOURCE_ID));
            }
            // Only a rule given as an object yields an expression; a rule given as text, or no
            // rule, sets null. getBooleanValue gives false when "defaultflow" is absent.
            Object rule = props == null ? null : props.get("conditionalrule");
            ((SequenceFlow) element).setConditionExpression(
                    rule instanceof JSONObject ? ((JSONObject) rule).getString("expression") : null);
            ((SequenceFlow) element).setDefaultFlow(props != null && props.getBooleanValue("defaultflow"));
        }
        return element;
    }

    /**
     * An element of the model class named as the stencil; a plain node when there is none.
     */
    private static FlowElement newElement(String type) {
        if (type != null) {
            try {
                Class<?> cls = Class.forName(MODEL_PACKAGE + type);
                // The class must be a FlowElement and not abstract; otherwise a plain FlowNode is
                // made.
                if (FlowElement.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())) {
                    return (FlowElement) cls.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                // a kind of node without its own class
            } catch (ReflectiveOperationException e) {
                // A found class that cannot be built, for lack of a no-argument constructor or
                // because the constructor throws, stops the whole read.
                throw new IllegalStateException("cannot create element of " + type, e);
            }
        }
        return new FlowNode();
    }

    /**
     * Sets each setting of the shape that the element's class has a setter for; a setting whose
     * value does not fit the setter's type is left out.
     */
    private static void fillProperties(FlowElement element, JSONObject props) {
        // getMethods includes inherited public setters. Setters with one parameter that is not a
        // FlowElement are used, and element links are set by id instead.
        for (Method setter : element.getClass().getMethods()) {
            String name = setter.getName();
            if (!name.startsWith("set") || name.length() < 4 || setter.getParameterCount() != 1
                    || "setId".equals(name) || "setName".equals(name) || "setType".equals(name)
                    || FlowElement.class.isAssignableFrom(setter.getParameterTypes()[0])) {
                continue;
            }
            // The key is the setter name without "set", its first letter lowered:
            // setAdvAppSchemeModel reads "advAppSchemeModel".
            String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            Object value = props.get(key);
            if (value == null) {
                continue;
            }
            try {
                // TypeUtils.cast converts the JSON value to the setter's generic type, for example
                // a JSON list to a List of beans. A failed cast or a throwing setter is logged at
                // debug, and the remaining settings still apply.
                Object setting = TypeUtils.cast(value, setter.getGenericParameterTypes()[0],
                        ParserConfig.getGlobalInstance());
                setter.invoke(element, setting);
            } catch (Exception e) {
                log.debug(String.format("setting %s of %s left out: %s", key, element.getId(), e.getMessage()));
            }
        }
    }

    /**
     * The macros the nodes offer: the execute result of a micro service node, and the event
     * parameters of a node that waits for an event.
     */
    private static void addMacros(Process process) {
        for (FlowElement element : process.getFlowElements()) {
            // The label falls back to the id. A node "task1" gets the macro "task1ExecuteResult"
            // or "task1EventParams", and never both, since micro service nodes are checked first.
            String label = element.getName() == null ? element.getId() : element.getName();
            if (element instanceof AutoMicroServiceTask) {
                process.getMacros().add(new Macro(element.getId() + "ExecuteResult", String.format(
                        ResManager.loadKDString("%s的执行结果", "GraphCodecUtils_1", "bos-wf-engine"), label)));
            } else if (element instanceof EventSupportTask || hasCloseEvent(element)) {
                process.getMacros().add(new Macro(element.getId() + "EventParams", String.format(
                        ResManager.loadKDString("%s的事件参数", "GraphCodecUtils_2", "bos-wf-engine"), label)));
            }
        }
    }

    private static boolean hasCloseEvent(FlowElement element) {
        // True only for a BillTask whose close config waits for a close event.
        if (!(element instanceof BillTask)) {
            return false;
        }
        BillCloseConfig config = ((BillTask) element).getBillCloseConfig();
        return config != null && config.getWaitActions() != null && config.getWaitActions().getCloseEvent() != null;
    }

    private static ILocaleString toLocaleString(Object value) {
        // Keys and values of a map become strings, with null values kept as null. Any other value
        // becomes a single text, so 5 becomes "5".
        if (value instanceof Map) {
            LocaleString ls = new LocaleString();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                ls.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
            return ls;
        }
        // Null gives null, which callers treat as "no name".
        return value == null ? null : new LocaleString(String.valueOf(value));
    }

    /**
     * A text is written in the shape it was read in: a map of languages, or the current language's.
     */
    private static void putLocaleString(JSONObject props, String key, ILocaleString value) {
        // A null text leaves the key as it was read.
        if (value == null) {
            return;
        }
        // The existing value's shape decides the form: a map gets every language of the text as a
        // new JSONObject, anything else gets getLocaleValue's text.
        if (props.get(key) instanceof Map) {
            props.put(key, new JSONObject(new HashMap<>(value)));
        } else {
            props.put(key, value.getLocaleValue());
        }
    }

    private static void putIfNotNull(JSONObject props, String key, Object value) {
        // Null is not written, so the value read before stays.
        if (value != null) {
            props.put(key, value);
        }
    }
}
