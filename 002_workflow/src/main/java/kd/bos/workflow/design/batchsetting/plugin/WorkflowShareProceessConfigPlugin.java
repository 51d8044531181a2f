/*
 * Drives the workflow batch-setting form that copies a node's or whole process's shared properties
 * onto other processes. On creation it reads the model type, stencil type and cell properties
 * passed in by the caller, caches the entity id, list filter field and stencil type in the page
 * cache, embeds a process list in a side panel and fills the entry table with the shareable
 * properties. Ticking a row's share box also ticks or unticks linked rows and switches the process
 * list between all processes and those on the same entity. Confirm checks permission and
 * selections and asks for confirmation; the confirm callback takes a mutex, builds the property
 * list and dispatches a background job, whose close callback refreshes the list.
 */
package kd.bos.workflow.design.batchsetting.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.batchsetting.filter.BatchSettingPropertyFilter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.design.plugin.model.ShareConfig;
import kd.bos.workflow.design.plugin.model.StencilConfig;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingJobInfo;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.management.batchsetting.MutexResult;
import kd.bos.workflow.engine.management.batchsetting.task.AdvancedPropertyBatchSettingTask;

/**
 * 流程批量设置——分控制界面
 * 
 */
public class WorkflowShareProceessConfigPlugin extends  AbstractWorkflowPlugin implements IConfirmCallBack{
	
	private static final String BTN_CONFIRM = "btnconfirm";
	private static final String LABEL_SUBHEADING = "subheading";//子标题
	private static final String ENTRYENTITY = "entryentity";
	private static final String ENTRYENTITY_GROUPNAME = "groupname"; // 分组名称
	private static final String ENTRYENTITY_SHARE = "share";
	private static final String ENTRYENTITY_GROUP = "group";// 分组
	private static final String ENTRYENTITY_PROPERTY = "property";
	private static final String ENTRYENTITY_SAMEENTITY = "sameentity";
	private static final String ENTRYENTITY_PROPERTYNAME = "propertyname";
	private static final String ENTRYENTITY_STENCILTYPES = "stenciltypes";
	private static final String PANEL_PROCESSLIST = "processlistpanel";// 右侧所有流程列表

	/**
	 * Internal map key for configs with no display group; it is used only to bucket them in
	 * initSharedProperties and is never written to the table.
	 */
	private static final String KEY_NOGROUP = "noGroup";
	
	/**
	 * Page cache keys; KEY_STATE_SAMEENTITY holds "true" or "false" for the filter currently on
	 * the process list, so resetFilter and filterSameEntityData skip refreshing when that filter
	 * is already applied.
	 */
	protected static final String KEY_ENTITYID = "entityId";
	private static final String KEY_STENCILTYPE = "stencilType";
	protected static final String KEY_FILTER_FIELD = "filterField";
	private static final String KEY_PROCLISTPAGEID = "pageId";
	protected static final String KEY_STATE_SAMEENTITY = "isSameEntity";
	private static final String KEY_OPERATION_CALLBACKID = "operationCallBack";
	private static final String KEY_CONFIRM_CALLBACKID = "confirmCallBack";
	/**
	 * Reentrancy flag in the page cache: set while linked share boxes are being changed, so the
	 * propertyChanged events those setValue calls raise return at once instead of recursing.
	 */
	private static final String KEY_PROPERTY_HAS_CHANGED = "hasChanged";
	
	/**
	 * The share boxes of these three rows are kept equal by handleExpireControl.
	 */
	private static final String PROPERTY_EXPIRETYPE = "expireType";
	private static final String PROPERTY_EXPIRETIME = "expireTime";
	private static final String PROPERTY_EXPRESSIONTYPE = "expressionType";
	private static final String PROPERTY_FIELDMODIFIED = "fieldModified";
	
	/**
	 * Layout-rule properties linked to fieldModified; handleRelaOldPropertys matches these names
	 * with a "Model" suffix.
	 */
	private static final String PROPERTY_PAGEATTRCONFIG = "pageAttrConfig";
	private static final String PROPERTY_MOBILEPAGEATTRCONFIG = "mobilePageAttrConfig";
	
