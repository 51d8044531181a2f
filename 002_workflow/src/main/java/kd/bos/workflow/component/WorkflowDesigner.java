/*
 * Server-side half of a process-diagram control. It takes diagram edits and events from the
 * browser, keeps the server's GraphModel in step, and passes each event to the form plugin that
 * implements IWorkflowDesigner, found through the view's FormViewPluginProxy. Output goes back
 * through IClientViewProxy.invokeControlMethod under this control's key, either directly or
 * through notify, which can also push a second view's pending actions. Edit handlers change
 * graphModel before they call the plugin's after-hook, so setGraphModel or initGraphModel must run
 * before any cell is removed, inserted, connected, split or reparented. A second group of methods
 * serves the flowchart viewer: it loads approval, audit-point, coordination and transfer records,
 * checks permission to view sub and parent processes, and opens tooltip forms for bill summaries
 * and float layers.
 */
package kd.bos.workflow.component;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.manager.IConditionEvent;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.PropertyListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.AuditPointModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;
import kd.bos.workflow.design.plugin.ViewFlowChartPermComponent;
import kd.bos.workflow.design.plugin.model.Directive;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.BillSummaryType;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.archive.ArchiveFormService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * State per instance: the listeners for property-button clicks, the server copy of the diagram,
 * and the last value the client posted back.
 */
@DataEntityTypeAttribute(name = "kd.bos.workflow.component.WorkflowDesigner")
public class WorkflowDesigner extends TipsSupport {
	/**
	 * Key in the load parameters that names the designer plugin class to use; when it is absent,
	 * getDesigner falls back to the first IWorkflowDesigner plugin.
	 */
	private final String INITCLASS = "initClass";
	/**
	 * Model type that loadData, showChildProcessInfo and backToParentProcess pass to open; it does
	 * not start with "Mob", so open treats it as PC unless the document says otherwise.
	 */
	private static final String WORKFLOWMODEL = "WorkflowModel";

	/**
	 * 显示协同记录框的客户端方法名
	 */
	private static final String SHOWCOORDINATEINFO = "showCoordinateInfo";
	
    /**
     * Receives each PropertyEvent built by click, in the order the listeners were added;
     * duplicates are kept, so a listener added twice is called twice.
     */
    protected List<PropertyListener> listeners = new ArrayList<>();
    private Log log = LogFactory.getLog(getClass());
    /**
     * Server copy of the diagram; it stays null until setGraphModel or initGraphModel runs, and
     * the edit handlers use it without a null check.
     */
    private GraphModel graphModel;
    /**
     * Last value posted back by the client, stored as given by postBack and returned by
     * getContent; no other method in this class reads it.
     */
    private Map<String, Object> content;
    
    public WorkflowDesigner() {
        // Registers this control class with the form framework's control-type table each time an
        // instance is built.
        ControlTypes.register(getClass());
    }
    
    public Map<String, Object> getContent() {
        return this.content;
    }
    
    public GraphModel getGraphModel() {
        return this.graphModel;
    }
    
    public void setGraphModel(GraphModel graphModel) {
        this.graphModel = graphModel;
    }
    
    /**
     * Replaces any existing model; modelType and modelJson go straight to the GraphModel
     * constructor.
     */
    public void initGraphModel(String modelType, String modelJson) {
        this.setGraphModel(new GraphModel(modelType, modelJson));
    }
    
    public void addPropertyButtonClickListener(PropertyListener listener) {
        this.listeners.add(listener);
    }
    
    public void postBack(Object value) {
        // Unchecked cast: a non-Map value throws ClassCastException, and null is stored as null.
        this.content = (Map) value;
    }
    
    /**
     * Wraps the client's property-button click in a PropertyEvent whose source is this control,
     * then hands it to the listeners synchronously.
     */
    public void click(String itemId, String metaType, String propertyName, Map<String, Object> param) {
        PropertyEvent e = new PropertyEvent(this, itemId, metaType, propertyName, param);
        this.fireClick(e);
    }
    
    private void fireClick(PropertyEvent e) {
        if (this.listeners != null) {
            // An exception from one listener ends the loop, so later listeners are not called and
            // the exception reaches click's caller.
            for (PropertyListener l : this.listeners) {
                l.click(e);
            }
        }
        
    }
    
    /**
     * Single-parameter form: param is wrapped in a one-element list, so the client method always
     * receives a list.
     */
    public void notify(String type, Map<String, Object> param, IFormView currentView) {
        List<Map<String, Object>> params = new ArrayList();
        params.add(param);
        this.notify(type, params, currentView);
    }
    
    public void notify(String type, List<Map<String, Object>> params, IFormView currentView) {
        // The client method named by type is called on this control's key, with the whole list as
        // its only argument.
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(this.getKey(), type, new Object[]{params});
        // Only a non-null view that differs from this control's own view causes
        // currentView.sendFormAction(getView()); passing null or the control's own view skips that
        // step.
        if (currentView != null && !currentView.equals(getView())) {
            currentView.sendFormAction(getView());
        }
        
    }
    
