package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WFEngineVersion;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityImpl;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Handles clicks on the bill-name field and the OK button, and the before-F7 event of the
 * organisation field; the page cache carries the selected bill between callbacks.
 */
public class WorkflowModelWizardBaseInfoPlugin  extends AbstractWorkflowPlugin implements ClickListener, BeforeF7SelectListener{
    /**
     * Action id tying the entity selector opened on click to its handling in closedCallBack.
     */
    private static final String ENTRABILL_FLAG = "entrabillFlag";

    protected static final String ORGUNITID = "orgunitid"; // 流程所属组织id

    protected static final String MODELKEY = "key";// 流程编码

    protected static final String MODELBUSINESSID = "businessid";// 流程标识

    protected static final String MODELNAME = "name";// 流程名称

    protected static final String CATEGORY = "category";// 流程分类

    protected static final String MODELDESCRIPTION = "description"; // 流程描述

    protected static final String ENTRABILL = "entrabill";// 流程绑定单据编码

    protected static final String ENTRABILLNAME = "entrabillname";// 流程绑定单据名称

    protected static final String ENTRABILLID = "entrabillid";// 单据标识

    protected static final String APPLICATIONID = "applicationid";// 应用标识

    protected static final String ID = "id";// 主键

    protected static final String BTN_CONFIRM = "btnok";// 确定按钮
    
    @Override
    public void registerListener(EventObject e) {
    	
        super.registerListener(e);
        // Bill name is registered as clickable so choosing a bill goes through the selector dialog
        // rather than free typing.
        this.addClickListeners(new String[] { ENTRABILLNAME, BTN_CONFIRM});
        
        // Assumes the form has a basedata field keyed orgunitid; the cast fails otherwise.
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl(ORGUNITID);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Pre-selects the category focused in the parent tree, if any; otherwise the category
        // stays empty until a bill is chosen.
        if(getAppIdFromFocusTreeNode() != null){
            this.getView().getModel().setValue(CATEGORY, getAppIdFromFocusTreeNode());
        }
    }