	@Override
	public void registerListener(EventObject e) {
		
		super.registerListener(e);
		
		this.addClickListeners(new String[]{
				BTN_CONFIRM});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		
		// The order matters: cacheData fills the keys the filters need, and initProcessList caches
		// the list page id that the visibility check below looks up.
		FormShowParameter parameter = this.getView().getFormShowParameter();

		String modelType = (String) parameter.getCustomParam("modelType");
		String stencilType = (String)parameter.getCustomParam("stencilType");
		StencilConfig stencilConfig =DesignerModelUtil.getStencilConfig(modelType, stencilType);
		
		
		Map<String, Object> cellProperties = (Map<String, Object>) parameter.getCustomParam("cellProperties");
		// Both calls read cellProperties directly, so the caller must pass that custom parameter.
		this.initSubHeading(cellProperties);
		this.cacheData(stencilType, cellProperties);
		
		this.initProcessList(stencilType);
		// If the embedded list view cannot be found by the page id just cached, the property table
		// is hidden and left without rows, so confirm finds no ticked property.
		if(this.getView().getView(this.getPageCache().get(KEY_PROCLISTPAGEID)) == null)// 视图暂未创建，不处理
		{
			this.getView().setVisible(Boolean.FALSE, new String[]{ENTRYENTITY});
			return;
		}
		
		this.initSharedProperties(stencilConfig);
	}
	
	private void initSubHeading( Map<String, Object> cellProperties)
	{
		String name = (String)cellProperties.get("name");
		Label title = (Label)this.getControl(LABEL_SUBHEADING);
		title.setText(name);
	}
	
	/*
	 * 缓存数据
	 */
	private void cacheData(String stencilType, Map<String, Object> cellProperties)
	{
		// For a whole process ("Diagram") the list is later matched on the process entity field
		// using "entraBillId"; for a node it is matched on the detail activity entity field using
		// "entityId". An empty entity id is not cached, which makes filterSameEntityData do
		// nothing.
		String entityId = null;
		String filterField = null;
		if ("Diagram".equals(stencilType))// 全局流程
		{
			filterField = "entityid.id";
			entityId = (String)cellProperties.get("entraBillId");
		}
		else {
			filterField = "details.activityentityid.id";
			entityId = (String)cellProperties.get("entityId");
		}
		if(WfUtils.isNotEmpty(entityId))// 流程单据实体
		{
			this.getPageCache().put(KEY_ENTITYID, entityId);
		}
		this.getPageCache().put(KEY_FILTER_FIELD, filterField);
		this.getPageCache().put(KEY_STENCILTYPE, stencilType);
	}
	
	/*
	 * 加载右侧所有流程列表
	 */
	private void initProcessList( String stencilType)
	{
		// Opens a bos_listf7 list of wf_processinfo rows inside the processlistpanel container,
		// excluding the process being edited; for a node, only processes that have a detail of the
		// same activity type are listed.
		ListShowParameter showParameter = null;
		
		showParameter = new ListShowParameter();
		showParameter.setFormId("bos_listf7");
		showParameter.setCaption(ResManager.loadKDString("共享流程设计至", "WorkflowShareProceessConfigPlugin_9", "bos-wf-formplugin", new Object[0]));
		showParameter.getOpenStyle().setTargetKey(PANEL_PROCESSLIST);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.setCustomParam("billFormId", "wf_processinfo");
		
		ListFilterParameter filterParameter = new ListFilterParameter();
		Long procDefId  = (Long)this.getView().getFormShowParameter().getCustomParam("procDefId");
		QFilter filter = new QFilter("procdefid", "!=", procDefId);
		
		if ("Diagram".equals(stencilType))// 全局流程
		{
			showParameter.setBillFormId("wf_processinfo_procshare");
		}
		else {
			showParameter.setBillFormId("wf_processinfo_nodeshare");
			filter.and(new QFilter("details.activitytype", "=", stencilType));
		}
		
		filterParameter.setFilter(filter);
		showParameter.setListFilterParameter(filterParameter);
		
		// The page id is cached before showing so every later lookup of the list view uses it;
		// each call overwrites it, including the reload after a finished job.
		this.getPageCache().put(KEY_PROCLISTPAGEID, showParameter.getPageId());
		this.getView().showForm(showParameter);
	}
	
