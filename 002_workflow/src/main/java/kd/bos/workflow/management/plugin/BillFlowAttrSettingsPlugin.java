/*
 * Runs a modal form for editing a bill's workflow attributes: PC and mobile task-subject templates
 * with live samples, approval page choices, main field, reference organization, a business field
 * mapping and two plugin values. afterCreateNewData decides between update mode (a record loaded
 * by the "pkId" custom parameter) and insert mode, and keeps that flag as a string in the page
 * cache. Clicks open child forms whose results return through closedCallBack, which writes both
 * the data model and the page cache. OK runs showSubmitFunc, which checks a permission, builds the
 * entity from the model, then saves or updates it. It then compares the original and current
 * field-mapping JSON and writes the changes to a configuration-center record in a separate
 * transaction before closing the view.
 */
package kd.bos.workflow.management.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.BillSubjectUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.ProcessInstancePluginUtil;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityImpl;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * @描述: 单据流程属性设置插件
 */
public class BillFlowAttrSettingsPlugin extends AbstractListPlugin implements
		IConfirmCallBack {
	/**
	 * Used only to record failures while rendering a subject sample from stored subject text.
	 */
	protected Log logger = LogFactory.getLog(this.getClass());
	protected static final String ENTRA_BILL_NAME = "entrabillname";
	private static final String CUSTOMSUBJECT = "customsubject";
	private static final String SV_CUSTOMSUBJECT = "sv_customsubject";
	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";
	private static final String SAMPLE = "sample";
	private static final String PC_PAGE_COMBO = "pcpagecombo";
	private static final String MOB_PAGE_COMBO = "mobpagecombo";
	private static final String CUSTOMSUBJECT_MOB = "customsubject_mob";
	private static final String SV_CUSTOMSUBJECT_MOB = "sv_customsubject_mob";
	private static final String SAMPLE_MOB = "sample_mob";
	private static final String MAINFIELD_COMBO = "mainfield";
	private static final String BUSINESSFIELDMAPPINGINFO = "businessfieldmapping";
	private static final String APPROVAL_RECORD_PLUGIN = "approvalrecordplugin";
	private static final String APPROVAL_RECORD_PLUGIN_VAL = "approvalrecordpluginval";
	private static final String APPROVAL_RECORD_PLUGIN_CALLBACK = "approvalrecordplugincallback";
	private static final String VIEW_CHAT_FLOW_PERM_PLUGIN = "viewchatflowpermplugin";
	private static final String VIEW_CHAT_FLOW_PERM_PLUGIN_VAL = "viewchatflowpermpluginval";
	private static final String VIEW_CHAT_FLOW_PERM_PLUGIN_CALLBACK = "viewchatflowpermplugincallback";
	private final static String TYPE_UPDATE = "update";

	protected static final String ENTRA_BILL_ID = "entrabillid";
	protected static final String ENTRA_BILL_NUMBER = "entrabillnumber";
	/**
	 * Page-cache key whose value is "true" or "false"; click and showSubmitFunc read it with
	 * Boolean.parseBoolean, so a missing value reads as false (update mode).
	 */
	private static final String ISINSERT = "isInsert";
	/**
	 * Separator used to join a page id and its name into one combo value, e.g. id "a" and name "A"
	 * become "a_split_A"; setBillSubjectModelEntityData splits it again.
	 */
	private static final String SPLITCHAR = "_split_";

	/**
	 * Permission item passed to hasSpecificPerm for the wf_billsubjectmodel save check in
	 * showSubmitFunc.
	 */
	private static final String SAVEPERMISSION = "0=KX5+QVF5+R";

	private static final String REFERORGANIZATION = "referorganization";

	/**
	 * Values of the "updateType" key in the change map built by
	 * checkIsNeedUpdateBusinessMappingInfoOfConfCenter: "remove" drops the entity's whole entry,
	 * "add" merges field timestamps.
	 */
	private static final String MAPPINGFIELD_UPDATETYPE_REMOVE = "remove";

	private static final String MAPPINGFIELD_UPDATETYPE_ADD = "add";
	private static final String MAPPINGFIELD_UPDATETYPE_UPDATETYPE = "updateType";
	/**
	 * Scope keys inside one entity's configuration-center entry; the "move_" keys that follow mark
	 * fields to delete from the matching scope.
	 */
	private static final String STR_WFTASK = "wf_task";
	private static final String STR_WFHITASK = "wf_hitaskinst";
	private static final String TASK_MOVEFIIELD = "move_wf_task";
	private static final String HITASK_MOVEFIELD = "move_wf_hitaskinst";

	@Override
	public void initialize() {
		// Each key registered here reaches click(); a key that has no case in click's switch does
		// nothing there.
		addClickListeners(new String[] { ENTRA_BILL_NAME, SV_CUSTOMSUBJECT,
				PC_PAGE_COMBO, BTN_OK, BTN_CANCEL, SV_CUSTOMSUBJECT_MOB, MAINFIELD_COMBO,
				MOB_PAGE_COMBO , BUSINESSFIELDMAPPINGINFO, APPROVAL_RECORD_PLUGIN, VIEW_CHAT_FLOW_PERM_PLUGIN});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Custom parameters come from the opener; type "update" together with a "pkId" selects
		// edit mode, and any other type leaves the form in insert mode.
		Map<String, Object> customParams = getView().getFormShowParameter()
				.getCustomParams();
		String type = (String) customParams.get("type");
		// Insert is the default, and only a successful load below switches it off.
		Boolean isInsert = true;
		if (TYPE_UPDATE.equals(type)) {
			String pkId = (String) customParams.get("pkId"); //模型PK
			try {
				// If the lookup throws one of the three error codes handled below, a message is
				// shown and isInsert stays true, so the form opens as if it were adding a record.
				BillSubjectModelEntity entity = getWFService()
						.getRepositoryService().findBillSubjectByPkid(pkId);
				setPageData(entity);
				setReferOrganizationCombo(entity);
				this.getModel().setValue(ENTRA_BILL_NAME, entity.getBillName());
				// In update mode the bill cannot be changed, because the record is tied to the
				// bill id cached by setPageData.
				this.getView().setEnable(Boolean.FALSE, new String[] { ENTRA_BILL_NAME });
				isInsert = false;
			} catch (KDException ex) {
				// The engine-not-configured code shows the raw message, and the two
				// missing-metadata codes show a wrapped error. Any other KDException propagates
				// out of the event.
				if (WFErrorCode.workflowEngineNotConfiguration().equals(
						ex.getErrorCode())) {// 工作流引擎未配置。
					getView().showMessage(ex.getMessage());
				} else if (WFErrorCode.metaNotFoundError().equals(
						ex.getErrorCode())// 未找到Id为...的单据元数据。
						|| WFErrorCode.entityMetaDataNotExistError().equals(
								ex.getErrorCode())) {// 单据实体元数据不存在。
					getView().showErrorNotification(
							String.format(ResManager
									.loadKDString("单据流程属性设置打开失败，原因：%s",
											"BillFlowAttrSettingsPlugin_9",
											"bos-wf-formplugin", new Object[0]),
									ex.getMessage()));
				} else {
					throw ex;
				}

			}

		}

		// Both collapsible panels are expanded in every mode.
		AdvContainer subjectDesc = (AdvContainer) this.getView().getControl(
				"subjectdesc");
		subjectDesc.setCollapse(false);
		
		AdvContainer otherDesc = (AdvContainer) this.getView().getControl(
				"otherdesc");
		otherDesc.setCollapse(false);

		// Stored as text because the page cache holds strings; beforeClosed removes it again.
		getPageCache().put(ISINSERT, isInsert.toString()); //设置新增标记
	}
	
	protected void setPageData(BillSubjectModelEntity entity) {
		// Fills the whole form from a stored record. The bill id and number are cached first,
		// because the subject, mapping and plugin popups read them from the page cache.
		String entityId = entity.getBillId();
		String entityNumber = entity.getEntityNumber();
		String formKey = entity.getFormKey();
		String mobileFormKey = entity.getMobileFormKey();
		Map<String, Object> evtData = new HashMap<String, Object>();
		evtData.put("id", entityId);
		evtData.put("number", entityNumber);
		this.setEntryInfoCache(evtData); //缓存单据ＩＤ和Number
		this.setBillSubjectInfo(entity); //设置流程主题信息
		this.showComboData(entityId, entityNumber, formKey, mobileFormKey); //显示下拉数据
		this.showComboMainFieldData(entity.getEntityNumber(), entity.getMainField()); //显示下拉主字段
		// This copy of the mapping as it was at load time is compared with the current mapping
		// when the form is saved.
		getPageCache().put(BUSINESSFIELDMAPPINGINFO + "old",entity.getBusinessFieldMappingInfo());
		setBusinessFieldMappingInfoData(entity.getBusinessFieldMappingInfo());
		setViewChatFlowPermPlugin(entity.getViewChatFlowPermPlugin());
		setApprovalRecordPlugin(entity.getFilterApprovalRecordPlugin());
	}

	/**
	 * Accepts either a List, as returned by the mapping form, or JSON text, as stored on the
	 * entity, and writes the same JSON to the model field and the page cache. A blank input leaves
	 * both unchanged.
	 */
	private void setBusinessFieldMappingInfoData(Object businessFieldMappingInfo){
		if (StringUtils.isNotBlank(businessFieldMappingInfo)) {
			String businessFieldMappingInfoStr;
			if(businessFieldMappingInfo instanceof List) {
				businessFieldMappingInfoStr = SerializationUtils.toJsonString((List) businessFieldMappingInfo);
			}else {
				businessFieldMappingInfoStr = (String) businessFieldMappingInfo;
			}
			this.getModel().setValue(BUSINESSFIELDMAPPINGINFO, businessFieldMappingInfoStr);
			this.getPageCache().put(BUSINESSFIELDMAPPINGINFO, businessFieldMappingInfoStr);
		}
	}

	private void showBusinessFieldMapping() {
		// Opens the mapping editor only after a bill is chosen. The bill id, the number and the
		// current mapping JSON go in, and the result returns to closedCallBack under the
		// BUSINESSFIELDMAPPINGINFO action id.
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wf_businessfieldmapping");

		String entityName = (String) this.getModel().getValue(ENTRA_BILL_NAME);
		if (WfUtils.isEmpty(entityName)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择实体名称。",
							"BillFlowAttrSettingsPlugin_2",
							"bos-wf-formplugin", new Object[0]),3000);
			return;
		}

		parameter.setCustomParam(ENTRA_BILL_ID, this.getPageCache().get(ENTRA_BILL_ID));
		parameter.setCustomParam(ENTRA_BILL_NUMBER, this.getPageCache().get(ENTRA_BILL_NUMBER));
        parameter.setCustomParam(BUSINESSFIELDMAPPINGINFO, this.getPageCache().get(BUSINESSFIELDMAPPINGINFO));
		parameter.setCloseCallBack(new CloseCallBack(this, BUSINESSFIELDMAPPINGINFO));
		this.getView().showForm(parameter);
	}
	
	/**
	 * @描述: 缓存单据ＩＤ和Number
	 * 
	 * @param evtData 单据信息
	 */
	private void setEntryInfoCache(Map<String, Object> evtData) {
		// Requires non-null "id" and "number" entries, because toString is called on both.
		this.getPageCache().put(ENTRA_BILL_ID, evtData.get("id").toString());
		this.getPageCache().put(ENTRA_BILL_NUMBER, evtData.get("number").toString());
	}

	private void setBillSubjectInfo(BillSubjectModelEntity entity) {
		// The PC and mobile subjects are independent; each is set only when its own display name
		// is present.
		setBillSubjectInfoForPC(entity);
		setBillSubjectInfoForMOB(entity);
		
	}
	
	/**
	 * PC端:设置流程任务主题信息
	 * @param entity
	 */
	private void setBillSubjectInfoForPC(BillSubjectModelEntity entity) {
		// The stored subject is a JSON array of maps with "type" and "customSubject". The sample
		// comes from the first "expression" entry with non-empty text, e.g.
		// [{"type":"expression","customSubject":"X"}] gives getSample(entityId, "X", …).
		String entityId = entity.getBillId();
		
		ILocaleString billSubjectName = entity.getBillSubjectName();
		ILocaleString billSubject = entity.getBillSubject();
		// With no display name, the subject, the JSON and the sample stay unset for the PC side.
		if (null != billSubjectName && WfUtils.isNotEmpty(billSubjectName.toString())) {
			this.getModel().setValue(SV_CUSTOMSUBJECT, billSubjectName.toString());
			if (null == billSubject) {
				return;
			}
			String billSubjectLocale = billSubject.toString();
			this.getModel().setValue(CUSTOMSUBJECT, billSubjectLocale);

			try{
				if(WfUtils.isNotEmpty(billSubjectLocale)){
					JSONArray billSubjectArray = SerializationUtils.fromJsonString(billSubjectLocale, JSONArray.class);
					for (Object object : billSubjectArray) {
						if (null != object) {
							String type = (String) ((HashMap) object).get("type");
							String customSubject = (String) ((HashMap) object).get("customSubject");
							if ("expression".equals(type) && WfUtils.isNotEmpty(customSubject)) {
								this.getModel().setValue(SAMPLE,
										BillSubjectUtil.getSample(entityId,
												customSubject, getFieldMap(entityId), getTreeRoot(entityId), null));
								break;
							}
						}
					}
				}else{
					return;
				}
			}catch(Exception e){
				try{
					this.getModel().setValue(SAMPLE,
							BillSubjectUtil.getSample(entityId, billSubjectLocale, getFieldMap(entityId), getTreeRoot(entityId), null));
				}catch(Exception ex){
					logger.error(WfUtils.getExceptionStacktrace(ex));
				}
			}
		}
	}

	/**
	 * 移动端:设置流程任务主题信息
	 * @param entity
	 */
	private void setBillSubjectInfoForMOB(BillSubjectModelEntity entity) {
		String entityId = entity.getBillId();
		
		ILocaleString billSubjectMobName = entity.getBillSubjectMobName();
		ILocaleString billSubjectMob = entity.getBillSubjectMob();
		if (null != billSubjectMobName && WfUtils.isNotEmpty(billSubjectMobName.toString())) {
			this.getModel().setValue(SV_CUSTOMSUBJECT_MOB, billSubjectMobName.toString());
			if (null == billSubjectMob) {
				return;
			}
			String billSubjectMobLocale = billSubjectMob.toString();
			this.getModel().setValue(CUSTOMSUBJECT_MOB, billSubjectMobLocale);

			try{
				// Same extraction as the PC version but without the empty-text check, so empty
				// text goes straight to the parser.
				JSONArray billSubjectMobArray = SerializationUtils.fromJsonString(billSubjectMobLocale, JSONArray.class);
				for (Object object : billSubjectMobArray) {
					if (null != object) {
						String type = (String) ((HashMap) object).get("type");
						String customSubject = (String) ((HashMap) object).get("customSubject");
						if ("expression".equals(type) && WfUtils.isNotEmpty(customSubject)) {
							this.getModel().setValue(SAMPLE_MOB,
									BillSubjectUtil.getSample(entityId, customSubject,
											getFieldMap(entityId), getTreeRoot(entityId), null));
							break;
						}
					}
				}
			}catch(Exception e){
				try{
					this.getModel().setValue(SAMPLE_MOB,
							BillSubjectUtil.getSample(entityId, billSubjectMobLocale,
									getFieldMap(entityId), getTreeRoot(entityId), null));
				}catch(Exception ex){
					logger.error(WfUtils.getExceptionStacktrace(ex));
				}
			}
		}
	}
	
	/**
	 * @描述: 显示下拉数据
	 * 
	 * @param entityId 单据实体Id
	 */
	private void showComboData(String entityId, String entityNumber, String formKey, String mobileFormKey) {
        //PC端审批页面
		List<Map<String, Object>> items = getComboData(entityId, "BillFormModel");
		showFinalComboData(formKey, items, PC_PAGE_COMBO);
		
		//移动端审批页面
		List<Map<String, Object>> itemsForMob = BillPagePluginUtil.getBillPagesForMob(items, entityId, true, entityNumber, mobileFormKey);
		showFinalComboData(mobileFormKey, itemsForMob, MOB_PAGE_COMBO);		
	}
	
	/**
	 * @描述: 获取单据审批页面下拉列表
	 * 
	 * @param entityId 单据实体Id
	 * @param formModel 单据模型类型
	 */
	private List<Map<String, Object>> getComboData(String entityId, String formModel) {
		return getWFService().getManagementService().getBillPageByType(
				entityId, formModel);
	}
	
	/**
	 * @描述:  使单据审批页面下拉列表生效
	 * 
	 * @param formKey 单据审批页面Id
	 * @param items 单据审批页面信息
	 * @param comboName 下拉列表控件名称
	 */
	private void showFinalComboData(String formKey, List<Map<String, Object>> items, String comboName) {
		// An empty list leaves the combo's items and value untouched.
		if (items.isEmpty()) {
			return;
		}
		List<ComboItem> comboItems = new ArrayList<ComboItem>(items.size());
		ComboItem comboItem = null;
		LocaleString localeString = null;
		String selectValue = "";
		String selectName = "";
		// The selection is the stored form key, or the first item's id when no key is stored. Its
		// caption is the name of the first item with that id.
		if (WfUtils.isEmpty(formKey)) {
			selectValue = (String) items.get(0).get("id");
		} else {
			selectValue = formKey;
		}
		for (Map<String, Object> map : items) {
			if (WfUtils.isEmpty(selectName)
					&& selectValue.equals(map.get("id"))) {
				selectName = (String) map.get("name");
			}
			comboItem = new ComboItem();
			localeString = new LocaleString();
			localeString.setLocaleValue((String) map.get("name"));
			comboItem.setCaption(localeString);
			// Every item's value is id + SPLITCHAR + name. If the stored key matches no item, the
			// selected value becomes "x_split_", which splits into one part, so saving writes a
			// null form key.
			comboItem.setValue(((String) map.get("id"))+ SPLITCHAR + ((String) map.get("name")));
			comboItems.add(comboItem);
		}
		ComboEdit operation = (ComboEdit) this.getControl(comboName);
		operation.setComboItems(comboItems);
		this.getView().getModel().setValue(comboName, selectValue+ SPLITCHAR + selectName);
	}

	/**
	 * 单据发生改变
	 */
	private void billChanged(){
		// Called when a different bill is picked: subjects, samples and the main field refer to
		// the previous bill's fields, so they are cleared before the new bill loads.
		IDataModel model = this.getModel();
		model.setValue(CUSTOMSUBJECT, null);
		model.setValue(SV_CUSTOMSUBJECT, null);
		model.setValue(CUSTOMSUBJECT_MOB, null);
		model.setValue(SV_CUSTOMSUBJECT_MOB, null);
		model.setValue(SAMPLE, null);
		model.setValue(SAMPLE_MOB, null);
		model.setValue(MAINFIELD_COMBO, null);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		String formId = null;
		// The bill selector opens only in insert mode. Its result returns to closedCallBack with
		// this key as the action id.
		boolean isinsert = Boolean.parseBoolean(this.getPageCache().get(ISINSERT));
		switch (key) {
		case ENTRA_BILL_NAME:
			if (isinsert) {
				DesignerModelUtil.openSelectEntitiesPage(this.getView(), this, key);
			}
			break;
		case SV_CUSTOMSUBJECT:
		case SV_CUSTOMSUBJECT_MOB:
			formId = "wf_tasksubject";
			this.showPageByFormId(formId, key);
			break;
		case BTN_OK:
			this.showSubmitFunc();
			break;
		case BTN_CANCEL:
			this.showCancelFunc();
			break;
		case BUSINESSFIELDMAPPINGINFO :
			this.showBusinessFieldMapping();
            break;
		case APPROVAL_RECORD_PLUGIN:
			this.showApprovalRecordPlugin();
			break;
		case VIEW_CHAT_FLOW_PERM_PLUGIN:
        	this.showViewChatFlowPermPlugin();
        	break;
		}
	}

	/**
	 * @描述: 弹页
	 * 
	 * @param formId 弹页Id
	 * @param key 源头控件Key
	 */
	private void showPageByFormId(String formId, String key) {
		// Opens a child form whose close callback carries the clicked key, so closedCallBack can
		// tell the PC subject from the mobile subject.
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(formId);
		parameter.setShowTitle(false);
		if ("wf_tasksubject".equals(formId)) {
			String entityName = (String) this.getModel().getValue(ENTRA_BILL_NAME);
			// The subject editor needs the bill's fields, so it refuses to open until a bill is
			// chosen.
			if (WfUtils.isEmpty(entityName)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择实体名称。",
								"BillFlowAttrSettingsPlugin_2",
								"bos-wf-formplugin", new Object[0]),3000);
				return;
			}
			// 私有标记，用于界面控制
			parameter.setCustomParam("openType", "billAttribute");

			parameter.setCustomParam("entityId", this.getPageCache().get(ENTRA_BILL_ID));
			parameter.setCustomParam("entityNumber", this
					.getPageCache().get(ENTRA_BILL_NUMBER));
			// Passes the stored JSON for the side that was clicked and names that side in
			// "subjecttype". Only the mobile editor gets a custom title.
			if (SV_CUSTOMSUBJECT.equals(key)) {
				parameter.setCustomParam("value", this.getModel()
						.getValue(CUSTOMSUBJECT));
				parameter.setCustomParam("subjecttype", CUSTOMSUBJECT);
			}else {
				parameter.setCustomParam("value", this.getModel()
						.getValue(CUSTOMSUBJECT_MOB));
				parameter.setCustomParam("subjecttype", CUSTOMSUBJECT_MOB);
			}
			parameter.setShowTitle(true);
			if (SV_CUSTOMSUBJECT_MOB.equals(key)) {
				String title = ResManager.loadKDString("移动审批页面任务主题",
						"BillFlowAttrSettingsPlugin_8", "bos-wf-formplugin", new Object[0]);
				parameter.setCustomParam("title", title);
				parameter.setCaption(title);
			}
		}
		parameter.setCloseCallBack(new CloseCallBack(this, key));
		this.getView().showForm(parameter);
	}

	private void showApprovalRecordPlugin() {
		// Offers only "class"-type plugins. The raw stored value preselects the current choice,
		// and the selection returns to closedCallBack as a String under
		// APPROVAL_RECORD_PLUGIN_CALLBACK.
		String entityId = this.getPageCache().get(ENTRA_BILL_ID);
		String pluginValue = (String) this.getModel().getValue(APPROVAL_RECORD_PLUGIN_VAL);
		String types = ExternalInterfaceUtil.getTypes(new String[] { "class" });
		IFormView view = this.getView();
		// The flag is set on this form's own show parameter before the selector is opened.
		view.getFormShowParameter().setCustomParam("hideParameterConfig", Boolean.TRUE);
		DesignerPluginUtil.openExternalInterface(view, this, types, entityId, pluginValue, true, APPROVAL_RECORD_PLUGIN_CALLBACK);
	}
	private void setApprovalRecordPlugin(String plugin) {
		// The visible field shows the formatted text and the hidden _VAL field keeps the raw value
		// that is saved. An invalid value leaves both unchanged.
		if (ExternalInterfaceUtil.isValidValue(plugin)) {
			this.getModel().setValue(APPROVAL_RECORD_PLUGIN, ExternalInterfaceUtil.getFormattedShowValue(plugin));
			this.getModel().setValue(APPROVAL_RECORD_PLUGIN_VAL, plugin);
		}
	}

	private void showViewChatFlowPermPlugin() {
		// Same flow as showApprovalRecordPlugin, with VIEW_CHAT_FLOW_PERM_PLUGIN_CALLBACK as the
		// return action.
		String entityId = this.getPageCache().get(ENTRA_BILL_ID);
		String pluginValue = (String) this.getModel().getValue(VIEW_CHAT_FLOW_PERM_PLUGIN_VAL);
		String types = ExternalInterfaceUtil.getTypes(new String[] { "class" });
		IFormView view = this.getView();
		view.getFormShowParameter().setCustomParam("hideParameterConfig", Boolean.TRUE);
		DesignerPluginUtil.openExternalInterface(view, this, types, entityId, pluginValue, true, VIEW_CHAT_FLOW_PERM_PLUGIN_CALLBACK);
	}
	private void setViewChatFlowPermPlugin(String plugin) {
		// Same display and raw-value pair as setApprovalRecordPlugin, for the view-chart
		// permission plugin.
		if (ExternalInterfaceUtil.isValidValue(plugin)) {
			this.getModel().setValue(VIEW_CHAT_FLOW_PERM_PLUGIN, ExternalInterfaceUtil.getFormattedShowValue(plugin));
			this.getModel().setValue(VIEW_CHAT_FLOW_PERM_PLUGIN_VAL, plugin);
		}
	}

	/**
	 * @描述: 提交函数
	 */
	private void showSubmitFunc() {
		// The user id from the request context is parsed as a long. The app id comes from the
		// view. Without the permission nothing is saved and the form stays open.
		if(!PermissionServiceHelper.hasSpecificPerm(
				Long.parseLong(RequestContext.get().getUserId()), getPermissionAppId(), "wf_billsubjectmodel", SAVEPERMISSION)){
			this.getView().showTipNotification(ResManager.loadKDString("您没有“保存”的权限。","WorkflowDesignerIDEPlugin_21", "bos-wf-formplugin", new Object[0]));
			return;
		}
		boolean isinsert = Boolean.parseBoolean(this.getPageCache().get(ISINSERT));
		if (isinsert) {
			// A null entity means validation failed and the error is already shown, so the form
			// stays open for correction.
			BillSubjectModelEntity entity = this.setBillSubjectModelEntityData(null);
			if (null == entity) {
				return;
			}

			getWFService().getRepositoryService().saveBillSubject(entity);
			WfUtils.addLog("wf_billsubjectmodel",ResManager.loadKDString("新增","BillFlowAttrSettingsPlugin_10", "bos-wf-formplugin", new Object[0]), String.format(ResManager.loadKDString("单据主题,单据主题Id:[%s]", "BillSubjectCmd_2", "bos-wf-engine", new Object[0]), entity.getId()),this.getView().getFormShowParameter().getAppId());
		} else {
			String billId = this.getPageCache().get(ENTRA_BILL_ID);
			// Update mode reloads the record by the cached bill id, not by the pkId used when
			// opening, and then overwrites its fields from the model.
			BillSubjectModelEntity entity = getWFService().getRepositoryService().findBillSubject(billId);
			entity = this.setBillSubjectModelEntityData(entity);
			if (null == entity) {
				return;
			}
			getWFService().getRepositoryService().updateBillSubject(entity);
			WfUtils.addLog("wf_billsubjectmodel",ResManager.loadKDString("更新","BillFlowAttrSettingsPlugin_11", "bos-wf-formplugin", new Object[0]), String.format(ResManager.loadKDString("更新单据主题，单据主题ID：“%s”。", "BillSubjectUpdateCmd_2", "bos-wf-formplugin", new Object[0]), entity.getId()), this.getView().getFormShowParameter().getAppId());

		}
		// Runs only after the subject record was saved or updated. If it throws, the exception
		// propagates and the view is not closed.
		dealBusinessFieldMapping();
		this.showCancelFunc();
	}

	private void dealBusinessFieldMapping() {
		// An empty change map means the mapping did not change in any way the configuration center
		// tracks, so no transaction is opened.
		String entityNumber = this.getPageCache().get(ENTRA_BILL_NUMBER);
		Map<String, Object> resultMap = this.checkIsNeedUpdateBusinessMappingInfoOfConfCenter();
		if(resultMap.isEmpty()){
			return;
		}
		// requiresNew gives this write its own transaction. A failure marks it for rollback and is
		// rethrown, and close() in finally ends it either way.
		TXHandle tx = TX.requiresNew();
		try{
			updateBusinessConfCenter(entityNumber,resultMap);
		}catch (Exception e2){
			tx.markRollback();
			throw e2;
		}finally {
			tx.close();
		}
	}

	private void updateBusinessConfCenter(String entityNumber, Map<String, Object> resultMap){
		// The single configuration record with this key holds JSON of the form {entityNumber:
		// {"wf_task": {field: time}, "wf_hitaskinst": {field: time}}} covering all entities.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "value",
				new QFilter[]{new QFilter("key", "=", "workflow.task.needUpdateExtFieldEntitynumbers")});
		if(dynamicObject != null){
			String value = dynamicObject.getString("value");
			// A null or unparseable-to-null value becomes an empty map, so the merge below always
			// has a map to work on.
			Map<String, Object> map = Optional.ofNullable(SerializationUtils.fromJsonString(value,
					Map.class)).orElseGet(HashMap::new);
			// A "remove" deletes this entity's whole entry; either way the map is saved below
			// the if-else.
			if(MAPPINGFIELD_UPDATETYPE_REMOVE.equals(resultMap.get(MAPPINGFIELD_UPDATETYPE_UPDATETYPE))){
				map.remove(entityNumber);
			}else {
				Object entityObj = map.get(entityNumber);
				if(entityObj instanceof Map){
					Map<String, Object> entityMap = (Map<String, Object>) entityObj;
					// Merges into an existing entry: each "move_" key deletes the listed fields
					// from its scope and drops the scope once it is empty, and each scope key adds
					// or overwrites field timestamps. The updateType entry is skipped.
					resultMap.entrySet().forEach(entry -> {
						String scopeKey = entry.getKey();
						if(MAPPINGFIELD_UPDATETYPE_UPDATETYPE.equals(scopeKey)){
							return;
						}
						if(TASK_MOVEFIIELD.equals(scopeKey) && entityMap.get(STR_WFTASK) != null){
							Map<String, Object> scopeMap = (Map<String, Object>) entityMap.get(STR_WFTASK);
							((Map<String, String>) entry.getValue()).forEach((x,y)->
									scopeMap.remove(x));
							if(scopeMap.isEmpty()){
								entityMap.remove(STR_WFTASK);
							}
						}else if(HITASK_MOVEFIELD.equals(scopeKey) && entityMap.get(STR_WFHITASK) != null){
							Map<String, Object> scopeMap = (Map<String, Object>) entityMap.get(STR_WFHITASK);
							((Map<String, String>) entry.getValue()).forEach((x,y)->
									scopeMap.remove(x));
							if(scopeMap.isEmpty()){
								entityMap.remove(STR_WFHITASK);
							}
						}else if(STR_WFTASK.equals(scopeKey)||STR_WFHITASK.equals(scopeKey)){
							// A scope seen for the first time starts as an empty map.
							Map<String, Object> scopeMap = (Map<String, Object>) Optional.ofNullable(entityMap.get(scopeKey)).orElseGet(HashMap::new);
							scopeMap.putAll((Map<String, Object>) entry.getValue());
							entityMap.put(scopeKey,scopeMap);
						}
					});
					// An entity left with no scopes is removed from the record entirely.
					if(entityMap.isEmpty()){
						map.remove(entityNumber);
					}
				}else {
					// For an entity with no entry yet, only the two scope keys are copied; "move_"
					// keys have nothing to delete.
					Map<String, Object> entityMap = new HashMap<>(1);
					resultMap.entrySet().stream()
							.filter(entry -> STR_WFTASK.equals(entry.getKey()) || STR_WFHITASK.equals(entry.getKey()))
							.forEach(entry -> {
								entityMap.put(entry.getKey(), entry.getValue());
							});
					map.put(entityNumber,entityMap);
				}
			}
				// Whenever the record exists, the whole map is written back after any branch
				// above.
				dynamicObject.set("value", SerializationUtils.toJsonString(map));
				SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
		}else if(MAPPINGFIELD_UPDATETYPE_ADD.equals(resultMap.get(MAPPINGFIELD_UPDATETYPE_UPDATETYPE))){
			Map<String,Object> map = new HashMap<>(1);
			Map<String, Object> entityMap = new HashMap<>(1);
			resultMap.entrySet().stream()
					.filter(entry -> STR_WFTASK.equals(entry.getKey()) || STR_WFHITASK.equals(entry.getKey()))
					.forEach(entry -> {
							entityMap.put(entry.getKey(), entry.getValue());
						});
			// Nothing is saved when the change map held no scope entries.
			if(entityMap.size()>0){
				map.put(entityNumber,entityMap);
				MainEntityType dataEntityType =
						EntityMetadataCache.getDataEntityType("wf_confcenter");
				dynamicObject = new DynamicObject(dataEntityType);
				dynamicObject.set("type", "global");
				dynamicObject.set("key", "workflow.task.needUpdateExtFieldEntitynumbers");
				dynamicObject.set("value",
						SerializationUtils.toJsonString(map));
				SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			}
		}
	}
	/**
	 * 
	 * @描述: 清理缓存，弹页消失
	 */
	private void showCancelFunc() {
		// Drops the cached bill id and number before closing; beforeClosed then removes the insert
		// flag.
		this.deletePageCache();
		this.getView().close();
	}

	/**
	 * @描述: 设置流程主题实体对象
	 * 
	 * @param entity 流程主题实体对象
	 * @return
	 */
	protected BillSubjectModelEntity setBillSubjectModelEntityData(
			BillSubjectModelEntity entity) {
		// All model values are read before validation. A validation failure shows the message and
		// returns null, which callers treat as "do not save".
		String entraBillName = (String) this.getModel().getValue(ENTRA_BILL_NAME);
		String svCustomSubject = (String) this.getModel().getValue(SV_CUSTOMSUBJECT);
		String customSubject = (String) this.getModel().getValue(CUSTOMSUBJECT);
		String svCustomSubjectMob = (String) this.getModel().getValue(SV_CUSTOMSUBJECT_MOB);
		String customSubjectMob = (String) this.getModel().getValue(CUSTOMSUBJECT_MOB);
		String mainField = (String) this.getModel().getValue(MAINFIELD_COMBO);
		String referOrganization = (String) this.getModel().getValue(REFERORGANIZATION);
		String msg = validate(entraBillName, svCustomSubject);
		String businessFieldMapping = (String) this.getModel().getValue(BUSINESSFIELDMAPPINGINFO);
		String viewChatFlowPermPlugin = (String) this.getModel().getValue(VIEW_CHAT_FLOW_PERM_PLUGIN_VAL);
		String approvalRecordPlugin = (String) this.getModel().getValue(APPROVAL_RECORD_PLUGIN_VAL);
		if (null != msg) {
			this.getView().showErrorNotification(msg);
			return null;
		}
		//PC端
		String formKeyValue = (String) this.getModel().getValue(PC_PAGE_COMBO);
		String formKey = null;
		String formKeyName = null;
		// Only a combo value that splits into exactly two parts sets the key and name, e.g.
		// "a_split_A" gives key "a" and name "A". Anything else leaves both null.
		if (!WfUtils.isEmpty(formKeyValue) && 2 == formKeyValue.split(SPLITCHAR).length) {
			formKey = formKeyValue.split(SPLITCHAR)[0];
			formKeyName = formKeyValue.split(SPLITCHAR)[1];
		}		
		//移动端
		String mobileFormKeyValue = (String) this.getModel().getValue(MOB_PAGE_COMBO);
		String mobileFormKey = null;
		String mobileFormKeyName = null;
		if (!WfUtils.isEmpty(mobileFormKeyValue) && 2 == mobileFormKeyValue.split(SPLITCHAR).length) {
			mobileFormKey = mobileFormKeyValue.split(SPLITCHAR)[0];
			mobileFormKeyName = mobileFormKeyValue.split(SPLITCHAR)[1];
		}	
		BillSubjectModelEntity returnEntity = null;

		// 新增处理
		if (null == entity) {
			returnEntity = new BillSubjectModelEntityImpl();
		} else {
			returnEntity = entity;
		}
		String billId = this.getPageCache().get(ENTRA_BILL_ID);
		returnEntity.setBillId(billId);

		String entityNumber = this.getPageCache().get(ENTRA_BILL_NUMBER);
		// The bill name is looked up again from the cached number and id rather than taken from
		// the name field.
		returnEntity.setBillName(WfUtils.getEntityName(entityNumber, billId));
		returnEntity.setBillSubjectName(WfUtils.getMultiLangValue(svCustomSubject));
		returnEntity.setBillSubject(WfUtils.getMultiLangValue(customSubject));
		returnEntity.setEntityNumber(entityNumber);
		returnEntity.setFormKey(formKey);
		// Page names are cut to at most 255 characters before being wrapped as multi-language
		// values.
		returnEntity.setFormKeyName(WfUtils.getMultiLangValue(WfUtils.subStringForMax(formKeyName, 255)));
		returnEntity.setMobileFormKey(mobileFormKey);
		returnEntity.setMobileFormKeyName(WfUtils.getMultiLangValue(WfUtils.subStringForMax(mobileFormKeyName, 255)));
		returnEntity.setBillSubjectMobName(WfUtils.getMultiLangValue(svCustomSubjectMob));
		returnEntity.setBillSubjectMob(WfUtils.getMultiLangValue(customSubjectMob));
		returnEntity.setMainField(mainField);
		returnEntity.setReferOrganization(referOrganization);
		returnEntity.setBusinessFieldMappingInfo(businessFieldMapping);
		returnEntity.setViewChatFlowPermPlugin(viewChatFlowPermPlugin);
		returnEntity.setFilterApprovalRecordPlugin(approvalRecordPlugin);
		return returnEntity;
	}

	/**
	 * @描述: 验证实体名称和任务主题
	 * 
	 * @param entraBillName 　实体名称
	 * @param svCustomSubject 　任务主题
	 * @return
	 */
	protected String validate(String entraBillName, String svCustomSubject) {
		// Checks run in order and the first failure wins. Only the bill name and the PC subject
		// display name are required; null means valid.
		if (WfUtils.isEmpty(entraBillName)) {
			return  ResManager.loadKDString("请按要求填写“实体名称”。",
									"BillFlowAttrSettingsPlugin_7",
									"bos-wf-formplugin", new Object[0]);
		}
		if (WfUtils.isEmpty(svCustomSubject)) {
			return ResManager.loadKDString("请按要求填写“流程任务主题”。",
							"BillFlowAttrSettingsPlugin_4",
							"bos-wf-formplugin", new Object[0]);
		}
		return null;
	}
	
	/**
	 * @描述:　弹页关闭回调函数
	 * 
	 * @param evt 弹页关闭控制事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Map results come from the bill selector, the subject editors and the mapping editor.
		// String results come from the two plugin selectors.
		if (evt.getReturnData() instanceof Map<?, ?>) {
			Map<String, Object> evtData = (Map<String, Object>) evt.getReturnData();
			String actionId = evt.getActionId();
			switch (actionId) {
				case ENTRA_BILL_NAME:
					String entraBillId = this.getPageCache().get(ENTRA_BILL_ID);
					// No previous bill means a first pick, so there is nothing to clear. A
					// different id clears the fields tied to the old bill before the new bill
					// loads.
					if (entraBillId != null && !entraBillId.equals(evtData.get("id"))) {
						billChanged();
					}
					this.setPageDataByEntraBill(evtData);
					break;
				case SV_CUSTOMSUBJECT:
				case SV_CUSTOMSUBJECT_MOB:
					String entityId = this.getPageCache().get(ENTRA_BILL_ID);
					// The editor's "sample" expression is rendered against the cached field map
					// and tree of the current bill.
					String sampleEvtData = (String) evtData.get("sample");
					Map<String, String> sampleMap = new HashMap<String, String>();
					sampleMap.put("sample", sampleEvtData);
					String sample = BillSubjectUtil.getSample(entityId, sampleEvtData,
							getFieldMap(entityId), getTreeRoot(entityId), sampleMap);
					
					String billSubjectName = (String) evtData.get("subjectShowname");
					// When the editor returns no display name, the first subject entry's
					// customSubject text is used instead.
					if(WfUtils.isEmpty(billSubjectName)){
						List<Map<String, Object>> billSubjectList = (List<Map<String, Object>>) evtData.get("billSubject");
						if(billSubjectList!= null && !billSubjectList.isEmpty()){
							Map<String, Object> billSubject = billSubjectList.get(0);
							billSubjectName = billSubject.get("customSubject")+"";
						}
					}
					
				    this.getModel().setValue(actionId, billSubjectName);
				    // The JSON target defaults to the PC field and switches to the mobile field
				    // for SV_CUSTOMSUBJECT_MOB. An absent subject list clears that field.
				    String keyWord = CUSTOMSUBJECT;
					if (SV_CUSTOMSUBJECT.equals(actionId)) {
						this.getModel().setValue(SAMPLE, sample);
					}else {
						keyWord = CUSTOMSUBJECT_MOB;
						this.getModel().setValue(SAMPLE_MOB, sample);
					}

					Object billSubject = evtData.get("billSubject");
					if(billSubject!=null){
						this.getModel().setValue(keyWord, SerializationUtils.toJsonString(billSubject));
					}else{
						this.getModel().setValue(keyWord, null);
					}	
					break;
				case BUSINESSFIELDMAPPINGINFO :
					// Updates only the current mapping; the "old" copy cached at load time is left
					// as it was for the save-time comparison.
					List<Map<String, Object>> mappingInfo = (List<Map<String, Object>>) evtData.get(BUSINESSFIELDMAPPINGINFO);
					setBusinessFieldMappingInfoData(mappingInfo);
					break;
				default:
					break;
			}
		}
		// Plugin selectors return their raw value as a String, which is stored through the same
		// setters used at load.
		if (evt.getReturnData() instanceof String) {
			switch (evt.getActionId()) {
				case APPROVAL_RECORD_PLUGIN_CALLBACK:
					setApprovalRecordPlugin(evt.getReturnData() + "");
					break;
				case VIEW_CHAT_FLOW_PERM_PLUGIN_CALLBACK:
					setViewChatFlowPermPlugin(evt.getReturnData() + "");
					break;
				default:
					break;
			}
		}
	}

	/**
	* Description [重写propertyChanged方法]
	**/
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is examined. The framework handling in super runs
		// after these adjustments.
		String propertyKey = e.getProperty().getName();
		switch (propertyKey){
			case BUSINESSFIELDMAPPINGINFO :
				if(StringUtils.isBlank(e.getChangeSet()[0].getNewValue())){
					// Clearing the mapping field stores "[]", which the save-time check treats as
					// no mapping, so an existing mapping produces a "remove".
					this.getPageCache().put(BUSINESSFIELDMAPPINGINFO, "[]");
				}
				break;
			case APPROVAL_RECORD_PLUGIN:
				if(StringUtils.isBlank(e.getChangeSet()[0].getNewValue())){
					// Clearing a plugin's visible text also clears its raw value, so the save
					// writes an empty plugin.
					this.getModel().setValue(APPROVAL_RECORD_PLUGIN_VAL, "");
				}
				break;
			case VIEW_CHAT_FLOW_PERM_PLUGIN:
				if(StringUtils.isBlank(e.getChangeSet()[0].getNewValue())){
					this.getModel().setValue(VIEW_CHAT_FLOW_PERM_PLUGIN_VAL, "");
				}
				break;
			default:
				break;
		}
		super.propertyChanged(e);
	}

	private void setReferOrganizationCombo(BillSubjectModelEntity entity){
		// The entity number comes from the loaded record, or, for a newly picked bill, from
		// "entityNumberForOrg" cached by setPageDataByEntraBill. Without metadata the combo is
		// left untouched.
		String entityNumber = null;
		String entityNumberForOrg = this.getPageCache().get("entityNumberForOrg");
		if(entity!=null){
			entityNumber = entity.getEntityNumber();
		}else if(WfUtils.isNotEmpty(entityNumberForOrg)){
			entityNumber = entityNumberForOrg;
		}

		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entityNumber);
		if(mainEntity==null){
			return;
		}
		String namePrefix = ResManager.loadKDString("单据-","PartRelationPlugin_1", "bos-wf-formplugin", new Object[0]);
		List<ComboItem> orgItems = new ArrayList<>();
		getBasedataPropOrg(mainEntity,namePrefix,orgItems);
		ComboEdit referOrganizationControl = (ComboEdit) this.getControl(REFERORGANIZATION);
		referOrganizationControl.setComboItems(orgItems);
		// A new bill gets no default, so the combo starts empty.
		String defultValue = null;
		if(entity!=null){
			defultValue = entity.getReferOrganization();
		}

		this.getView().getModel().setValue(REFERORGANIZATION, defultValue);
	}

	private void getBasedataPropOrg(MainEntityType mainEntity, String namePrefix, List<ComboItem> orgItems) {
		// Collects single and multi-value base-data properties that point at bos_org, looking only
		// at properties directly on the main entity type; "modifier" and "auditor" are skipped.
		Set<String> usersNeedIgnore = new HashSet<String>();
		usersNeedIgnore.add("modifier");
		usersNeedIgnore.add("auditor");

		for (IDataEntityProperty prop : mainEntity.getProperties()) {
			boolean condition = prop instanceof BasedataProp
					&& "bos_org".equals(((BasedataProp) prop).getBaseEntityId())
					|| (prop instanceof MulBasedataProp
					&& "bos_org".equals(((MulBasedataProp) prop).getBaseEntityId()));
			if (condition) {
				addOrgItems(prop,usersNeedIgnore,namePrefix,orgItems);
			}
		}
	}
	private void addOrgItems(IDataEntityProperty prop, Set<String> usersNeedIgnore,
							String namePrefix, List<ComboItem> orgItems) {
		// An org property named "org" with display name "Org" becomes an item with caption
		// namePrefix + "Org" and value "ENTI_org".
		String valuePrefix = "ENTI_";
		String value = prop.getName();
		if (usersNeedIgnore.contains(value)) {
			return;
		}
		LocaleString name = prop.getDisplayName();
		String orignalName = name.getLocaleValue();
		String newName = namePrefix + (WfUtils.isNotEmpty(orignalName) ? orignalName : "");
		String newValue = valuePrefix + value;
		orgItems.add(new ComboItem(new LocaleString(newName), newValue));
	}

	private void setPageDataByEntraBill(Map<String, Object> evtData) {
		// The bill id and number are cached before the lookup, so the confirm callback can reload
		// by the same id.
		this.setEntryInfoCache(evtData);
		String billId = evtData.get("id").toString();
		BillSubjectModelEntity entity = getWFService().getRepositoryService().findBillSubject(billId);
		// A bill without a stored record fills the form for insert. A bill that has one asks
		// first, and confirmCallBack loads it only on Yes.
		if (null == entity) {
			this.getModel().setValue(ENTRA_BILL_NAME, evtData.get("name"));
			this.showComboData(evtData.get("id").toString(), evtData.get("number").toString(),null,null);
			this.showComboMainFieldData(evtData.get("number").toString(),"");
			getPageCache().put("entityNumberForOrg",evtData.get("number").toString());
			this.setReferOrganizationCombo(null);
		} else {
			this.getView().showConfirm(
					ResManager.loadKDString("当前单据类型已设置流程属性，是否取出修改？",
							"BillFlowAttrSettingsPlugin_6", "bos-wf-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("setPageDataByEntraBill"));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// On Yes the existing record replaces the form contents, the form switches to update mode
		// and the bill is locked. Any other answer changes nothing.
		if (MessageBoxResult.Yes.equals(evt.getResult())) {
			String billId = this.getPageCache().get(ENTRA_BILL_ID);
			BillSubjectModelEntity entity = getWFService().getRepositoryService().findBillSubject(billId);
			this.setPageData(entity);

			setReferOrganizationCombo(entity);
			this.getModel().setValue(ENTRA_BILL_NAME, entity.getBillName());
			this.getPageCache().put(ISINSERT, "false");
			this.getView().setEnable(Boolean.FALSE, new String[] { ENTRA_BILL_NAME });
		}
	}

	/**
	 * @描述: 删除页面缓存
	 */
	private void deletePageCache() {
		this.getPageCache().remove(ENTRA_BILL_ID);
		this.getPageCache().remove(ENTRA_BILL_NUMBER);
	}
	
	/**
	 * @描述: 获取单据实体根树
	 * 
	 * @param entityId 单据实体Id
	 * @return 单据实体根树
	 */
	public TreeNode getTreeRoot(String entityId) {
		// The tree is built once per bill and then kept as JSON under the key bill id +
		// "treeRoot", e.g. "123treeRoot".
		if(this.getPageCache().get(entityId+"treeRoot") != null) {
			return SerializationUtils.fromJsonString(this.getPageCache().get(entityId+"treeRoot"), TreeNode.class);
		}
		TreeNode root = BillSubjectUtil.getTreeRoot(entityId);
		this.getPageCache().put(entityId+"treeRoot", SerializationUtils.toJsonString(root));
		return root;
	}
	
	/**
	 * @描述: 获取字段隐射
	 * 
	 * @param entityId 单据实体Id
	 * @return 字段映射
	 */
	public String getFieldMap(String entityId) {
		// Returns the field map as JSON text and caches it under the key bill id + "map", so
		// repeated sample rendering does not rebuild it.
		if(this.getPageCache().get(entityId+"map") == null){
			Map<String, Object> fieldMap = BillSubjectUtil.getFieldsMap(entityId);			
			String jsonMap = SerializationUtils.toJsonString(fieldMap);
			this.getPageCache().put(entityId+"map",jsonMap);
			return jsonMap;
		}
		return this.getPageCache().get(entityId+"map");
	}
	
	/**
	 * @描述: 获取流程引擎服务工厂
	 * 
	 * @return 流程引擎服务工厂
	 */
	protected WorkflowService getWFService() {
		// The workflow service is looked up again on every call.
		return (WorkflowService) ServiceFactory.getService(WorkflowService.class);
	}
	
	/**
	 * @描述:　弹页关闭之前处理
	 * 
	 * @param e 弹页关闭之事件
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Removes the insert/update flag whenever the form closes, whether by OK, Cancel or
		// otherwise.
		this.getPageCache().remove(ISINSERT);
	}
	
	/**
	 * @描述:显示下拉列表
	 * 
	 * @param entityNumber 单据实体编号
	 * @param mainField 主字段
	 */
	private void showComboMainFieldData(String entityNumber, String mainField) {
		// Lists only header fields: a field whose parent has a non-empty name other than the
		// entity number is skipped, as are multi-value base-data fields. The stored main field is
		// applied only when non-empty.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String, IDataEntityProperty> fields = entityType.getAllFields();
		List<ComboItem> items = new ArrayList<ComboItem>();
		for(Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()){
			ComboItem item = new ComboItem();
			IDataEntityProperty fieldProp = entry.getValue();
			if(fieldProp instanceof IFieldHandle) {

				if(WfUtils.isNotEmpty(fieldProp.getParent().getName())
						&& !entityNumber.equals(fieldProp.getParent().getName())) {
					continue;
				}
				
				if(fieldProp instanceof MulBasedataProp) {
					continue;
				}
				// For fields other than base data and attachments, the item takes the field name
				// as its value and the display name as its caption.
				if(!(fieldProp instanceof BasedataProp) && !(fieldProp instanceof AttachmentProp)){
					item.setValue(fieldProp.getName());
				    item.setCaption(((IFieldHandle) fieldProp).getDisplayName());
				}
				items.add(item);
			}
		}

		MulComboEdit combox = (MulComboEdit)this.getControl(MAINFIELD_COMBO);
		combox.setComboItems(items);
		if(WfUtils.isNotEmpty(mainField)){
			this.getModel().setValue(MAINFIELD_COMBO, mainField);
		}
	}

	private String getPermissionAppId() {
		return ProcessInstancePluginUtil.getPermissionAppId(getView());
	}

	private Map<String ,Object> checkIsNeedUpdateBusinessMappingInfoOfConfCenter(){
		Map<String ,Object> result = new HashMap<>(3);
		// "[]" counts as no mapping on either side, so clearing the mapping field and having no
		// mapping at all compare the same.
		String businessFieldMappingOld = "[]".equals(this.getView().getPageCache().get(BUSINESSFIELDMAPPINGINFO + "old"))?null:this.getView().getPageCache().get(BUSINESSFIELDMAPPINGINFO + "old");
		String businessFieldMappingNew = "[]".equals(this.getView().getPageCache().get(BUSINESSFIELDMAPPINGINFO ))?null:this.getView().getPageCache().get(BUSINESSFIELDMAPPINGINFO);
		// No new mapping gives {"updateType": "remove"} when an old one existed, and an empty map
		// when neither side has a mapping.
		if(StringUtils.isBlank(businessFieldMappingNew)){
			Optional.ofNullable(businessFieldMappingOld).ifPresent(old -> {
				result.put(MAPPINGFIELD_UPDATETYPE_UPDATETYPE,MAPPINGFIELD_UPDATETYPE_REMOVE);
			});
		}else{
			Map<String,String> taskFieldMapping = new HashMap<>();
			Map<String,String> hitaskFieldMapping = new HashMap<>();
			// A blank scope counts as wf_task. Scopes are matched with contains, so a scope naming
			// both tables puts the field in both maps.
			if(StringUtils.isNotBlank(businessFieldMappingOld)){
				List<Map<String, Object>> listOld = SerializationUtils.fromJsonStringToList(businessFieldMappingOld, Map.class);
				listOld.forEach(old -> {
					Object scope = old.get("scope");
					if(StringUtils.isBlank(scope) || ((String) scope).contains(STR_WFTASK)){
						taskFieldMapping.put((String) old.get("fieldlist"),(String) old.get("mapping"));
					}
					if(StringUtils.isNotBlank(scope) && ((String) scope).contains(STR_WFHITASK)){
						hitaskFieldMapping.put((String) old.get("fieldlist"),(String) old.get("mapping"));
					}
				});
			}
			// One timestamp, one minute after the current time, is shared by every field recorded
			// in this save.
			Date now = new Date(System.currentTimeMillis() + 60*1000);
			List<Map<String, Object>> listNew=SerializationUtils.fromJsonStringToList(businessFieldMappingNew, Map.class);
			Map<String,Date> taskFieldMap = new HashMap<>();
			Map<String,Date> hiTaskFieldMap = new HashMap<>();
			listNew.forEach(ne -> {
				Object fieldlistNew = ne.get("fieldlist");
				Object mappingFieldNew = ne.get("mapping");
				Object scope = ne.get("scope");
				if(StringUtils.isBlank(scope) || ((String) scope).contains(STR_WFTASK)) {
					String mappingFieldOld = taskFieldMapping.get(fieldlistNew);
					// A field is recorded when it is new in its scope or its mapping changed. For
					// example, old f1→m1 and new f1→m2 gives wf_task {f1: time} and updateType
					// "add".
					if (StringUtils.isBlank(mappingFieldOld) || !mappingFieldOld.equals(mappingFieldNew)) {
						taskFieldMap.put((String) fieldlistNew, now);
					}
					// Removing each new field from the old map leaves only fields that were
					// dropped. For example, an old f3 missing from the new list ends up under
					// "move_wf_task".
					taskFieldMapping.remove(fieldlistNew);
				}
				if (StringUtils.isNotBlank(scope) && ((String) scope).contains(STR_WFHITASK)) {
					String mappingFieldOld = hitaskFieldMapping.get(fieldlistNew);
					if (StringUtils.isBlank(mappingFieldOld) || !mappingFieldOld.equals(mappingFieldNew)) {
						hiTaskFieldMap.put((String) fieldlistNew, now);
					}
					hitaskFieldMapping.remove(fieldlistNew);
				}
			});
			if(!taskFieldMap.isEmpty()){
				result.put(MAPPINGFIELD_UPDATETYPE_UPDATETYPE, MAPPINGFIELD_UPDATETYPE_ADD);
				result.put(STR_WFTASK,taskFieldMap);
			}
			if(!hiTaskFieldMap.isEmpty()){
				result.put(MAPPINGFIELD_UPDATETYPE_UPDATETYPE, MAPPINGFIELD_UPDATETYPE_ADD);
				result.put(STR_WFHITASK,hiTaskFieldMap);
			}
			// Dropped fields are reported without setting updateType, so on their own they are
			// applied only when the configuration record already exists.
			if(!taskFieldMapping.isEmpty()){
				result.put(TASK_MOVEFIIELD, taskFieldMapping);
			}
			if(!hitaskFieldMapping.isEmpty()){
				result.put(HITASK_MOVEFIELD, hitaskFieldMapping);
			}
		}
		return result;
	}
}