    @Override
    public void click(EventObject evt) {
        // Lowercased so that control keys match the lowercase constants in the switch.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case ENTRABILLNAME:
                DesignerModelUtil.openSelectEntitiesPage(getView(), this, ENTRABILL_FLAG);
                break;
            case BTN_CONFIRM:
                this.confirm();
                break;
            default:
                break;
        }
    }

    protected void confirm() {
        // Validation shows its own notification, so a failed check just returns with the wizard
        // still open.
        if(!checkBaseData()) {
            return;
        }

        ModelEntityImpl model = createModelEntity();
        // The wizard closes only after save and designer opening succeed; on any exception the
        // stack trace is logged, an error is shown and the form stays open for another try.
        try{
        	saveModelAndOpenDesigner(model);
        	this.getView().close();
        }catch (Exception e) {
        	logger.error(WfUtils.getExceptionStacktrace(e));
            this.getView().showErrMessage(ResManager.loadKDString("新增失败。" , "WorkflowModelWizardPlugin_30", "bos-wf-formplugin",
                    new Object[0]), e.getMessage());
        }
    }

    /**
     * Builds the featuresConfig resource: one Process header entry with key, name, description,
     * org, bill, application and business id, followed by start, sequence-flow and end elements.
     * The model is saved with it and the business-flow designer opens on the saved id.
     */
    protected void saveModelAndOpenDesigner(ModelEntityImpl model) {
        Map<String, Object> resources = new HashMap<String, Object>();
        List<Map<String,Object>> configs = new ArrayList<Map<String,Object>>();

        Map<String,Object> config = new HashMap<String,Object>();
        config.put("bosVersion",WFEngineVersion.getVersion());
        config.put("type","Process");
        // Calling toString here relies on checkBaseData having already rejected a blank key.
        config.put("number",this.getModel().getValue(MODELKEY).toString());
        config.put("name", this.getModel().getValue(MODELNAME));
        config.put("documentation", this.getModel().getValue(MODELDESCRIPTION));
        config.put("orgUnitId", model.getOrgUnitId());
        config.put("entraBill", model.getEntraBill());
        config.put("entraBillId", model.getEntraBillId());
        config.put("entraBillName", (String)this.getModel().getValue(ENTRABILLNAME));
        config.put("applicationId", model.getApplicationId());
        config.put("businessid", model.getBusinessId());
        config.put("processType", ModelType.BizFlow.name());
        configs.add(config);
        
        // 开始事件
        config = new HashMap<String,Object>();
        config.put("type","StartSignalEvent");
        configs.add(config);
        // 线
        config = new HashMap<String,Object>();
        config.put("type","SequenceFlow");
        configs.add(config);
        // 结束事件
        config = new HashMap<String,Object>();
        config.put("type","EndNoneEvent");
        configs.add(config);
        
        // The entries are kept in order: the process header first, then the start event, the
        // sequence flow and the end event.
        resources.put("featuresConfig", configs);
        getRepositoryService().saveModel(model, resources);

        DesignerModelUtil.openBizFlowDesigner(model.getId(), this.getView());
    }

    /**
     * Reads the form fields plus the bill id and number that closedCallBack left in the page
     * cache; the application id is derived from the bill id. Org and category are basedata
     * objects, read by "id" and by primary key respectively.
     */
    protected ModelEntityImpl createModelEntity() {
        IDataModel dataModel = this.getView().getModel();
        // Would throw if no organisation were selected; confirm calls this only after
        // checkBaseData has required one.
        Long orgUnitId = (Long) ((DynamicObject) dataModel.getValue(ORGUNITID)).get("id");
        String entrabillId = (String) this.getPageCache().get(ENTRABILLID);
        String entrabillNumber = (String) this.getPageCache().get(ENTRABILL);
        String applicationId = WfUtils.getApplicationIdByBillId(entrabillId);
        String businessId = (String) dataModel.getValue(MODELBUSINESSID);

        ModelEntityImpl model = new ModelEntityImpl();
        model.setName((ILocaleString) dataModel.getValue(MODELNAME));
        model.setKey((String) dataModel.getValue(MODELKEY));
        model.setDescription((ILocaleString) dataModel.getValue(MODELDESCRIPTION));
        model.setCategory((Long) ((DynamicObject) dataModel.getValue(CATEGORY)).getPkValue());

        model.setType(ModelType.BizFlow.name());
        // The current user is recorded as both creator and modifier of the new model.
        Long userIdL = Long.valueOf(RequestContext.get().getUserId());
        model.setCreatorId(userIdL);
        model.setModifierId(userIdL);
        model.setOrgUnitId(orgUnitId);
        model.setEntraBillId(entrabillId);
        model.setEntraBill(entrabillNumber);
        model.setApplicationId(applicationId);
        model.setBusinessId(businessId);
        model.setCreateDate(WfUtils.now());
        return model;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only results from the bill selector with non-null data are handled; cancelled or
        // unrelated dialogs are ignored.
        if (ENTRABILL_FLAG.equals(evt.getActionId()) && evt.getReturnData() != null) {
            Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();
            if (ret.get("id") != null) {
                // This key is the same string as ENTRABILLID, which createModelEntity and
                // fillingValue read back.
                this.getPageCache().put("entrabillid", ret.get(ID).toString());
            }
            if (ret.get("number") != null) {
                this.getPageCache().put(ENTRABILL, ret.get("number").toString());
            }
            // Set after the cache writes because this change goes through propertyChanged into
            // fillingValue, which reads the bill id and number from the cache.
            this.getModel().setValue(ENTRABILLNAME, ret.get("name"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        // Only the first change entry is used; the new bill name feeds the default model name.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        this.getView();
        if (ENTRABILLNAME.equalsIgnoreCase(propName)) {
            fillingValue(newValue);
        }
    }
	/**
	 * Fills dependent fields after a bill is chosen. The business id comes from the page cache,
	 * and the name is the bill name plus a localized business-flow or approval-flow suffix. The
	 * key comes from createAutoKey with the cached bill number, and the category is then resolved
	 * from the bill id.
	 */
	protected void fillingValue(Object billName){
		String billNumber = (String) this.getPageCache().get("entrabill");
		String billId = (String) this.getPageCache().get("entrabillid");
		
		String businessId = (String) this.getPageCache().get("businessid");
		
		String defaultName = null;
		if(this.isBizFlow()) {
			defaultName = ResManager.loadKDString("业务流程", "WorkflowModelWizardBaseInfoPlugin_20", "bos-wf-formplugin");
		}else{
			defaultName = ResManager.loadKDString("审批流程", "WorkflowModelWizardBaseInfoPlugin_1", "bos-wf-formplugin");
		}
		
		this.getView().getModel().setValue(MODELBUSINESSID, businessId);
		// Concatenation of an Object: if billName is null, the text "null" is prefixed to the
		// suffix.
		this.getView().getModel().setValue(MODELNAME, billName+defaultName);
		this.getView().getModel().setValue(MODELKEY, createAutoKey("00", billNumber));

		fillingCategoryValue(billId);
	}

    /**
     * A category focused in the parent tree takes priority; only without one is the category
     * looked up or created from the bill's application.
     */
    protected void fillingCategoryValue(String billId) {
        if(getAppIdFromFocusTreeNode() != null){
            this.getView().getModel().setValue(CATEGORY, getAppIdFromFocusTreeNode());
        }else{
            this.getView().getModel().setValue(CATEGORY, addProcessCategoryIfNeed(billId));
        }
    }

    /**
     * Returns null when the bill id is blank, when the application lookup throws (the exception is
     * logged) or when no application is found. Otherwise it reuses the first category registered
     * for the application. Failing that, it creates and saves a leaf category copied from the
     * application's name, description, number and id, and returns the new id.
     */
    private Long addProcessCategoryIfNeed(String billId){
        if(StringUtils.isBlank(billId)) {
            return null;
        }
        Long processCategoryId = null;
        DynamicObject dynamicObject = null;
        try{
            dynamicObject = BizAppServiceHelp.getBizAppByFormID(billId);
        }catch (Exception e) {
            logger.error(String.format("getBizAppByFormID failed! billId: %s, error: %s", billId, WfUtils.getExceptionStacktrace(e)));
        }
        if(dynamicObject == null) {
            return null;
        }
        String appId = (String) dynamicObject.get(ID);
        List<ProcessCategoryEntity> processCategoryEntities = getRepositoryService().getProcateByApplicationId(appId);
        if (processCategoryEntities != null && processCategoryEntities.size() > 0) {
            processCategoryId = processCategoryEntities.get(0).getId();
        } else {
            ProcessCategoryEntity procateEntity = new ProcessCategoryEntityImpl();
            // toString on name and description throws if the application object lacks either
            // value.
            procateEntity.setName(dynamicObject.get("name").toString());
            procateEntity.setDescription(dynamicObject.get("description").toString());
            procateEntity.setNumber((String) dynamicObject.get("number"));
            procateEntity.setApplicationId((String) dynamicObject.get(ID));
            procateEntity.setLeaf(Boolean.TRUE);
            getRepositoryService().saveOrUpdateEntity(procateEntity);
            processCategoryId = procateEntity.getId();
        }
        return processCategoryId;
    }

    /**
     * Reads the focused node of the parent view's "treeview" control. An empty id or root id "0"
     * gives null, as does an id with no matching category. Any exception while reading the tree or
     * the repository is logged and also yields null, so callers fall back to other sources.
     */
    private Long getAppIdFromFocusTreeNode() {
        try{
            IFormView parentView = this.getView().getParentView();
            TreeView treeView = (TreeView) parentView.getControl("treeview");
            String nodeId = treeView.getTreeState().getFocusNodeId();
            if(WfUtils.isEmpty(nodeId) || "0".equals(nodeId)) {
                return null;
            } else {
                ProcessCategoryEntity processCategoryEntity = getRepositoryService().getProcateById(Long.valueOf(nodeId));
                if (processCategoryEntity == null) {
                    return null;
                }
                return processCategoryEntity.getId();
            }
        }catch (Exception e) {
            logger.error("获取流程类别节点失败", e);
            return null;
        }
    }

    /**
     * Three stages, each returning false after showing a notification. First, the six required
     * fields must be non-blank, with one message per empty field. Second come the key format,
     * business id and name format. Third, the key must be unique and the user must be allowed to
     * operate on the chosen organisation.
     */
    protected boolean checkBaseData() {
    	String errorMsg = "";

        StringBuilder msg = new StringBuilder();
        String [][] arg = new String[][]{
                {MODELKEY,ResManager.loadKDString("流程编码", "WorkflowModelWizardBaseInfoPlugin_2", "bos-wf-formplugin")},
                {ENTRABILLNAME,ResManager.loadKDString("处理单据", "WorkflowModelWizardBaseInfoPlugin_3", "bos-wf-formplugin")},
                {MODELNAME, ResManager.loadKDString("流程名称", "WorkflowModelWizardBaseInfoPlugin_4", "bos-wf-formplugin")},
                {MODELBUSINESSID, ResManager.loadKDString("流程标识", "WorkflowModelWizardBaseInfoPlugin_19", "bos-wf-formplugin")},
                {ORGUNITID, ResManager.loadKDString("所属组织", "WorkflowModelWizardBaseInfoPlugin_5", "bos-wf-formplugin")},
                {CATEGORY, ResManager.loadKDString("所属分类", "WorkflowModelWizardBaseInfoPlugin_6", "bos-wf-formplugin")},
        };

        for(int i = 0; i < arg.length; i++){
            if(StringUtils.isBlank(this.getModel().getValue(arg[i][0]))){
                msg.append(arg[i][1]).append(ResManager.loadKDString("不能为空。", "WorkflowModelWizardBaseInfoPlugin_7", "bos-wf-formplugin"));
            }
        }
        errorMsg = msg.toString();
        if(WfUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return false;
        }

        String regKey = this.getModel().getValue(MODELKEY).toString();

        // The key must start with a letter and contain only letters, digits and underscores, with
        // at most 50 characters.
        if (regKey != null && PluginUtil.matchPattern("^[A-Za-z][A-Za-z0-9_]*$", regKey)) {
            if (regKey.length() > 50) {
                errorMsg = String.format(ResManager.loadKDString("%s流程编码长度不能超过50个字符。", "WorkflowModelWizardBaseInfoPlugin_13", "bos-wf-formplugin", new Object[0]), errorMsg);
            } else {
                // Rejects keys where a letter is directly followed by a reserved suffix. For
                // example "myTask1" matches because "y" precedes "Task", while "Task1" passes
                // because no letter comes before "Task".
                if (regKey.matches("([A-Za-z0-9_])*[A-Za-z](Task|Activity|SubProcess|Node|Element|Gateway|Flow|Event)([A-Za-z0-9_])*")) {
                    errorMsg = String.format(ResManager.loadKDString("%s流程编码不能包含XxxTask、XxxActivity、XxxSubProcess、XxxNode、XxxElement、XxxGateway、XxxFlow、XxxEvent等流程关键字。", "WorkflowModelWizardBaseInfoPlugin_15", "bos-wf-formplugin", new Object[0]), errorMsg);
                }
            }
        } else {
            errorMsg = String.format(ResManager.loadKDString("“%s”流程编码请使用字母、数字、下划线的组合方式，且必须以字母开头。", "WorkflowModelWizardBaseInfoPlugin_9", "bos-wf-formplugin", new Object[0]), errorMsg);
        }

        String businessId = String.valueOf(this.getModel().getValue(MODELBUSINESSID));
        // validateBusinessId's result is appended directly, so any non-empty text it returns fails
        // the check.
        errorMsg += WfUtils.validateBusinessId(businessId);
        
        String regName = this.getModel().getValue(MODELNAME).toString();
        // The name's first character must be a word character, a CJK ideograph, a hyphen or a
        // parenthesis, including full-width ones; later characters may also include whitespace.
        if (regName == null || !PluginUtil.matchPattern("^([\\w\\u4e00-\\u9fa5\\-\\(\\)\\uFF08\\uFF09]+[\\w\\u4e00-\\u9fa5\\-\\(\\)\\s]*)$", regName)) {
            errorMsg += ResManager.loadKDString("“流程名称”请使用字母、中文、数字、下划线、括号或横线的组合方式。", "WorkflowModelWizardBaseInfoPlugin_14", "bos-wf-formplugin", new Object[0]);
        }
        if(WfUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        // Uniqueness runs only after the format checks pass, so a repository query is never made
        // for a malformed key.
        if (checkNameOrNumber(MODELKEY)) {
            errorMsg += String.format(ResManager.loadKDString("编码“%s”已存在。", "WorkflowModelWizardBaseInfoPlugin_11", "bos-wf-formplugin", new Object[0]), this.getModel().getValue(MODELKEY));
        }
        Object orgUnitId = this.getModel().getValue(ORGUNITID);
        // Operation rights are checked for the current user against the selected organisation's
        // primary key.
        if (orgUnitId instanceof DynamicObject) {
            DynamicObject org = (DynamicObject)orgUnitId;
            if(null != org.getPkValue()) {
            	 long userId = Long.parseLong(RequestContext.get().getUserId());
            	  if (!WfAdminUtil.canDoOperation(userId, (Long)org.getPkValue())) {
                  	errorMsg += WFMultiLangConstants.getNotAdminForOperation();
                 }
            } 
        }      
        if(WfUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        return true;
    }
    
    /**
     * Counts existing models whose key or name equals the current form value and reports true when
     * at least one exists; this file only calls it with the key.
     */
    private boolean checkNameOrNumber(String prop) {
        EntityQueryBuilder<ModelEntity> eb = getRepositoryService().createModelQuery();
        if (MODELKEY.equals(prop)) {
            eb.addFilter("key", this.getModel().getValue(prop).toString());
        } else if (MODELNAME.equals(prop)) {
            eb.addFilter("name", this.getModel().getValue(prop).toString());
        }
        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        Long count = wfService.getRepositoryService().getModelCountByQuery(eb);
        return count > 0;
    }

    /**
     * Asks the repository for a starting sequence number from the bill number, cached bill id and
     * context org id, then raises it until no wf_model row uses the key. For example, with bill
     * "bd_x", a business flow and a start of 3, it tries "Proc_bd_x_bizflow_3", then
     * "Proc_bd_x_bizflow_4" if 3 is taken.
     */
    private String createAutoKey(String orgUnitNumber, String billNumber) {

        Map<String,String> modelInfoMap = new HashMap<String,String>();
        modelInfoMap.put("billNumber",billNumber);
        modelInfoMap.put("entraBillId", (String)this.getPageCache().get("entrabillid"));
        modelInfoMap.put("orgUnitId", String.valueOf(RequestContext.get().getOrgId()));

        WorkflowService wfService = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
        int  autoKeyNumber  = wfService.getRepositoryService().getModelKeyAutoNumber(modelInfoMap);

        String prefix = null;
        if(isBizFlow()) {
	    	prefix = "Proc_" + billNumber + "_bizflow" + "_";
        }else{
        	prefix = "Proc_" + billNumber + "_audit" + "_";
        }
        String newNumber = prefix + autoKeyNumber;
        while (exists(newNumber)) {
            autoKeyNumber++;
            newNumber = prefix + autoKeyNumber;
        }
        return newNumber;
    }

    /**
     * True when this wizard is shown under form id wf_modelwizardbaseinfo, or when the caller
     * passed processType equal to BizFlow; this picks the default name suffix and the key infix.
     */
    private boolean isBizFlow(){
        return "wf_modelwizardbaseinfo".equals(this.getView().getFormShowParameter().getFormId())
                || ModelType.BizFlow.name().equals(this.getView().getFormShowParameter().getCustomParam("processType"));
    }

    /**
     * Direct existence query on wf_model by key, used for each candidate in createAutoKey.
     */
    private boolean exists(String number){
        QFilter[] filters = { new QFilter(MODELKEY, "=", number) };
        return QueryServiceHelper.exists("wf_model", filters);
    }
    
    /**
     * Opens the given form modally with a close callback under the given action id. The operation
     * form gets the cached bill number as formKey inside a "context" parameter, while any other
     * form is shown without a title.
     */
    void showSelectorForm(String pageNo, String callback) {
		FormShowParameter parameter = new FormShowParameter();
		if("wf_formoperation".equals(pageNo)) {
			Map<String,Object> formKeyMap = new HashMap<String,Object>();
			formKeyMap.put("formKey", this.getPageCache().get("entrabill"));
			Map<String,Object> cparam = new HashMap<String,Object>();
			cparam.put("nodeProperties", formKeyMap);
			parameter.setCustomParam("context", cparam);
		}else {
			parameter.setShowTitle(false);
		}
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(pageNo);
		parameter.setCloseCallBack(new CloseCallBack(this, callback));
		this.getView().showForm(parameter);
	}

    /**
     * Returns the primary key of the application that owns the bill, or null if none is found.
     */
    private Object getAppName(String billId){
        DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(billId);
        if(dynamicObject != null){
            return dynamicObject.getPkValue();
        }
        return null;
    }

    /**
     * Opens the audit-flow designer for the saved model and clears the dirty flag so the form is
     * not treated as having unsaved changes.
     */
    protected void openDesignWindow(Long id) {
        DesignerModelUtil.openAuditFlowDesigner(id, this.getView());
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // The org selector needs the bill: without a cached bill number it shows a three-second
        // tip and cancels the selection.
        if (ORGUNITID.equals(fieldKey)) {
            String billNumber = (String) this.getPageCache().get("entrabill");
            if(WfUtils.isEmpty(billNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“单据”，再选择“所属组织”。","WorkflowModelWizardBaseInfoPlugin_18", "bos-wf-formplugin",new Object[0]), 3000);
                evt.setCancel(true);
            }else {
                // When the bill's entity declares a main-org property, its org function is passed
                // to the selector as orgFuncId; otherwise the selector opens without it.
                MainEntityType dt = EntityMetadataCache.getDataEntityType(billNumber);
                String mainOrgPropName = dt.getMainOrg();
                if(WfUtils.isNotEmpty(mainOrgPropName)) {
                    MainOrgProp orgProp =(MainOrgProp) dt.getProperty(mainOrgPropName);
                    evt.getFormShowParameter().setCustomParam("orgFuncId", orgProp.getOrgFunc());
                }
            }

        }
    }
}