	private void initSharedProperties(StencilConfig stencilConfig)
	{
		// Filters the stencil's advanced shared properties against cellProperties, buckets them by
		// display group and writes them as rows: ungrouped ones first, then each group in one
		// contiguous block. Example: 2 ungrouped and 3 in group A give rows 0-1 ungrouped and rows
		// 2-4 for A, with the group name set only on row 2. The order among groups follows HashMap
		// iteration, so it is not fixed.
		BatchSettingPropertyFilter propertyFilter = new BatchSettingPropertyFilter();
		Map<String, Object> cellProperties = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("cellProperties");
		Map<String, ShareConfig> advSharedProps = propertyFilter.filterProperties(stencilConfig.getId(), stencilConfig.getAdvancedSharedProps(), cellProperties);
		
		int size = advSharedProps.size();
		
		Map<String, List<ShareConfig>> groupedProps = new HashMap<>(size);
		ShareConfig config = null;
		List<ShareConfig> props = null;
		
		for (Map.Entry<String, ShareConfig> entry : advSharedProps.entrySet()) {
			config = entry.getValue();
			// A null display group goes to the ungrouped bucket.
			String group = config.getDisplayGroup() != null ? config.getDisplayGroup() : KEY_NOGROUP;
			
			props = groupedProps.get(group);
			if(props == null)
			{
				props = new ArrayList<>();
				groupedProps.put(group, props);
			}
			props.add(config);
		}
		// 先加载未分组的流程设计共享属性，即分组名那栏为空的
		int index = 0;
		List<ShareConfig> noGroupConfigs = groupedProps.get(KEY_NOGROUP);
		if(noGroupConfigs != null && !noGroupConfigs.isEmpty())
		{
			size = noGroupConfigs.size();
			this.getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
			for (ShareConfig noGroupConfig : noGroupConfigs) {
				this.initSharedPropertyRow(noGroupConfig, index);
				index++;
			}
		}
		// 再把分组的加载至表格中
		for (Map.Entry<String, List<ShareConfig>> entry : groupedProps.entrySet()) 
		{
			String key = entry.getKey();
			if (KEY_NOGROUP.equals(key))
				continue;
				
			List<ShareConfig> configs = entry.getValue();
			size = configs.size();
			this.getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
			for (int i = 0; i < size; i++) {
				config = configs.get(i);
				if (i == 0) {
					// The group name is shown on the block's first row only; the bucket key is the
					// display group, while the shown text comes from getGroupName.
					this.getModel().setValue(ENTRYENTITY_GROUPNAME, config.getGroupName(), index + i);
				}
				this.initSharedPropertyRow(config, index + i);
			}
			index += size;
		}
		
	}
	/*
	 * 初始化行数据
	 */
	private void initSharedPropertyRow(ShareConfig config, int index)
	{
		// Writes the hidden values confirmSetting reads back; stencil types are stored as one
		// comma-joined string and parsed again by BatchSettingUtil.
		this.getModel().setValue(ENTRYENTITY_GROUP, config.getGroup(), index);
		this.getModel().setValue(ENTRYENTITY_PROPERTY, config.getProperty(), index);
		this.getModel().setValue(ENTRYENTITY_SAMEENTITY, config.isSameEntity(), index);
		this.getModel().setValue(ENTRYENTITY_PROPERTYNAME, config.getPropertyName(), index);
		String stencilTypes = WfUtils.listToString(config.getStencilTypes(), ",");
		this.getModel().setValue(ENTRYENTITY_STENCILTYPES, stencilTypes, index);
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();

		if (BTN_CONFIRM.equals(key)) {
			this.confirm();
		} else {
			super.click(evt);
		}
	}

	/**
	 * 确认
	 */
	private void confirm() {
		
		// Three checks in order: permission, at least one ticked property, at least one selected
		// list row. Only then is a Yes/No box shown; the work itself runs in confirmSetting after
		// Yes.
		if(!BatchSettingUtil.hasAdvancedSettingPermission()) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有“流程批量设置”的“属性批量设置”权限。", "WorkflowShareProceessConfigPlugin_1", "bos-wf-formplugin", new Object[0]));
			return ;
		}
		
		boolean selectedProps = false;
		
		int count = this.getModel().getEntryRowCount(ENTRYENTITY);
		// Stops at the first ticked row; one is enough.
		for (int i = 0; i < count; i++) 
		{
			Object value = this.getModel().getValue(ENTRYENTITY_SHARE, i);
			if (Boolean.TRUE.equals(value)) {
				selectedProps = true;
				break;
			}
		}
		