    /**
     * Node switch goes to the default designer plugin; failures are logged and shown to the user
     * as an error notification, not thrown.
     */
    public void change(String formId, String type, String itemId, Map<String, Object> param) {
        try {
            this.getDesigner(formId, null).change(type, itemId, param);
        } catch (Exception e) {
            log.error(String.format("切换节点出错！ %s", WfUtils.getExceptionStacktrace(e)));
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("节点切换失败，原因：%s", "WorkflowDesigner_8", "bos-wf-formplugin", new Object[0]), e.getMessage()));
        }
    }
    
    /**
     * Gets one item's model JSON from the plugin and sends it to the client's print method; errors
     * are only logged, so on failure the client receives nothing.
     */
    public void printModelJson(String formId, String itemId) {
        try {
            Map<String, Object> params = new HashMap();
            params.put("json", this.getDesigner(formId, null).getModelJson(itemId));
            this.notify("print", params, this.getView());
        } catch (Exception e) {
            log.error(String.format("获取%s节点JSON出错！ %s", itemId, WfUtils.getExceptionStacktrace(e)));
        }
    }
    
    /**
     * Removal runs in three steps: plugin before-hook, model removal, plugin after-hook; the
     * before-hook runs while the cells are still in graphModel.
     */
    public void removeCells(String formId, Map<String, Object> param) {
        try {
            // param must hold the cells as a JSON array string under "cells"; if the key is
            // missing, the value is null.
            String cellsJson = (String) param.get("cells");
            List<GraphCell> cells = SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
            this.getDesigner(formId, null).beforeRemoveCells(cells);
            this.graphModel.removeCells(cells);
            this.getDesigner(formId, null).afterRemoveCells(cells);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
            // Any failure, including one in the after-hook once the model has changed, is rethrown
            // as WFException with a localized message, so graphModel may already be changed when
            // the exception surfaces.
            throw new WFException(String.format(ResManager.loadKDString("节点删除失败，原因：%s", "WorkflowDesigner_1", "bos-wf-formplugin", new Object[0]), e.getMessage()), e);
        }
    }

	/**
	 * Reports the deleted cells and the current selection to the plugin only; graphModel is not
	 * touched here, and parsing errors propagate without wrapping.
	 */
	public void afterDeleteCells(String formId, Map<String, Object> param) {
		String cellsJson = (String) param.get("cells");
		String selectedCellsJson = (String) param.get("selectedCells");
		List<GraphCell> cells = SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
		List<GraphCell> selectedCells = SerializationUtils.fromJsonStringToList(selectedCellsJson, GraphCell.class);
		this.getDesigner(formId, null).afterDeleteCells(cells, selectedCells);
	}
    
    /**
     * Accepts two payload shapes: a standalone "cell", or an "edge" plus "sourceId" and "target"
     * when the new node comes with an edge from an existing source.
     */
    public void cellsInserted(String formId, Map<String, Object> param) {
        try {
            String cellJson = (String) param.get("cell");
            GraphCell cell;
            String sourceId;
            String targetId;
            // A non-null "cell" value wins; the edge branch runs only when that key is absent or
            // null.
            if (cellJson != null) {
                cell = (GraphCell) SerializationUtils.fromJsonString(cellJson, GraphCell.class);
                this.graphModel.addCell(cell);
                this.getDesigner(formId, null).afterInsertCells(cell);
            } else {
                String edgeJson = (String) param.get("edge");
                cell = (GraphCell) SerializationUtils.fromJsonString(edgeJson, GraphCell.class);
                sourceId = (String) param.get("sourceId");
                String targetJson = (String) param.get("target");
                GraphCell target = (GraphCell) SerializationUtils.fromJsonString(targetJson, GraphCell.class);
                // connectAddCell returns the id that the model gives the new target; that id goes
                // to the plugin hook together with the target cell as parsed.
                targetId = this.graphModel.connectAddCell(cell, sourceId, target);
                this.getDesigner(formId, null).afterInsertCells(cell, sourceId, target, targetId);
            }
            
        } catch (Exception e) {
            // Errors are wrapped in WFException, keeping the original message and the cause.
            throw new WFException(String.format(ResManager.loadKDString("新增节点出错，原因：%s", "WorkflowDesigner_2", "bos-wf-formplugin", new Object[0]), e.getMessage()), e);
        }
    }
    
    /**
     * The model is updated first and the plugin second, so the plugin's connect runs after
     * graphModel.connect has linked sourceId to targetId.
     */
    public void connect(String formId, Map<String, Object> param) {
        try {
            String edgeJson = (String) param.get("edge");
            String sourceId = (String) param.get("sourceId");
            String targetId = (String) param.get("targetId");
            GraphCell edge = (GraphCell) SerializationUtils.fromJsonString(edgeJson, GraphCell.class);
            this.graphModel.connect(edge, sourceId, targetId);
            this.getDesigner(formId, null).connect(edge, sourceId, targetId);
        } catch (Exception e) {
            throw new WFException(String.format(ResManager.loadKDString("节点连接出错，原因：%s", "WorkflowDesigner_3", "bos-wf-formplugin", new Object[0]), e.getMessage()), e);
        }
    }

	/**
	 * 分割连线
	 */
	public void splitEdge(String formId, Map<String, Object> param) {
		// Expects "edge", the edge being split, and "newEdge"; graphModel.splitEdge runs before
		// the plugin's afterSplitEdge, and errors reuse the connection-failure message resource.
		try {
			String edgeJson = (String) param.get("edge");
			String newEdgeJson = (String) param.get("newEdge");
			GraphCell edge = (GraphCell) SerializationUtils.fromJsonString(edgeJson, GraphCell.class);
			GraphCell newEdge = (GraphCell) SerializationUtils.fromJsonString(newEdgeJson, GraphCell.class);
			this.graphModel.splitEdge(edge, newEdge);
			this.getDesigner(formId, null).afterSplitEdge(edge, newEdge);
		} catch (Exception e) {
			throw new WFException(String.format(ResManager.loadKDString("节点连接出错，原因：%s", "WorkflowDesigner_3", "bos-wf-formplugin", new Object[0]), e.getMessage()), e);
		}
	}

    /**
     * Sends a single directive through the batch path, so the client receives a one-element list.
     */
    public void updateProperty(Directive directive) {
        List<Directive> directives = new ArrayList();
        directives.add(directive);
        this.updateProperties(directives);
    }
    
    public void updateProperties(List<Directive> directives) {
        // view ends up as the current view of the last directive; an empty list leaves it null, so
        // an empty list is sent to the client with no second view.
        IFormView view = null;
        List<Map<String, Object>> params = new ArrayList(directives.size());
        Iterator iterator = directives.iterator();
        
        while (iterator.hasNext()) {
            Directive directive = (Directive) iterator.next();
            view = directive.getCurrentView();
            Map<String, Object> param = new HashMap();
            // Each directive becomes a map with the keys itemId, group, property and value, which
            // is the shape sent to the client's updateProperty method.
            param.put("itemId", directive.getItemId());
            param.put("group", directive.getGroup());
            param.put("property", directive.getProperty());
            param.put("value", directive.getValue());
            params.add(param);
        }
        
        this.notify("updateProperty", params, view);
    }
    
    /**
     * Asks the client to add a node: text is sent as "value" and isContainer as "containable", and
     * no second view is passed to notify.
     */
    public void addNodeToDiagram(String baseType, String type, String template, String text, String style, boolean isContainer) {
        Map<String, Object> param = new HashMap();
        param.put("baseType", baseType);
        param.put("type", type);
        param.put("template", template);
        param.put("value", text);
        param.put("style", style);
        param.put("containable", isContainer);
        this.notify("addNodeToDiagram", param, null);
    }
    
    /**
     * Sends an empty parameter map; the view given decides whether sendFormAction also runs.
     */
    public void shrinkConfigurePanel(IFormView view) {
        this.notify("shrinkConfigurePanel", new HashMap(), view);
    }
    
    /**
     * fileName is the only parameter the client's exportImage method receives.
     */
    public void exportImage(IFormView view, String fileName) {
        Map<String, Object> param = new HashMap();
        param.put("fileName", fileName);
        this.notify("exportImage", param, view);
    }
    
    /**
     * The try covers the client call; a failure is logged with itemId and is not rethrown.
     */
    public void changeStyle(String itemId, IFormView view, String newStyle) {
        try {
            Map<String, Object> params = new HashMap();
            params.put("itemId", itemId);
            params.put("newStyle", newStyle);
            this.notify("changeStyle", params, view);
        } catch (Exception e) {
            this.log.error(String.format("获取%s节点JSON出错！ %s", itemId, WfUtils.getExceptionStacktrace(e)));
        }
        
    }
    
    /**
     * Empty parameter map; view is handled as in notify.
     */
    public void selectProcess(IFormView view) {
        this.notify("selectProcess", new HashMap(), view);
    }
    
    /**
     * The item id is sent under the key "cellId".
     */
    public void selectNode(IFormView view, String itemId) {
        Map<String, Object> param = new HashMap();
        param.put("cellId", itemId);
        this.notify("selectNode", param, view);
    }
    
    /**
     * Asks the client to paste; the server side of a paste goes through beforePasteCells and
     * afterPasteCells.
     */
    public void pasteUICells(IFormView view) {
        this.notify("paste", new HashMap(), view);
    }
    
    /**
     * Pasted cells are only passed to the plugin hooks; graphModel is not updated in either paste
     * step.
     */
    public void beforePasteCells(String formId, Map<String, Object> param) {
        try {
            String cellsJson = (String) param.get("cells");
            List<GraphCell> cells = SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
            this.getDesigner(formId, null).beforePasteCells(cells);
        } catch (Exception e) {
            throw new WFException(String.format(ResManager.loadKDString("复制失败，原因：%s", "WorkflowDesigner_5", "bos-wf-formplugin", new Object[0]), e.getMessage()), e);
        }
    }
    
    /**
     * Same payload and error wrapping as beforePasteCells, but calls the plugin's after-hook.
     */
    public void afterPasteCells(String formId, Map<String, Object> param) {
        try {
            String cellsJson = (String) param.get("cells");
            List<GraphCell> cells = SerializationUtils.fromJsonStringToList(cellsJson, GraphCell.class);
            this.getDesigner(formId, null).afterPasteCells(cells);
        } catch (Exception e) {
            throw new WFException(String.format(ResManager.loadKDString("复制失败，原因：%s", "WorkflowDesigner_5", "bos-wf-formplugin", new Object[0]), e.getMessage()), e);
        }
    }
    
    /**
     * changed is cast unchecked to a String-to-String map; graphModel.parentChanged runs before
     * the plugin's afterParentChanged.
     */
    public void parentChanged(String formId, Map<String, Object> param) {
        try {
            String parentId = (String) param.get("parentId");
            Map<String, String> changed = (Map) param.get("changed");
            this.graphModel.parentChanged(parentId, changed);
            this.getDesigner(formId, null).afterParentChanged(parentId, changed);
        } catch (Exception e) {
            throw new WFException(String.format(ResManager.loadKDString("节点移动失败，原因：%s", "WorkflowDesigner_9", "bos-wf-formplugin", new Object[0]), e.getMessage()), e);
        }
    }
    
    /**
     * Errors from expandedConfigurePanel are only logged; every other type goes to
     * handleCustomEvent, whose exceptions propagate to the caller.
     */
    public void handleEvent(String formId, String type, Map<String, Object> param) {
        if ("expandedConfigurePanel".equals(type)) {
            try {
                this.getDesigner(formId, null).expandedConfigurePanel(param);
            } catch (Exception e) {
                this.log.error(String.format("展开%s节点属性面板出错！ %s", type, WfUtils.getExceptionStacktrace(e)));
            }
        } else {
            this.getDesigner(formId, null).handleCustomEvent(type, param);
        }
        
    }
    
    /**
     * isPC defaults from the model type, where any type starting with "Mob" counts as mobile; a
     * Boolean isPC in doc overrides it, and values of other types are ignored. Example:
     * "WorkflowModel" with doc isPC=false gives false.
     */
    public void open(String modelType, Map<String, Object> doc) {
        boolean isPC = !modelType.startsWith("Mob");
        Object val = doc.get("isPC");
        if (val instanceof Boolean) {
            isPC = (Boolean) val;
        }
        
        // doc is changed in place: the engine version is added before it is sent.
        doc.put("version", WFEngineVersion.getVersion());
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(this.getKey(), "open", new Object[]{modelType, isPC, doc});
    }
    
    /**
     * afterLoadInitData always goes to the default plugin, not to the class named in params.
     */
    public void afterLoadData(String formId, Map<String, Object> params) {
        this.getDesigner(formId, null).afterLoadInitData(params);
    }
    
    /**
     * Any exception from getInitData is logged and treated like a null result; in both cases the
     * client open call is skipped.
     */
    public void loadData(String formId, Map<String, Object> params) {
        Map<String, Object> result = null;
        
        try {
            result = this.getInitData(formId, params);
        } catch (Exception e) {
            this.log.error("load initData failed! " + WfUtils.getExceptionStacktrace(e));
        }
        
        if (result == null) {
            return;
        }

		this.open(WORKFLOWMODEL, result);
    }
    
    private Map<String, Object> getInitData(String formId, Map<String, Object> params) {

		// A non-null initClass parameter selects a plugin by class name through its toString, so
		// values that are not strings are accepted.
		IWorkflowDesigner designer = this.getDesigner(formId, params.get(INITCLASS) != null ? params.get(INITCLASS).toString() : null);
        // designer can be null only when a class name was given and the proxy returned no plugin
        // for it; the default search throws instead.
        if (designer == null) {
            return null;
        } else {
            
            try {
                // Failures here are shown to the user and become null, so loadData and
                // loadSubProcessData skip their client call.
                return designer.getDesignerInitData(params);
            } catch (Exception e) {
                this.log.error(WfUtils.getExceptionStacktrace(e));
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("初始化数据获取失败，原因：%s", "WorkflowDesigner_11", "bos-wf-formplugin", new Object[0]), e.getMessage()));
                return null;
            }
        }
    }
    
    /**
     * With a class name, the plugin is looked up and cast directly, so a plugin that is not a
     * designer fails with ClassCastException. Without one, the first plugin in the proxy's list
     * that implements IWorkflowDesigner is used, and if none is found a WFException names formId
     * and the null class name.
     */
    private IWorkflowDesigner getDesigner(String formId, String className) {
        IFormView view = this.getView();
        FormViewPluginProxy proxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
        if (WfUtils.isNotEmpty(className)) {
            IFormPlugin plugin = proxy.getPlugin(className);
            return (IWorkflowDesigner) plugin;
        } else {
            List<IFormPlugin> plugins = proxy.getPlugIns();
            Iterator iterator = plugins.iterator();
            
            IFormPlugin plugin;
            do {
                if (!iterator.hasNext()) {
                    throw new WFException(String.format(ResManager.loadKDString("未找到合适的IWorkflowDesigner实现类。 FormId: %1$s； ClassName: %2$s", "WorkflowDesigner_4", "bos-wf-formplugin", new Object[0]), formId, className));
                }
            
                plugin = (IFormPlugin) iterator.next();
            } while (!(plugin instanceof IWorkflowDesigner));
            
            return (IWorkflowDesigner) plugin;
        }
    }
    
    /**
     * Unlike loadData, exceptions from the plugin lookup propagate here, and the result goes to
     * the client's loadSubProcessData method instead of open.
     */
    public void loadSubProcessData(String formId, Map<String, Object> params) {
        Map<String, Object> result = this.getInitData(formId, params);
        if (result != null) {
            IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
            proxy.invokeControlMethod(this.getKey(), "loadSubProcessData", new Object[]{result});
        }
    }

    /**
     * Both overrides here pass through to TipsSupport unchanged.
     */
    @Override
    public Map<String, Object> createClientConfig() {
        return super.createClientConfig();
    }
    
    @Override
	protected boolean isNotOverride(Class<?> clazz, String methodName, IConditionEvent conditionEvent, Class<?>... parameterTypes) {
        return super.isNotOverride(clazz, methodName, conditionEvent, parameterTypes);
    }

	/**
	 * 加载节点的审批记录，当前记录或历史记录
	 */
	public void loadApprovalRecords(String cellId, String procInstId, String billId, boolean historic) {
		// Archive routing is applied to the view before any workflow service query.
		injectArchiveRouteInfo();
		WorkflowService workflowService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        RepositoryService repositoryService = workflowService.getRepositoryService();
        Long processInstanceId = null;
        // procInstId takes precedence; billId is used only when it is empty, through the runtime
        // service's lookup by business key. With both empty, processInstanceId stays null.
        if (WfUtils.isNotEmpty(procInstId)) {
            processInstanceId = Long.valueOf(procInstId);
        } else if (WfUtils.isNotEmpty(billId)) {
            processInstanceId = workflowService.getRuntimeService().getProcInstIdByBusKey(billId);
        }
        
        BpmnModel bpmnModel = null;

        try {
            // The model is looked up by instance id only; errors are logged and treated like a
            // missing model, which ends the method with no client call.
            bpmnModel = repositoryService.getBpmnModel((Long)null, processInstanceId);
        } catch (Exception e) {
            this.log.error(WfUtils.getExceptionStacktrace(e));
        }
        
        if (bpmnModel == null) {
            this.log.debug(String.format("BpmnModel is null, ProcessInstance may have been deleted! ProcessInstanceId: %s", processInstanceId));
            return;
        }
		// A call-activity cell must pass a permission check against the instance; without
		// permission the method returns silently and the client gets no records.
		FlowElement cell = bpmnModel.getMainProcess().getFlowElement(cellId);
		if (cell instanceof CallActivity) {
			ViewFlowChartPermComponent viewFlowChartPermComponent = new ViewFlowChartPermComponent(getView());
			boolean hasPerm = viewFlowChartPermComponent.cellHasPerm(cellId, processInstanceId);
			if (!hasPerm) {
				return;
			}
		}
		Map<String, Object> retMap = new HashMap();
		// The client key combines cell and mode: cell "UserTask1" with historic=false gives
		// "UserTask1-latestRecords".
		retMap.put("key", String.format("%s-%s", cellId, historic ? "historyRecords" : "latestRecords"));
		List<ApprovalHistoryRecord> records = repositoryService.getApprovalHistoryRecords(processInstanceId, cellId, historic);
		retMap.put("datas", records);
		FlowElement flowElement = bpmnModel.getFlowElement(cellId);
		// Coordination data is added only for elements that are not call activities; an unknown
		// cellId, which yields a null element, gets none.
		if (flowElement != null && !"CallActivity".equals(flowElement.getType())) {
			// The coordination flag is computed only for the latest-records view with an empty,
			// non-null record list; in every other case showCoordinate is left out of the map.
			if (!historic && records != null && records.isEmpty()) {
				boolean showCoordinate = isShowCoordiante(cellId, processInstanceId);
				retMap.put("showCoordinate", showCoordinate);
			}
			this.setAutoCoordinateInfo(records, retMap);
		}
		// 历史记录不显示审批要点
		if (!historic && flowElement instanceof AuditTask) {
			// The title is resolved as a per-instance multilingual value keyed
			// "<cellId>.auditPointModel.auditPointTitle", falling back to the model's own title;
			// if that is null, a localized default is used.
			ILocaleString auditPointTitle = null;
			AuditPointModel auditPointModel = ((AuditTask) flowElement).getAuditPointModel();
			if (auditPointModel != null) {
				String multiKey = String.format("%s.auditPointModel.auditPointTitle", cellId);
				auditPointTitle = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, auditPointModel.getAuditPointTitle());
			}
			if (auditPointTitle != null) {
				retMap.put("datas-auditPointsTitle", auditPointTitle.getLocaleValue());
			} else {
				retMap.put("datas-auditPointsTitle", ResManager.loadKDString("审批要点", "ApprovalPagePluginNew_20", "bos-wf-formplugin", new Object[0]));
			}
			List<AuditPointHistoryRecord> pointRecords = repositoryService.getAuditPointHistoryRecords(processInstanceId, cellId);
			retMap.put("datas-auditPoints", pointRecords);
		}

		// Display names for coordination and transfer come from configuration and are sent in
		// every response that reaches the client.
		retMap.put("coordinateName", WfConfigurationUtil.getCoordinateName());
		retMap.put("transferName", WfConfigurationUtil.getTransferName());

		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(this.getKey(), "loadApprovalRecords", new Object[]{retMap});
    }
    
    /**
     * Permission is checked before anything loads; a non-numeric procInstId throws
     * NumberFormatException, which the catch turns into an error notification.
     */
    public void showChildProcessInfo(String procInstId, String formId) {
        Map<String, Object> data = null;
        
        try {
            ViewFlowChartPermComponent permComponent = (new ViewFlowChartPermComponent()).setView(this.getView());
            Long processInstanceId = Long.valueOf(procInstId);
            boolean instanceHasPerm = permComponent.processInstanceHasPerm(processInstanceId);
            if (!instanceHasPerm) {
                String tips = ResManager.loadKDString("没有查看对应流程图的权限", "WorkflowViewFlowchartPlugin_13", "bos-wf-formplugin", new Object[0]);
                this.getView().showTipNotification(tips);
                return;
            }

			this.injectArchiveRouteInfo();
			Map<String, Object> params = new HashMap();
            // Null or empty flowchart data means there is nothing to show: the user gets a tip and
            // the designer plugin is not updated.
            data = this.getFlowchartInitData(processInstanceId);
            if (data == null || data.isEmpty()) {
                this.getView().showTipNotification(WFMultiLangConstants.getProcessNodeNoInfo());
                return;
            }
            
            // The plugin learns the new instance only after data was found; params is a new empty
            // map.
            this.getDesigner(formId, null).updateProcInstId(procInstId, params);
            this.open(WORKFLOWMODEL, data);
		} catch (Exception e) {
			getView().showErrorNotification(String.format(WFMultiLangConstants.getProcessNodeNoInfo(), e.getMessage()));
			this.log.warn(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * The permission check runs outside the try, so a non-numeric procInstId is thrown straight to
	 * the caller here.
	 */
	public void backToParentProcess(String procInstId, String formId) {
		ViewFlowChartPermComponent viewFlowChartPermComponent = new ViewFlowChartPermComponent(getView());
		boolean hasPerm = viewFlowChartPermComponent.processInstanceHasPerm(Long.valueOf(procInstId));
		if (!hasPerm) {
			String tips = ResManager.loadKDString("您没有“父流程”的“查看”权限。", "WorkflowViewFlowchartPlugin_15", "bos-wf-formplugin", new Object[0]);
			this.getView().showTipNotification(tips);
			return;
		}
		Map<String, Object> data = null;
		try {
			this.injectArchiveRouteInfo();
			Map<String, Object> params = new HashMap();
			// The plugin is told about the parent instance before its data loads, so it keeps that
			// id even when no data is found.
			this.getDesigner(formId, null).updateProcInstId(procInstId, params);
			data = this.getFlowchartInitData(Long.valueOf(procInstId));
			if (data == null || data.isEmpty()) {
				this.getView().showTipNotification(WFMultiLangConstants.getProcessNodeNoInfo());
				return;
			}
			this.open(WORKFLOWMODEL, data);
		} catch (Exception e) {
			getView().showErrorNotification(String.format(WFMultiLangConstants.getViewFlowChartErrorInfo(), e.getMessage()));
			this.log.warn(WfUtils.getExceptionStacktrace(e));
		}
	}

	@SuppressWarnings("squid:S3776")
	private void setAutoCoordinateInfo(List<ApprovalHistoryRecord> records, Map<String, Object> retMap) {
		boolean isCanShowAutoCoordinate = Boolean.FALSE;
		// Null or empty records leave showAutoCoordinate out of retMap instead of setting it to
		// false.
		if (records == null || records.isEmpty()) {
			return;
		}
		String groupId = records.get(0).getGroupId();
		if (WfUtils.isEmpty(groupId)) {
			for (ApprovalHistoryRecord record : records) {
				if (WfUtils.isNotEmpty(record.getTaskId()) && !"0".equals(record.getTaskId())) {
					groupId = record.getTaskId();
					break;
				}
			}
		}

		// An empty groupId or "0" never reaches the utility, and the flag stays false.
		if (!WfUtils.isEmpty(groupId) && !"0".equals(groupId)) {
			isCanShowAutoCoordinate = CoordinateRecordUtil.isCanShowAutoCoordinateRecored(groupId);
		}

		retMap.put("showAutoCoordinate", isCanShowAutoCoordinate);

		// autoCoordinateGroupId is added only when the flag is true.
		if (isCanShowAutoCoordinate) {
			retMap.put("autoCoordinateGroupId", groupId);
		}
	}

	/**
	 * groupId must be numeric, or Long.valueOf throws; the records go to the client under
	 * "autoCoordinate_<groupId>".
	 */
	public void showAutoCoordinateInfo(String groupId) {
		injectArchiveRouteInfo();
		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		List<IApprovalRecordItem> records = wfService.getTaskService().getAutoCoordinateRecordCmd(Long.valueOf(groupId));

		Map<String, Object> ret = new HashMap<>();

		ret.put("autoCoordinate_" + groupId, records);

		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(this.getKey(), SHOWCOORDINATEINFO, new Object[] { ret });
	}

	/**
	 * Scans the historic task rows for this instance and node; only unfinished tasks (null
	 * endtime) are checked for the current user, and the first task that allows coordination ends
	 * the scan with true.
	 */
	private boolean isShowCoordiante(String cellId, Long processInstanceId) {
		boolean showCoodinate = false;
		QFilter q1 = new QFilter("processinstanceid", "=", processInstanceId);
		QFilter q2 = new QFilter("taskdefinitionkey", "=", cellId);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_hitaskinst", "id,endtime", new QFilter[] { q1, q2 });
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			// The current user id is read from the request context and parsed once, before the
			// loop.
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			for (DynamicObject dynamicObject : dynamicObjects) {
				if (dynamicObject.get("endtime") == null) {
					Long taskId = dynamicObject.getLong("id");
					boolean isShowCoordinate = CoordinateRecordUtil.isShowCoordinate(taskId, userId);

					if (isShowCoordinate) {
						showCoodinate = isShowCoordinate;
						break;
					}
				}
			}
		}

		return showCoodinate;
	}

	/**
	 * 通过流程实例ID和节点ID查询未结束任务的协同记录
	 */
	public void showCoordinateInfoByProcInstIsd(String procInstId, String cellId) {
		// Collects the ids of the node's unfinished tasks, then asks the task service for their
		// coordination records; when no task is open, an empty list is passed.
		injectArchiveRouteInfo();
		List<Long> taskIds = new ArrayList<>();

		QFilter q1 = new QFilter("processinstanceid", "=", procInstId);
		QFilter q2 = new QFilter("taskdefinitionkey", "=", cellId);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_hitaskinst", "id,endtime", new QFilter[] { q1, q2 });
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				if (dynamicObject.get("endtime") == null) {
					Long taskId = dynamicObject.getLong("id");
					taskIds.add(taskId);
				}
			}
		}

		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		List<IApprovalRecordItem> records = wfService.getTaskService().getCoordinatorRecordByTaskIdsCmd(taskIds);

		Map<String, Object> ret = new HashMap<>();

		// Result key format: procInstId 100 and cellId "UserTask1" give
		// "coordinate_100_UserTask1".
		ret.put("coordinate_" + procInstId + "_" + cellId, records);

		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(this.getKey(), SHOWCOORDINATEINFO, new Object[] { ret });
	}

	/**
	 * A blank taskId or userId shows a message and stops before any service call; userId only
	 * shapes the response key.
	 */
	public void showCoordinateInfo(String taskId, String userId) {
		if (StringUtils.isBlank(taskId)) {
			this.getView().showMessage(ResManager.loadKDString("taskID不能为空，请联系管理员。", "WorkflowDesigner_6", "bos-wf-formplugin", new Object[0]));
			return;
		}
		if (StringUtils.isBlank(userId)) {
			this.getView().showMessage(ResManager.loadKDString("用户的userID为空，请联系管理员。", "WorkflowDesigner_7", "bos-wf-formplugin", new Object[0]));
			return;
		}

		injectArchiveRouteInfo();
		WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
		// taskId must be numeric, or Long.valueOf throws.
		List<IApprovalRecordItem> records = wfService.getTaskService().getCoordinatorRecordCmd(Long.valueOf(taskId));

		Map<String, Object> ret = new HashMap<>();

		ret.put("coordinate_" + taskId + "_" + userId, records);

		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		proxy.invokeControlMethod(this.getKey(), SHOWCOORDINATEINFO, new Object[] { ret });
	}

	public void showTransferRecord(String taskId, String userId, boolean coordinate) {
		// Delegates entirely to ApprovalPluginUtil, passing this control's view.
		ApprovalPluginUtil.showTransferRecord(this.getView(), taskId, userId, coordinate);
	}

	public void cleanRecordsState() {
        // Tells the client control to reset its record state; no arguments are sent.
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(this.getKey(), "cleanRecordsState", new Object[0]);
    }
    
    public void renderTooltipData(Map<String, Object> param) {
        // Sent with no second view, so only this control's view is involved.
        this.notify("renderTooltipData", param, null);
    }
    
    /**
     * openIds is changed in place, so it must be a mutable list: the current user's open id is
     * removed first, and if no one is left, no chat is opened.
     */
    public void openYzjChat(List<String> openIds, String groupName) {
        String currentOpenId = RequestContext.get().getUserOpenId();
        openIds.remove(currentOpenId);
        if (!openIds.isEmpty()) {
            YzjChat chat = new YzjChat();
            chat.setView(this.getView());
            chat.openChat((String[])openIds.toArray(new String[openIds.size()]), groupName);
        }
        
    }
    
    public void clickCustomizeLink(Map<String, String> params) {
        // Delegates to DesignerPluginUtil with this control's view and the client's parameters.
        DesignerPluginUtil.showCustomizedForm(this.getView(), params);
    }
    
    /**
     * params must be a JSON object string carrying type, cellId and pageId; an empty value shows
     * an error that names this control's key.
     */
    public void showFormByTips(String params, String elementId, String triggerType) {
        if (WfUtils.isEmpty(params)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("控件“%s”显示tips属性params不能为空。", "WorkflowDesigner_12", "bos-wf-formplugin", new Object[0]), this.getKey()));
            return;
        }
        
        // A new BeforeShowTipsEvent is built only to get its show parameter; when that is null, a
        // new FormShowParameter is used.
        BeforeShowTipsEvent event = new BeforeShowTipsEvent(this);
        FormShowParameter formShowParameter = event.getFormshowParameter();
        if (formShowParameter == null) {
            formShowParameter = new FormShowParameter();
        }
		HashMap<String, String> custParam = new HashMap<>();
        custParam.put("elementId", elementId);
		// Parsed with fastjson; the cast expects a JSON object, so an array or scalar string fails
		// with ClassCastException.
		JSONObject map = (JSONObject) JSONObject.parse(params);
        HashMap<String, Object> param = new HashMap<>();

        param.put("cellId", map.getString("cellId"));
        param.put("pageId", map.getString("pageId"));

        ((FormShowParameter)formShowParameter).setCustomParams(param);
        // Only "billSummary" and "floatLayer" are handled; any other type ends here with nothing
        // shown, after the custom params were set.
        String type = map.getString("type");
        if ("billSummary".equals(type)) {
            this.showBillSummaryPage(formShowParameter, custParam, map);
        } else if ("floatLayer".equals(type)) {
            this.showFloatLayerPage(formShowParameter, custParam, map);
        }
        
    }
    
    private void showBillSummaryPage(FormShowParameter formShowParameter, HashMap<String, String> custParam, JSONObject map) {
        OpenStyle style = new OpenStyle();
        StyleCss cssStyle = new StyleCss();
        // The tooltip height comes from the tips payload.
        cssStyle.setHeight(map.getString("height"));
        style.setInlineStyleCss(cssStyle);
        style.setShowType(ShowType.ToolTips);
        formShowParameter.setOpenStyle(style);
        formShowParameter.getOpenStyle().setCustParam(custParam);
        // custParam carries elementId, and the target key ties the tooltip to this control.
        formShowParameter.getOpenStyle().setTargetKey(this.getKey());
        this.initBillSummaryInfo(map, formShowParameter);
    }
    
    private void initBillSummaryInfo(JSONObject map, FormShowParameter formShowParameter) {
        // Both ids come from the tips JSON; the historic activity supplies the definition id, node
        // id, bill entity and business key used below.
        Long historicActivityInstanceId = map.getLong("historicActivityInstanceId");
        Long procInstId = map.getLong("procInstId");
        WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
        HistoricActivityInstanceEntity hiActInst = wfService.getHistoryService().getHistoricActivityByProcessInstanceIdAndActivityInstId(procInstId, historicActivityInstanceId);
        Long procdefId = hiActInst.getProcessDefinitionId();
        String cellId = hiActInst.getActivityId();
        String entityNumber = hiActInst.getEntityNumber();
        String businessKey = hiActInst.getBusinessKey();
        BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(procdefId, procInstId);
        FlowElement flowElement = bpmnModel.getFlowElement(cellId);
        String bizFlowBillSumary = ViewFlowchartUtil.getBizFlowBillSummary(bpmnModel, flowElement, entityNumber);
        // An empty summary number means the node has no summary configured; the user is told and
        // no form opens.
        if (WfUtils.isEmpty(bizFlowBillSumary)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请按要求配置节点上的“业务流侧边栏单据摘要”。", "WorkflowDesigner_0", "bos-wf-formplugin", new Object[0]));
            return;
        } else {
            QFilter billTypeFilter = new QFilter("billtype", "=", entityNumber);
            QFilter enableFilter = new QFilter("number", "=", bizFlowBillSumary);
            QFilter sceneFilter = new QFilter("scene", "=", BillSummaryType.flowchartSummary.name());
            // Looks up the summary configuration for this bill type, number and flowchart scene,
            // from cache; its summarytplnum becomes the form to open.
            DynamicObject billSummaryInfo = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg", new QFilter[]{billTypeFilter, enableFilter, sceneFilter});
            if (billSummaryInfo == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("节点上的业务流侧边栏单据摘要(%s)不存在或使用场景不匹配，请自行检查。", "WorkflowDesigner_10", "bos-wf-formplugin", new Object[0]), bizFlowBillSumary));
            } else {
                formShowParameter.setCustomParam("bizFlowBillSummary", bizFlowBillSumary);
                formShowParameter.setCustomParam("businessKey", businessKey);
                formShowParameter.setCustomParam("entityNumber", entityNumber);
                formShowParameter.setFormId(billSummaryInfo.getString("summarytplnum"));
                this.getView().showForm(formShowParameter);
            }
        }
    }
    
    private void showFloatLayerPage(FormShowParameter formShowParameter, HashMap<String, String> custParam, JSONObject map) {
        String cellId = map.getString("cellId");
        String procInstId = map.getString("procInstId");
        WorkflowService wfService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
        // The model is looked up by instance only; a non-numeric procInstId throws here.
        BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel((Long)null, Long.valueOf(procInstId));
        FlowElement flowElement = bpmnModel.getFlowElement(cellId);
        String floatLayerBillSummary = null;
        // Only user tasks and call activities carry a float-layer summary; other element types, or
        // an empty value, end the method silently.
        if (flowElement instanceof UserTask) {
            floatLayerBillSummary = ((UserTask)flowElement).getFloatLayerBillSummary();
        } else if (flowElement instanceof CallActivity) {
            floatLayerBillSummary = ((CallActivity)flowElement).getFloatLayerBillSummary();
        }
        
        if (WfUtils.isEmpty(floatLayerBillSummary)) {
            return;
        }
        
        List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = wfService.getHistoryService().getHistoricActivityByProcessInstanceIdAndActivityId(Long.valueOf(procInstId), cellId);
        if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
            // The layer is shown only when some historic activity of this node has an entity
            // number in the filtered list and WfUtils.exist is true for its entity number and
            // business key.
            List<String> filterEntityNumbers = ViewFlowchartUtil.getFilterEntityNumbers(Long.valueOf(procInstId), cellId);
            boolean needShowFlowFloatLayer = false;
            Iterator iterator = historicActivityInstanceEntities.iterator();
            
            while(iterator.hasNext()) {
                HistoricActivityInstanceEntity historicActivityInstanceEntity = (HistoricActivityInstanceEntity)iterator.next();
                if (filterEntityNumbers.contains(historicActivityInstanceEntity.getEntityNumber()) && WfUtils.exist(historicActivityInstanceEntity.getEntityNumber(), historicActivityInstanceEntity.getBusinessKey())) {
                    needShowFlowFloatLayer = true;
                    break;
                }
            }
            
            if (needShowFlowFloatLayer) {
                OpenStyle style = new OpenStyle();
                style.setShowType(ShowType.ToolTips);
                // procInstId, kept as the string from the payload, is put into the show
                // parameter's custom params.
                formShowParameter.getCustomParams().put("procInstId", procInstId);
                formShowParameter.setOpenStyle(style);
                formShowParameter.getOpenStyle().setCustParam(custParam);
                formShowParameter.getOpenStyle().setTargetKey(this.getKey());
                // Fixed form id of the default float-layer template.
                formShowParameter.setFormId("bpm_floatlayertpl_default");
                this.getView().showForm(formShowParameter);
            }
        }
    }
    
    /**
     * Forwards data unchanged to the client's showBillSummaryInfo method.
     */
    public void showBillSummaryInfo(Map<String, Object> data) {
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(this.getKey(), "showBillSummaryInfo", new Object[]{data});
    }
    
    /**
     * Loads the historic instance and asks the repository for its flowchart data; non-empty data
     * gets updateProcInstId=true and string forms of the parent and own instance ids, with an
     * empty parent sent as null. Example: instance 200 with parent 100 gives superProcInstId "100"
     * and procInstId "200". Null or empty data is returned untouched.
     */
    private Map<String, Object> getFlowchartInitData(Long procInstId) {
        RepositoryService repositoryService = ((WorkflowService)ServiceFactory.getService(WorkflowService.class)).getRepositoryService();
        HistoricProcessInstanceEntity hisProInst = (HistoricProcessInstanceEntity)repositoryService.findEntityById(procInstId, "wf_hiprocinst");
        Map<String, Object> data = repositoryService.getFlowchartInitDataByProcInstId(hisProInst);
        if (data != null && !data.isEmpty()) {
            Long superProcInstId = hisProInst.getSuperProcessInstanceId();
            if (WfUtils.isEmpty(superProcInstId)) {
                superProcInstId = null;
            }
            
            data.put("updateProcInstId", true);
            data.put("superProcInstId", WfUtils.isEmpty(superProcInstId) ? null : String.valueOf(superProcInstId));
            data.put("procInstId", WfUtils.isEmpty(procInstId) ? null : String.valueOf(procInstId));
            return data;
        } else {
            return data;
        }
    }

	private void injectArchiveRouteInfo() {
		// Applies archive routing to this control's view through ArchiveFormService; the record
		// loaders and the sub and parent process navigation call it before their workflow queries.
		ArchiveFormService.create().injectArchiveRouteInfo(getView());
	}

}