		if (!selectedProps) 
		{
			this.getView().showTipNotification(ResManager.loadKDString("请在“流程共享属性”中勾选要批量设置的属性。", "WorkflowShareProceessConfigPlugin_2", "bos-wf-formplugin", new Object[0]));
			return ;
		}
		Map<Long, List<Long>> idsMap = this.getClassifiedMap();
		if (idsMap.isEmpty()) 
		{
			this.getView().showTipNotification(ResManager.loadKDString("请选择要批量设置的流程或方案。", "WorkflowShareProceessConfigPlugin_3", "bos-wf-formplugin", new Object[0]));
			return ;
		}
		
		this.getView().showConfirm(ResManager.loadKDString("设置的属性将应用到所选流程的节点中，此过程中流程动态配置方案不支持修改，是否确认操作？", "WorkflowShareProceessConfigPlugin_4", "bos-wf-formplugin", new Object[0]), 
				MessageBoxOptions.YesNo, 
				new ConfirmCallBackListener(KEY_CONFIRM_CALLBACKID));
	}
	/**
	 * 按照流程定义ID分类ID集合
	 */
	private Map<Long, List<Long>> getClassifiedMap() 
	{
		// Groups the selected list rows by primary key, listing the entry primary keys of each.
		// Example: rows (10,101), (10,102), (11,201) give {10:[101,102], 11:[201]}. The casts
		// require both keys to be Long.
		List<Long> ids = null;
		Map<Long, List<Long>> idsMap = new HashMap<>();
		
		String pageId = this.getPageCache().get(KEY_PROCLISTPAGEID);
		IListView listView = (IListView) this.getView().getView(pageId);
		
		ListSelectedRowCollection rows = listView.getSelectedRows();
		
		for (ListSelectedRow row : rows) 
		{
			ids = idsMap.get(row.getPrimaryKeyValue());
			if(ids == null)
			{
				ids = new ArrayList<Long>();
				idsMap.put((Long)row.getPrimaryKeyValue(), ids);
			}
			ids.add((Long)row.getEntryPrimaryKeyValue());
		}
		
		return idsMap;
	}
	
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	
    	IDataEntityProperty property = e.getProperty();
		String propName = property.getName();
		ChangeData[] changeData = e.getChangeSet();
		
		// Only the first change in the set is read, and only the share field is handled.
		Object newValue = changeData[0].getNewValue();
		
		int rowIndex = changeData[0].getRowIndex();
		if("share".equals(propName)) {
			this.shareCheckBoxChanged(rowIndex, newValue);
		}
    }

	private void shareCheckBoxChanged(int rowIndex, Object newValue) 
	{
		
		// Nested events raised by the linked setValue calls below return here, so linkage runs one
		// level deep and the list filter is updated once, by the outermost call, after all linked
		// rows are set.
		if("true".equals(this.getPageCache().get(KEY_PROPERTY_HAS_CHANGED))) {
			return;
		}
		
		try 
		{
			this.getPageCache().put(KEY_PROPERTY_HAS_CHANGED, "true");
			this.changeGangedProperty(rowIndex, newValue);
		} 
		finally {
			// The flag is removed in finally, so an exception during linkage does not leave later
			// clicks ignored.
			this.getPageCache().remove(KEY_PROPERTY_HAS_CHANGED);
		}
		
		int count = this.getModel().getEntryRowCount(ENTRYENTITY);
		// Rows whose share value is false are skipped; if any remaining row is marked same-entity,
		// the list is narrowed to the cached entity, otherwise the unrestricted filter is
		// restored.
		for (int i = 0; i < count; i++) 
		{
			if(Boolean.FALSE.equals(this.getModel().getValue(ENTRYENTITY_SHARE, i)))
				continue;
			
			if(Boolean.TRUE.equals(this.getModel().getValue(ENTRYENTITY_SAMEENTITY, i)))
			{
				this.filterSameEntityData();
				return ;
			}
		}
		
		this.resetFilter();
	}
	/**
	 * 处理联动的属性
	 * @param rowIndex 行
	 * @param newValue 新值
	 */
	private void changeGangedProperty(int rowIndex, Object newValue)
	{
		String property = (String)this.getModel().getValue(ENTRYENTITY_PROPERTY, rowIndex);
		// Chooses the linkage rule by the changed row's property name; other properties have no
		// linked rows.
		switch(property) {
		case PROPERTY_EXPIRETYPE:
		case PROPERTY_EXPIRETIME:
		case PROPERTY_EXPRESSIONTYPE:
			this.handleExpireControl(property, newValue);
			break;
		case PROPERTY_PAGEATTRCONFIG:
		case PROPERTY_MOBILEPAGEATTRCONFIG:
			this.handlePageAttrConfig(property, newValue);
			break;
		case  PROPERTY_FIELDMODIFIED:
			this.handleFieldModified( newValue);
			break;
		default:
			break;
		}
	}
	
	private void handleExpireControl(Object property, Object newValue)
	{
		// Finds the rows of the other two expire properties; for example, changing expireTime
		// looks up expireType and expressionType. Both are set to the new value only when both
		// rows exist, so the three stay together.
		int index1 = -1;
		int index2 = -1;
		
		if(PROPERTY_EXPIRETYPE.equals(property)){
			index1 = this.getPropertyIndex(PROPERTY_EXPIRETIME);
			index2 = this.getPropertyIndex(PROPERTY_EXPRESSIONTYPE);
		}else if(PROPERTY_EXPIRETIME.equals(property)){
			index1 = this.getPropertyIndex(PROPERTY_EXPIRETYPE);
			index2 = this.getPropertyIndex(PROPERTY_EXPRESSIONTYPE);
		}else{
			index1 = this.getPropertyIndex(PROPERTY_EXPIRETYPE);
			index2 = this.getPropertyIndex(PROPERTY_EXPIRETIME);
		}
		
		if(index1 > -1 &&  index2 > -1) {
			this.getModel().setValue(ENTRYENTITY_SHARE, newValue, index1);
			this.getModel().setValue(ENTRYENTITY_SHARE, newValue, index2);
		}
	}
	/**
	 *布局规则与可见性互联
	 */
	private void handlePageAttrConfig(Object property, Object newValue)
	{	
		// Only ticking has an effect: if the layout config in cellProperties has any item with
		// modify true, the fieldModified row is ticked too.
		if(Boolean.TRUE.equals(newValue))
		{
			Map<String, Object> cellProperties = this.getCellProperties();
			if (this.isAttrConfigHasModifyTrueItem(cellProperties, (String)property))
			{
				int index = this.getPropertyIndex(PROPERTY_FIELDMODIFIED);
				// 联动“可见性”
				this.getModel().setValue(ENTRYENTITY_SHARE, newValue, index);
			}
		}
	}
	/**
	 * 可见性取消时取消布局规则
	 */
	private void handleFieldModified( Object newValue)
	{
		// Unticking fieldModified unticks each layout-config row that is ticked and whose config
		// has a modifiable item; ticking it changes nothing.
		if (Boolean.FALSE.equals(newValue)) 
		{
			Map<String, Object> cellProperties = this.getCellProperties();
			
			this.setAttrConfigPropertyNotChecked(cellProperties, PROPERTY_PAGEATTRCONFIG);
			this.setAttrConfigPropertyNotChecked(cellProperties, PROPERTY_MOBILEPAGEATTRCONFIG);
		}
	}
	/**
	 * 设置布局属性中的共享为未选中
	 */
	private void setAttrConfigPropertyNotChecked(Map<String, Object> cellProperties, String property) 
	{
		if (this.isAttrConfigHasModifyTrueItem(cellProperties, property)) {
			int index = this.getPropertyIndex(property);
			// Unticking raises another propertyChanged event, which the reentrancy flag turns
			// away.
			if (index > -1 && Boolean.TRUE.equals(this.getModel().getValue(ENTRYENTITY_SHARE, index))) {
				// 联动“布局规则”
				this.getModel().setValue(ENTRYENTITY_SHARE, Boolean.valueOf(false), index);
			}
		}
	}
	/**
	 * 判断布局属性配置中是否存在可编辑的字段
	 */
	private boolean isAttrConfigHasModifyTrueItem(Map<String, Object> cellProperties, String property)
	{
		// Reads for example "billSetting.pageAttrConfig" from cellProperties; the value counts
		// only if it is a list of maps, and anything else gives false.
		String path = String.format("billSetting.%s", property);
		Object value = BpmnModelUtil.getProperty(cellProperties, path);
		
		if (value instanceof List) 
		{
			List<Map<String, Object>> items = (List<Map<String, Object>>) value;
			
			for (Map<String, Object> item : items) 
			{
				if (Boolean.TRUE.equals(item.get("modify")))
					return true;
			}
		}
		
		return false;
	}
	
	private Map<String, Object> getCellProperties()
	{
		return (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("cellProperties");
	}
	
	private int getPropertyIndex(String property)
	{
		// Linear scan; returns the first row holding the property, or -1 when no row does.
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount(ENTRYENTITY);
		for(int i = 0; i < count; i ++)
		{
			if(property.equals(model.getValue(ENTRYENTITY_PROPERTY, i)))
				return i;
		}
		return -1;
	}
	/*
	 * 重置过滤条件
	 */
	private void resetFilter() {

		// Skipped when the list is already unrestricted ("false"); a null state, meaning no filter
		// was applied yet, still proceeds.
		String isSameEntity = (String) this.getPageCache().get(KEY_STATE_SAMEENTITY);
		if (isSameEntity != null) {
			if ("false".equals(isSameEntity)) {
				return;
			}
		}
		
		this.getPageCache().put(KEY_STATE_SAMEENTITY, "false");

		// "1" = 1 matches every row, which removes the same-entity restriction.
		QFilter filter = new QFilter("1", "=", 1);
		filterListData(filter);
	}
	
	/**
	 * 过滤相同实体下的流程数据
	 */
	private void filterSameEntityData() {

		// Does nothing without a cached entity id or when the same-entity filter is already on;
		// otherwise it matches the cached filter field against that entity id.
		String entityId = this.getPageCache().get(KEY_ENTITYID);
		if (entityId == null) {
			return;
		}
		
		String isSameEntity = (String) this.getPageCache().get(KEY_STATE_SAMEENTITY);
		if (isSameEntity != null && "true".equals(isSameEntity)) {
			return;
		}
		
		this.getPageCache().put(KEY_STATE_SAMEENTITY, "true");

		String filterField = (String) this.getPageCache().get(KEY_FILTER_FIELD); // 根据节点单据实体找流程
		QFilter filter = new QFilter(filterField, "=", entityId);
		
		filterListData(filter);
	}
	
	/*
	 * 对表格进行过滤
	 */
	private void filterListData( QFilter filter) {
		// Sets the filter on the list's billlistap control, clears the selection so rows hidden by
		// the new filter are not kept as picks, then pushes the refreshed list to the client.
		String pageId = this.getPageCache().get(KEY_PROCLISTPAGEID);
		IListView listView = (IListView)this.getView().getView(pageId);
		BillList list = (BillList)listView.getControl("billlistap");
		
		list.setFilter(filter);
		listView.clearSelection();
		listView.updateView("billlistap");
		this.getView().sendFormAction(listView);
	}
	
	/**
	 * 执行确认操作
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) 
	{
		// Routes by callback id: the operation callback closes this form, the confirm callback
		// runs the batch setting, and other ids go to the parent.
		String callBackId = e.getCallBackId();
		
		switch(callBackId) {
		case KEY_OPERATION_CALLBACKID:
			this.getView().close();
			break;
		case KEY_CONFIRM_CALLBACKID:
			this.confirmSetting(e);
			break;
		default:
			super.confirmCallBack(e);
			break;
		}
	}

	/**
	 * 设置属性批量设置
	 */
	private void confirmSetting(MessageBoxClosedEvent e) 
	{
		
		// Any answer other than Yes ends here without taking the lock.
		if (!MessageBoxResult.Yes.equals(e.getResult())) 
		{
			return;
		}
		// 申请锁
		MutexResult result = BatchSettingUtil.requireBatchSettingMutexLock("batch_setting_properties");
		if(!result.isSuccess())
		{
			BatchSettingUtil.showRequireFailedTip(getView(), result);
			return ;
		}
		
		BatchSettingProperty property = null;
		DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRYENTITY);
		
		List<BatchSettingProperty> properties = new ArrayList<>(collection.size());
		Map<String, Object> cellProperties = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("cellProperties");
		
		// Each ticked row becomes one BatchSettingProperty whose value is taken from
		// cellProperties; handleRelaOldPropertys may append a companion entry right after it.
		for (DynamicObject dynamicObject : collection) {
			if (dynamicObject.getBoolean(ENTRYENTITY_SHARE)) {
				property = new BatchSettingProperty();
				property.setGroup(dynamicObject.getString(ENTRYENTITY_GROUP));
				property.setProperty(dynamicObject.getString(ENTRYENTITY_PROPERTY));
				String stencilTypes = dynamicObject.getString(ENTRYENTITY_STENCILTYPES);
				property.setValue(BatchSettingUtil.getPropertyValue(cellProperties, property));
				property.setStencilTypes(BatchSettingUtil.getStencilTypesFormString(stencilTypes));
				properties.add(property);	
				handleRelaOldPropertys(property,properties,cellProperties);
			}
		}
		
		String stencilType = this.getPageCache().get(KEY_STENCILTYPE);
		
		BatchSettingJobInfo info  = new BatchSettingJobInfo();

		String title = ResManager.loadKDString("高级属性批量设置", "WorkflowShareProceessConfigPlugin_5", "bos-wf-formplugin", new Object[0]);
		info.setName(title);
		info.setCaption(title);
		
		// The job carries the task and click class names, the stencil type, the properties as JSON
		// and the process-to-entry id map, recomputed from the list's current selection.
		info.setTaskClassname(AdvancedPropertyBatchSettingTask.class.getCanonicalName());
		info.setClickClassName(ProcessInfoInitializeTaskClick.class.getCanonicalName());
		info.putParam("stencilType", stencilType);
		info.putParam("properties", SerializationUtils.toJsonString(properties));
		info.putParam("classifiedMap", this.getClassifiedMap());
		
		BatchSettingUtil.dispatchJobFormInfo(getView(), this, info);
		// 发起批量设置时，增加日志
		WfUtils.addLog("wf_processinfo",
				BatchSettingUtil.getAdvancedBatchSetBtnName(),
				ResManager.loadKDString("流程高级属性批量设置", "WorkflowShareProceessConfigPlugin_7", "bos-wf-formplugin", new Object[0]));
	}
	/**
	 * For pageAttrConfigModel or mobilePageAttrConfigModel, also appends the plain pageAttrConfig
	 * or mobilePageAttrConfig property in the billSetting group, with its own value read from
	 * cellProperties; other properties add nothing.
	 */
	private void  handleRelaOldPropertys(BatchSettingProperty property,List<BatchSettingProperty> properties,Map<String, Object> cellProperties){
		if(property.getProperty().equals(PROPERTY_PAGEATTRCONFIG+"Model")){
			BatchSettingProperty relaproperty = new BatchSettingProperty();
			relaproperty.setGroup("billSetting");
			relaproperty.setProperty(PROPERTY_PAGEATTRCONFIG);
			relaproperty.setValue(BatchSettingUtil.getPropertyValue(cellProperties, relaproperty));
			properties.add(relaproperty);	
		}else if(property.getProperty().equals(PROPERTY_MOBILEPAGEATTRCONFIG+"Model")){
			BatchSettingProperty relaproperty = new BatchSettingProperty();
			relaproperty.setGroup("billSetting");
			relaproperty.setProperty(PROPERTY_MOBILEPAGEATTRCONFIG);
			relaproperty.setValue(BatchSettingUtil.getPropertyValue(cellProperties, relaproperty));
			properties.add(relaproperty);	
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		
		String actionId = e.getActionId();
		// Completion of the batch job arrives here with action id "taskcloseback"; other closings
		// go to the parent.
		if("taskcloseback".equals(actionId))
		{
			this.taskCloseCallBack(e);
		}
		else {
			super.closedCallBack(e);
		}
	}

	private void taskCloseCallBack(ClosedCallBackEvent e) {
		
		// On success the list is reopened, caching a new page id, and the state is set to "false"
		// because the new list carries no same-entity filter, so the next same-entity tick applies
		// it again.
		boolean result = BatchSettingUtil.batchSettingTaskCloseCallBack(getView(), e);
		if(result)
		{
			this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "WorkflowShareProceessConfigPlugin_8", "bos-wf-formplugin", new Object[0]));
			FormShowParameter parameter = this.getView().getFormShowParameter();
			String stencilType = (String)parameter.getCustomParam("stencilType");
			this.initProcessList(stencilType);
			this.getPageCache().put(KEY_STATE_SAMEENTITY, "false");
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		
		super.beforeClosed(e);
		
		// Clears every page cache key this form set, so a reopened form starts without stale ids
		// or filter state.
		this.getPageCache().remove(KEY_ENTITYID);
		this.getPageCache().remove(KEY_STENCILTYPE);
		this.getPageCache().remove(KEY_FILTER_FIELD);
		this.getPageCache().remove(KEY_PROCLISTPAGEID);
		this.getPageCache().remove(KEY_STATE_SAMEENTITY);
	}
	
	
	
}
