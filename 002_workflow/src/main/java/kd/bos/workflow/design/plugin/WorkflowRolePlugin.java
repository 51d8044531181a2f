/*
 * Drives the workflow role edit form: a header with org unit, manager and a serialized
 * role-dimension configuration, and a role entry grid whose rows hold a member (user or position),
 * an organization with its full name under an org-structure view (the function type), an
 * alternate-handler setting and up to four dimension values. Opening the form reads the saved
 * dimension configuration to set column headers and visibility, and binding refreshes dimension
 * values and org full names from current base data. F7 pickers and close callbacks fill rows,
 * while propertyChanged keeps the alternate-user editability and dependent columns consistent.
 * State crosses events through the page cache (first-open and copy flags, slot-to-entity numbers,
 * the picked org tree view, the saved role id) and through an instance map of org full names. Save
 * is gated on org-unit admin rights, then writes a change log; import hooks resolve dimension
 * numbers and refuse to drop dimensions an existing role already has.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.LongProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.design.util.BaseChangeLogsUtil;
import kd.bos.workflow.design.util.IBaseChangeLogCallBack;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.engine.impl.cmd.task.BasedataFormListType;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.management.plugin.WfCustomReportRelationUtil;
import kd.bos.workflow.monitor.plugin.WorkflowUserUtil;

/**
 * Implements BeforeF7SelectListener for the user-position field, which registerListener wires to
 * this instance, and EntryGridBindDataListener for the role entry grid, which initialize wires on
 * most paths.
 */
public class WorkflowRolePlugin extends AbstractWorkflowPlugin implements BeforeF7SelectListener, EntryGridBindDataListener {
    /**
     * Also serves as the close-callback action id for the multi-select user picker opened from
     * item_add, so closedCallBack can recognize that picker's result.
     */
    public static final String FORM_ID = "wf_role";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    /** 所属组织 */
    public static final String ORGUNIT = "orgunit";
    public static final String MANAGER = "manager";
    public static final String ENTITYTYPE = "entitytype";
    public static final String ENTITYVALUE = "entityvalue";
    public static final String ROLETYPE = "roletype";

    public static final String FORM_ORG = "bos_org";
    public static final String FULLNAME = "fullname";
    public static final String FUNCTION_TYPE = "functiontype";

    public static final String ITEM_ADD = "item_add";
    public static final String ITEM_DELETE = "item_delete";
    public static final String GRID_ROLEENTRY = "roleentry";

    /** 业务单元 */
    public static final String ORG = "org";
    public static final String USER = "user";

    /** 代理类型 */
    public static final String ALTERNATETYPE = "alternatetype";
    /** 代理 -直属上级 */
    public static final String ALTERNATETYPE_ITEM_SUPERIOR = "superior";
    /** 代理 -指定人 */
    public static final String ALTERNATETYPE_ITEM_DESIGNATEDPERSON = "designatedPerson";
    /** 代理人 */
    public static final String ALTERNATEUSER = "alternateuser";

    /**  用户岗位 */
    public static final String USERPOSITION = "userposition";

    private static final String APPROVALPOSITION = "approvalposition";

    private static final String ROLE = "role";

    private static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    private static final String ORGF7SELVIEWTREETYPE = "orgF7SelViewTreeType";
    /**
     * Header field holding the serialized dimension configuration;
     * WfRoleDimensionUtil.getDimensionInfos turns it into a map with a list of RoleDimension under
     * "dimensions" and an optional "isOrgFieldEnable" flag.
     */
    private static final String ROLEDIMENSION = "roledimension";
    private static final String SETTING = "setting";

    /**
     * Prefix for the per-row dimension id columns; the slot digit 1-4 is appended, as are the
     * other dimension prefixes below, so "dimension" plus '3' names the third slot's id column.
     */
    private static final String DIMENSION = "dimension";
    // 多维度字段维度值
    private static final String DIMENSION1 = "dimension1";
    private static final String DIMENSION2 = "dimension2";
    private static final String DIMENSION3 = "dimension3";
    private static final String DIMENSION4 = "dimension4";
    private static final String NUMBERDIMENSION = "numberdimension";
    private static final String SHOWVALUEDIMENSION = "showvaluedimension";
    private static final String MULILANGDIMENSION = "mulilangdimension";
    // 多维度字段展示值
    private static final String SHOWVALUEDIMENSION1 = "showvaluedimension1";
    private static final String SHOWVALUEDIMENSION2 = "showvaluedimension2";
    private static final String SHOWVALUEDIMENSION3 = "showvaluedimension3";
    private static final String SHOWVALUEDIMENSION4 = "showvaluedimension4";

    /**
     * Page-cache flag, set to "false" once initialize has applied the saved dimension layout, so
     * later initialize calls on the same page skip that work.
     */
    private static final String ISFIRSTOPEN = "isfirstopen";
    /**
     * Page-cache flag set when an existing pk is opened in ADDNEW status; it is passed to the
     * dimension dialog and stops the reference-record prompt after saving a copy.
     */
    private static final String ISCOPY = "iscopy";
    /**
     * Key of the RoleDimension list inside the parsed configuration map, and also the
     * custom-parameter name under which the raw configuration is sent to the dimension dialog.
     */
    private static final String WFDIMENSIONSLIST = "dimensions";
    private static final String INCLUDADMINSUB = "includadminsub";
    /**
     * Per-row column holding a JSON map; updateInfoToEntry writes the isAdminOrg flag into it and
     * entryGridBindData reads it back to decide whether includadminsub stays editable.
     */
    private static final String PARAM = "param";
    private static final String ISADMINORG = "isAdminOrg";

    /**
     * 临时存放 函数id_组织id 为key value 为fullname
     */
    private final Map<String, String> orgFullNames = new HashMap<>();

    /**
     * Registers toolbar and F7 hooks on every call, then, only while the first-open flag is unset,
     * decides the dimension column layout from the stored role before attaching this plugin as the
     * grid's bind-data listener.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Both toolbars route their clicks to itemClick, which handles add, delete and dimension
        // setting.
        addItemClickListeners(new String[]{"advcontoolbarap", "toolbarap"});
        this.addManagerEnableParam();
        this.addOrgUnitParam(ORGUNIT);
        this.addApprovalUserIdParam();
        this.addOrgUnitParam(ORG);
        // The manager, entry user and alternate user pickers all receive the shared user-list
        // custom parameters.
        WorkflowUserUtil.showUsersAddCustomParam(this.getView(), new String[]{MANAGER, USER, ALTERNATEUSER});

        if(WfUtils.isEmpty(this.getPageCache().get(ISFIRSTOPEN))){
            BaseShowParameter parameter =  (BaseShowParameter) this.getView().getFormShowParameter();
            Object pkId = parameter.getPkId();
            // A form with no pk is a new role with no saved dimensions, so all four dimension
            // display columns are hidden. The early return also skips attaching this plugin as the
            // entry grid's bind-data listener on this path.
            if(WfUtils.isNullObject(pkId)){
                this.getPageCache().put(ISFIRSTOPEN, Boolean.FALSE.toString());
                this.getView().setVisible(Boolean.FALSE,SHOWVALUEDIMENSION1,SHOWVALUEDIMENSION2,SHOWVALUEDIMENSION3,SHOWVALUEDIMENSION4);
                return;
            }
            if (BillOperationStatus.ADDNEW.equals(parameter.getBillStatus())) {
                getPageCache().put(ISCOPY, Boolean.TRUE.toString());
            }

            // Loads only the roledimension property of the stored role, enough to rebuild the
            // column layout; a missing role leaves the layout untouched.
            RoleEntity obj = (RoleEntity) this.getRepositoryService().findEntityById(Long.valueOf(String.valueOf(pkId)), FORM_ID, ROLEDIMENSION);
            if(!WfUtils.isNullObject(obj)) {
                String roleDimension = obj.getRoleDimension();
                if(WfUtils.isNotEmptyString(roleDimension)) {
                    Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(roleDimension);
                    // When the configuration carries no isOrgFieldEnable entry, the org, full-name
                    // and include-subordinate columns stay visible.
                    Boolean isOrgFieldEnable = (Boolean) Optional.ofNullable(dimensionInfos.get("isOrgFieldEnable")).orElseGet(() -> true);
                    getView().setVisible(isOrgFieldEnable, ORG, FULLNAME,INCLUDADMINSUB);

                    List<RoleDimension> rd = (List<RoleDimension>) dimensionInfos.get(WFDIMENSIONSLIST);
                    // Sets headers for configured slots, caches each slot's entity number and
                    // hides slots beyond the configured count.
                    initDimension(rd);

                } else {
                    this.getView().setVisible(Boolean.FALSE,SHOWVALUEDIMENSION1,SHOWVALUEDIMENSION2,SHOWVALUEDIMENSION3,SHOWVALUEDIMENSION4);
                }
            }

            // Marked after loading, so a failure before this point leaves the flag unset and the
            // layout is attempted again on the next initialize.
            this.getPageCache().put(ISFIRSTOPEN, Boolean.FALSE.toString());
        }

        EntryGrid entry = (EntryGrid) this.getView().getControl(GRID_ROLEENTRY);
        entry.addDataBindListener(this);
    }

    /**
     * 添加 负责人可编辑条件
     */
    private void addManagerEnableParam() {
        // In EDIT status the manager field is locked; other statuses leave it as configured.
        BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
        if (OperationStatus.EDIT.equals(parameter.getStatus())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"manager"});
        }
    }

    /**
     * Shared by the header org unit and the entry org field. Before the picker opens, both get the
     * admin-org view type; only the entry org field also gets an initial function id, filters and
     * root org contributed by other plugins, and its current value preselected. After selection,
     * only the entry org field fills rows, and the cached view type is always discarded.
     */
    private void addOrgUnitParam(String key) {
        BasedataEdit bizUnitF7 = (BasedataEdit) this.getControl(key);
        bizUnitF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
            // The extra setup applies only to the entry org column; the header org unit picker
            // gets only the view-type parameter above.
            if (ORG.equals(key)) {
                listShowParameter.setCustomParam("initOrgFuncId", "01");
                CustomBasedataFilterEvent cbevent = getCustomBasedataFilter(FORM_ORG);
                QFilter customFilter = cbevent.getCustomBasedataFilter();
                if (customFilter != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(customFilter);
                }
                Long customRootOrgId = cbevent.getCustomRootOrgId();
                if (WfUtils.isNotEmpty(customRootOrgId)) {
                    listShowParameter.setCustomParam("initRootOrgId", customRootOrgId);
                }
                // The preselected org comes from the focused grid row; with no org in that row the
                // picker opens with no selection.
                int focusRow = getEntryEntityFocusRow(GRID_ROLEENTRY);
                DynamicObject userDynamicObject = (DynamicObject) this.getModel().getValue(ORG, focusRow);
                if (userDynamicObject == null) {
                    return;
                }
                Long orgId = userDynamicObject.getLong("id");
                listShowParameter.setSelectedRow(orgId);
            }
        });

        bizUnitF7.addAfterF7SelectListener(new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent event) {
                // A focus row of -1 means no grid row is focused, so there is nowhere to write the
                // picked orgs.
                int index = getEntryEntityFocusRow(GRID_ROLEENTRY);
                if (index == -1) {
                    return;
                }
                // The org tree view type the user chose in the picker, read from the page cache;
                // this plugin only reads and then removes it.
                String type = getPageCache().get(ORGF7SELVIEWTREETYPE);
                if (ORG.equals(key)) {
                    ListSelectedRowCollection listSelectedRowCollection = event.getListSelectedRowCollection();

                    // One query loads the full names of all picked orgs not yet cached, so the
                    // per-row updates below can be served from orgFullNames.
                    initOrgFullNameToPageCache(type,listSelectedRowCollection);

                    // Picked orgs fill consecutive rows from the focused one: with focus on row 2
                    // and three orgs picked, rows 2, 3 and 4 are updated.
                    int size = index + listSelectedRowCollection.size();
                    if (type == null) {
                        logger.debug("type cannot be null, if we meeting ,then analysis it");
                    }
                    for (int j = index; j < size; j++) {
                        // With a known view type the row gets that function type and a cached
                        // full-name lookup; without one, updateInfoToEntry probes view 01 and then
                        // 15 against the org structure table.
                        if (type != null) {
                            getModel().setValue(FUNCTION_TYPE, type, j);
                            updateFfullNameByOne(j);
                        } else {
                            updateInfoToEntry(j);
                        }
                    }

                    // Every row whose alternate type is superior gets alternateuser disabled again
                    // after the row updates above.
                    FieldEdit fieldEdit = (FieldEdit)WorkflowRolePlugin.this.getControl(ALTERNATEUSER);
                    DynamicObjectCollection roleEntitys = WorkflowRolePlugin.this.getModel().getEntryEntity(GRID_ROLEENTRY);
                    if(roleEntitys != null && !roleEntitys.isEmpty()){
                        for(int i = 0; i < roleEntitys.size(); i++){
                            String alternateType =  ((DynamicObject)roleEntitys.get(i)).getString(ALTERNATETYPE);
                            if(ALTERNATETYPE_ITEM_SUPERIOR.equals(alternateType)){
                                fieldEdit.setEnable(ALTERNATEUSER,false,i);
                            }
                        }
                    }

                }
                // Removed for both fields, so a view type from this selection cannot leak into the
                // next picker.
                getPageCache().remove(ORGF7SELVIEWTREETYPE);
            }
        });

    }

    /**
     * 触发【系统】的多维度过滤的自定义事件
     * @param number
     * @return
     */
    private CustomBasedataFilterEvent getCustomBasedataFilter(String number){
        // Sends a CustomBasedataFilterEvent through the form's plugin proxy so other plugins on
        // the form can set a filter or root org for the given base-data number, then returns that
        // same event object; callers read getCustomBasedataFilter, which may be null, and
        // getCustomRootOrgId.
        CustomBasedataFilterEvent args = new CustomBasedataFilterEvent(this.getView(), null, null, number);
        FormViewPluginProxy proxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
        proxy.fireCustomEvent(args);
        return args;
    }

    private void addApprovalUserIdParam() {
        // The entry user picker preselects the focused row's current user and adds any custom
        // filter and root org other plugins supply for bos_user.
        BasedataEdit bosUserF7 = (BasedataEdit) this.getControl(USER);
        bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            int focusRow = getEntryEntityFocusRow(GRID_ROLEENTRY);
            DynamicObject dynamicObject = (DynamicObject)getModel().getValue(USER, focusRow);
            if(dynamicObject != null) {
                listShowParameter.setSelectedRow(dynamicObject.getPkValue());
            }
            CustomBasedataFilterEvent cbevent = getCustomBasedataFilter("bos_user");
            QFilter customFilter = cbevent.getCustomBasedataFilter();
            if(customFilter != null){
                listShowParameter.getListFilterParameter().getQFilters().add(customFilter);
            }
            Long customRootOrgId = cbevent.getCustomRootOrgId();
            if (WfUtils.isNotEmpty(customRootOrgId)) {
                listShowParameter.setCustomParam("initRootOrgId", customRootOrgId);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();

        // New roles default the manager to the logged-in user's id.
        model.setValue(MANAGER, RequestContext.get().getUserId());

        // The include-subordinates column stays hidden until the workflow configuration reports
        // its repair step as complete.
        if(!WfConfigurationUtil.isRepairWorkflowRoleIncludeAdminSubComplete()){
            this.getView().setVisible(Boolean.FALSE, INCLUDADMINSUB);
        }
        // Clears the dirty flag so the defaults set above do not count as unsaved edits.
        model.setDataChanged(Boolean.FALSE);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case ITEM_ADD:
                // Opens a multi-select list of enabled users of every external user type, plus any
                // custom filter; the result returns to closedCallBack under the FORM_ID action id.
                ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true, 0);

                ListFilterParameter listFilterParameter = new ListFilterParameter();
                QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
                listFilterParameter.setFilter(qFilter);
                parameter.setListFilterParameter(listFilterParameter);
                parameter.setCustomParam("externalUserType", "all");
                CustomBasedataFilterEvent cbevent = getCustomBasedataFilter("bos_user");
                QFilter customFilter = cbevent.getCustomBasedataFilter();
                if(customFilter != null){
                    parameter.getListFilterParameter().getQFilters().add(customFilter);
                }
                Long customRootOrgId = cbevent.getCustomRootOrgId();
                if(WfUtils.isNotEmpty(customRootOrgId)){
                    parameter.setCustomParam("initRootOrgId",customRootOrgId);
                }
                parameter.setCloseCallBack(new CloseCallBack(this, FORM_ID));
                this.getView().showForm(parameter);
                break;
            case ITEM_DELETE:
                // Deletes every selected row in one call; with nothing selected only the standard
                // "no row selected" tip is shown.
                EntryGrid grid = (EntryGrid) this.getControl(GRID_ROLEENTRY);
                int[] selectRows = grid.getEntryState().getSelectedRows();
                StandardTips view = StandardTips.view(this.getView());
                if (selectRows.length > 0) {
                    this.getModel().deleteEntryRows(GRID_ROLEENTRY, selectRows);
                } else {
                    view.notSelectRow();
                }
                break;
            case SETTING: // 设置维度
                openDimension();
                break;
        }
    }

    /**
     * 打开维度设置
     */
    private void openDimension() {
        // Sends the current configuration string, the role pk and the copy flag to the
        // wf_roledimension modal; its result returns to closedCallBack as "dimensionCallback".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_roledimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(WFDIMENSIONSLIST, this.getModel().getValue(ROLEDIMENSION));
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        parameter.setCustomParam("roleid", baseShowParameter.getPkId());
        parameter.setCustomParam(ISCOPY, this.getPageCache().get(ISCOPY));
        parameter.setCloseCallBack(new CloseCallBack(this, "dimensionCallback"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // Handles, in turn, the user picker (FORM_ID), the dimension-setting dialog and the four
        // per-slot value pickers; any other action id is ignored.
        if (FORM_ID.equalsIgnoreCase(evt.getActionId()) ) {
           ListSelectedRowCollection lsrc = (ListSelectedRowCollection)evt.getReturnData();
           if(lsrc == null || lsrc.isEmpty()){
               return;
           }
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_user");
            DynamicObject[] dos = null;
            List<Long> selectedIds = new ArrayList<>();
           for(ListSelectedRow row: lsrc){
               selectedIds.add((Long)row.getPrimaryKeyValue());
           }
           // Users are loaded from cache in one call; when none load, no rows are added.
           Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(selectedIds.toArray(),type);
           if(map == null || map.size() == 0){
               return;
           }
           // When some ids failed to load, the result is rebuilt in selection order and those ids
           // are skipped. When all ids loaded, the map's own iteration order is used instead.
           if(map.size() != selectedIds.size()){
               List<DynamicObject> newDos = new ArrayList<>(selectedIds.size());
               for(int i = 0; i < selectedIds.size(); i++){
                   DynamicObject loaded = map.get(selectedIds.get(i));
                   if(loaded != null){
                       newDos.add(loaded);
                   }
               }
               dos = newDos.toArray(new DynamicObject[0]);
           }else{
               dos =  map.values().toArray(new DynamicObject[0]);
           }
            IDataModel model = this.getModel();
            // New rows are appended after the existing ones: with 3 rows and 2 picked users, rows
            // 3 and 4 are created and filled.
            int oldRowCount = model.getEntryRowCount(GRID_ROLEENTRY);
            model.batchCreateNewEntryRow(GRID_ROLEENTRY, dos.length);
            EntryGrid grid = (EntryGrid) this.getControl(GRID_ROLEENTRY);
            List<Long> pkValueList = new ArrayList<>(dos.length);
            for (int i = 0; i < dos.length; i++) {
                // Focus moves to each new row before its values are set, because the USER branch
                // of propertyChanged clears the user position in the focused row.
                grid.getEntryState().setFocusRow(oldRowCount + i);
                model.setValue(USER, dos[i].get("id"), oldRowCount + i);
                DynamicObjectCollection doc = (DynamicObjectCollection)dos[i].get("entryentity");
                Long orgId = null;
                Long pkValue = null;
                String fullname =null;
                // Only non-part-time job entries are used; when a user has several, the last one
                // read supplies the org, structure id and full name.
                for(DynamicObject d : doc){
                    if(!d.getBoolean("ispartjob")){
                        orgId = (Long) d.get("dpt.id");
                        DynamicObject os = (DynamicObject) d.get("orgstructure");
                        if(os != null) {
                            pkValue = (Long)os.getPkValue();
                        }
                        Object osFullname = d.get("orgstructure.fullname");
                        if(osFullname != null) {
                            fullname = osFullname.toString();
                        }
                    }
                }
                // With no org structure on the job entry, the admin org structure of the
                // department supplies the structure id and full name.
                if(pkValue == null && WfUtils.isNotEmpty(orgId)) {
                    DynamicObject structure = QueryServiceHelper.queryOne("bos_adminorg_structure", "id,fullname", new QFilter[]{new QFilter("org", "=", orgId)});
                    if(structure != null) {
                        pkValue = structure.getLong("id");
                        fullname = structure.getString("fullname");
                    }
                }
                // The list stays aligned with the new rows, holding null where no structure was
                // found, so the function-type loop below can walk it by position.
                pkValueList.add(pkValue);
                // The ORG branch of propertyChanged may write a full name for this row; setting
                // fullname afterwards keeps the value derived from the user's job.
                model.setValue("org", orgId,oldRowCount + i);
                model.setValue("fullname", fullname,oldRowCount + i);
                // Imported users default to the superior alternate type, which has no designated
                // alternate user, so that column is disabled.
                model.setValue(ALTERNATETYPE,ALTERNATETYPE_ITEM_SUPERIOR,oldRowCount+i);
                FieldEdit fieldEdit = (FieldEdit)this.getControl(ALTERNATEUSER);
                fieldEdit.setEnable(ALTERNATEUSER,false,oldRowCount + i);
            }
            Map<Long, Long> pkValueToViewIdMap = new HashMap<>();
            // Each structure's view id becomes the function type of every row sharing that
            // structure id; rows with a null or unmatched id get a null function type, and when
            // nothing loads no function types are written.
            DynamicObject[] orgs = BusinessDataServiceHelper.load(pkValueList.toArray(), EntityMetadataCache.getDataEntityType(BOS_ORG_STRUCTURE));
            if (orgs != null && orgs.length > 0) {
                for (int i = 0; i < orgs.length; i++) {
                    Long functionType = Long.valueOf(orgs[i].get("view.id").toString());
                    pkValueToViewIdMap.put((Long)orgs[i].get("id"), functionType);
                }
                int i = 0;
                for (Long pKValue : pkValueList) {
                    Long functionType = pkValueToViewIdMap.get(pKValue);
                    model.setValue(FUNCTION_TYPE, functionType,oldRowCount + i++);
                }
            }
            // Drops the focus and selection set during the loop.
            grid.clearEntryState();
        } else if("dimensionCallback".equalsIgnoreCase(evt.getActionId())) {
            Object data = evt.getReturnData(); // 返回的角色维度配置
            if(WfUtils.isNotEmptyString(data)){
                Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos((String)data);
                Boolean isOrgFieldEnable = (Boolean) Optional.ofNullable(dimensionInfos.get("isOrgFieldEnable")).orElseGet(() -> true);
                getView().setVisible(isOrgFieldEnable, ORG, FULLNAME,INCLUDADMINSUB);
                // Replaces the include-subordinate visibility set on the line above with the org
                // flag combined with the repair-complete check.
                getView().setVisible(isOrgFieldEnable && WfConfigurationUtil.isRepairWorkflowRoleIncludeAdminSubComplete(), INCLUDADMINSUB);
                List<RoleDimension> rdList = (List<RoleDimension>)dimensionInfos.get(WFDIMENSIONSLIST);
                if(!WfUtils.isNullObject(rdList)){
                    dimensionSettingCloseCallBack(rdList);
                }
                // The configuration is written only after dimensionSettingCloseCallBack has read
                // the old configuration from the model to snapshot the existing values.
                this.getModel().setValue(ROLEDIMENSION, data);
            }
        } else if("dimensionclosecallback1".equalsIgnoreCase(evt.getActionId()) ||
                "dimensionclosecallback2".equalsIgnoreCase(evt.getActionId()) ||
                "dimensionclosecallback3".equalsIgnoreCase(evt.getActionId()) ||
                "dimensionclosecallback4".equalsIgnoreCase(evt.getActionId())){ // 维度值变更

            // The last character of the action id is the slot digit: "dimensionclosecallback3"
            // gives '3' and so the dimension3, numberdimension3, showvaluedimension3 and
            // mulilangdimension3 columns.
            char dimensionIndex = evt.getActionId().charAt(evt.getActionId().length()-1); // 维度1-4
            String dimensionId = "dimension" + dimensionIndex;
            String numberDimension = "numberdimension" + dimensionIndex;
            String showvaluedimension = "showvaluedimension" + dimensionIndex;
            String mulilangdimension = "mulilangdimension" + dimensionIndex;

            dimensionValueCloseCallback(evt, dimensionId, numberDimension,showvaluedimension,mulilangdimension);

        }
    }

    /**
     * Writes the first picked record into one dimension slot of the focused row: id, number and
     * name come from the picker row, and the multilingual name from the base-data record itself.
     */
    private void dimensionValueCloseCallback(ClosedCallBackEvent evt, String dimension,
                                             String numberDimension, String showvaluedimension, String mulilangdimension) {
        if(WfUtils.isNotEmptyString(evt.getReturnData())){
            int index = getEntryEntityFocusRow(GRID_ROLEENTRY);
            ListSelectedRowCollection collection = (ListSelectedRowCollection)evt.getReturnData();
            if(!collection.isEmpty()) {
                ListSelectedRow row = collection.get(0);
                this.getModel().setValue(dimension, row.getPrimaryKeyValue(), index);
                this.getModel().setValue(numberDimension, row.getNumber(), index);
                this.getModel().setValue(showvaluedimension,row.getName(),index);

                // The entity number was cached by initDimension under the slot's dimension index
                // key.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), (String)this.getPageCache().get(dimension));
                BasedataEntityType basedataEntityTaype = (BasedataEntityType)obj.getDataEntityType();
                String nameProperty = basedataEntityTaype.getNameProperty();

                ILocaleString mulilangDimensionValue;
                try {
                    // The name property may be localized, a plain string or another type; each
                    // case becomes an ILocaleString, and any exception falls back to an empty
                    // LocaleString so the column is still set.
                    if(obj.get(nameProperty) instanceof ILocaleString) {
                        mulilangDimensionValue = obj.getLocaleString(nameProperty);
                    } else if(obj.get(nameProperty) instanceof String) {
                        mulilangDimensionValue = new LocaleString((String)obj.get(nameProperty));
                    } else {
                        mulilangDimensionValue = new LocaleString(obj.get(nameProperty) == null ? "" : obj.get(nameProperty).toString());
                    }
                }catch(Exception e){
                    this.logger.error("field type parse is error.");
                    mulilangDimensionValue = new LocaleString();
                }
                this.getModel().setValue(mulilangdimension, mulilangDimensionValue, index);
            }
        }
    }

    /**
     * 初始化本地维度信息
     * @param rd
     */
    private void initDimension(List<RoleDimension> rd) {
        // Shows a display column and sets its header for each configured dimension, caches the
        // entity number under the dimension's index, and names missing entities in one error.
        // Slots are hidden by count, not by index: with two dimensions configured, slots 3 and 4
        // are hidden whatever indexes the two dimensions use.
        EntryGrid entry = (EntryGrid) this.getControl(GRID_ROLEENTRY);
        int i = 0;
        StringBuilder delNumber = new StringBuilder();
        for(RoleDimension di:rd){
            String index = di.getIndex();
            char dimensionIndex = index.charAt(index.length()-1);
            this.getView().setVisible(Boolean.TRUE, SHOWVALUEDIMENSION + dimensionIndex);
            i++;
            DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(di.getEntityNumber());
            // A dimension whose entity no longer exists keeps its column, headed "dimension N
            // deleted", and is not cached, so clicking it reports missing metadata.
            if(WfUtils.isNullObject(dynObject)){
                entry.setColumnProperty(SHOWVALUEDIMENSION + dimensionIndex, "header",
                        new LocaleString(String.format(ResManager.loadKDString("维度%s被删除", "WorkflowRolePlugin_5",
                                "bos-wf-formplugin", new Object[0]),dimensionIndex)));
                // Numbers are joined with "、"; the trailing separator is cut off when the
                // notification text is built.
                delNumber = delNumber.append(di.getEntityNumber()).append("、");
                continue;//实体不存在则标记该维度已删除
            }
            DynamicObjectType type = dynObject.getDynamicObjectType();
            String entityId = di.getEntityNumber();
            entry.setColumnProperty(SHOWVALUEDIMENSION + dimensionIndex,"header", type.getDisplayName());
            this.getPageCache().put(index,entityId);
        }
        if(delNumber.length() != 0){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("number为“%s”的元数据不存在，请调整维度设置。","WorkflowRolePlugin_6",
                    "bos-wf-formplugin",new Object[0]),delNumber.substring(0, delNumber.length()-1)));
        }
        for(; i < 4; i++){
            int index = i + 1;
            this.getView().setVisible(Boolean.FALSE, SHOWVALUEDIMENSION + index);
        }
    }

    /**
     * The snapshot must be taken before initDimension and the new configuration replace the old
     * layout, so the values can then be remapped by entity number.
     */
    private void dimensionSettingCloseCallBack(List<RoleDimension> rd) {
        List<Map<String, Map<String, Object>>> temp = getDimensionsTempValue();
        initDimension(rd);
        moveDimension(temp, rd);
    }

    /**
     * For each row, every new dimension whose entity number was in that row's snapshot receives
     * the old values in its new slot. If bos_user was in slot 1 and is now in slot 2, row values
     * move from dimension1 to dimension2 and slot 1 is cleared unless another dimension fills it.
     */
    private void moveDimension(List<Map<String, Map<String, Object>>> temp, List<RoleDimension> rd) {
        int i = 0;
        int index = 1;
        for(Map<String, Map<String, Object>> data:temp){
            Set<Character> filled = new HashSet<>(4);
            for(RoleDimension di:rd){
                char dimensionIndex = di.getIndex().charAt(di.getIndex().length()-1);
                if(data.containsKey(di.getEntityNumber())) {
                    Map<String, Object> dimensionMap =  data.get(di.getEntityNumber());
                    this.getModel().setValue(DIMENSION + dimensionIndex,dimensionMap.get(DIMENSION),i);
                    this.getModel().setValue(SHOWVALUEDIMENSION + dimensionIndex,dimensionMap.get(SHOWVALUEDIMENSION),i);
                    this.getModel().setValue(NUMBERDIMENSION + dimensionIndex,dimensionMap.get(NUMBERDIMENSION),i);
                    this.getModel().setValue(MULILANGDIMENSION + dimensionIndex,dimensionMap.get(MULILANGDIMENSION),i);
                    filled.add(dimensionIndex);
                }
            }
            // Slots that received no matched dimension value are cleared.
            for(; index <= 4; index++){
                // Character.forDigit turns 1-4 into '1'-'4' to match the slot characters collected
                // in filled.
                if(filled.contains(Character.forDigit(index, 10))){
                    continue;
                }
                this.getModel().setValue(DIMENSION + index,null,i);
                this.getModel().setValue(SHOWVALUEDIMENSION + index,null,i);
                this.getModel().setValue(NUMBERDIMENSION + index,null,i);
                this.getModel().setValue(MULILANGDIMENSION + index,null,i);
            }
            // The slot counter restarts for the next row, and the row index advances with the
            // snapshot list, which was built in row order.
            index = 1;
            i++;
        }
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        addMoveFlagToCache();
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        addMoveFlagToCache();
    }

    /**
     * Puts "moveFlag" = "true" once; later moves leave it unchanged.
     */
    private void addMoveFlagToCache() {
        if(this.getPageCache().get("moveFlag") != null){
            return;
        }
        this.getPageCache().put("moveFlag","true");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        super.propertyChanged(pca);
        String prop = pca.getProperty().getName();
        // The alternate user editor is fetched up front because several branches toggle its
        // per-row enable state.
        FieldEdit fieldEdit = (FieldEdit)this.getControl(ALTERNATEUSER);
        switch (prop){
            case ALTERNATETYPE:
                ChangeData[] changeData = pca.getChangeSet();
                if(changeData == null || changeData.length == 0){
                    return;
                }
                // Only the first change is read, and its row index is used to clear
                // alternateuser.
                if(ALTERNATETYPE_ITEM_SUPERIOR.equals(changeData[0].getNewValue())){
                    int rowIndex = changeData[0].getRowIndex();
                    this.getModel().setValue(ALTERNATEUSER,null,rowIndex);
                    fieldEdit.setEnable(ALTERNATEUSER,false,changeData[0].getRowIndex());
                }else if(ALTERNATETYPE_ITEM_DESIGNATEDPERSON.equals(changeData[0].getNewValue())){
                    fieldEdit.setEnable(ALTERNATEUSER,true,changeData[0].getRowIndex());
                }else if(StringUtils.isBlank(changeData[0].getNewValue())) {
                    int rowIndex = changeData[0].getRowIndex();
                    this.getModel().setValue(ALTERNATEUSER,null,rowIndex);
                    fieldEdit.setEnable(ALTERNATEUSER,false,changeData[0].getRowIndex());
                }
                break;

            case USER:
                // A user change can reset row state, so every row whose alternate type is superior
                // has alternateuser disabled again.
                DynamicObjectCollection roleEntitys = this.getModel().getEntryEntity(GRID_ROLEENTRY);
                if(roleEntitys != null && !roleEntitys.isEmpty()) {
                    for(int i = 0;i < roleEntitys.size();i++) {
                        String alternateType = ((DynamicObject)roleEntitys.get(i)).getString(ALTERNATETYPE);
                        if(ALTERNATETYPE_ITEM_SUPERIOR.equals(alternateType)) {
                            fieldEdit.setEnable(ALTERNATEUSER, false, i);
                        }
                    }
                }
                // The position picker is filtered by the row's user (see beforeF7Select), so a
                // user change clears the position in the focused row.
                this.getModel().setValue(USERPOSITION,null,getEntryEntityFocusRow(GRID_ROLEENTRY));
                break;
            case SHOWVALUEDIMENSION1:
            case SHOWVALUEDIMENSION2:
            case SHOWVALUEDIMENSION3:
            case SHOWVALUEDIMENSION4:
                char dimensionIndex = prop.charAt(prop.length()-1);
                int roleIndex = getEntryEntityFocusRow(GRID_ROLEENTRY);
                // Clearing the shown text of a slot in the focused row also clears that slot's id,
                // number and multilingual name, so no hidden value remains.
                if(WfUtils.isEmptyString(pca.getChangeSet()[0].getNewValue()) && roleIndex >= 0) {
                    this.getModel().setValue(DIMENSION + dimensionIndex, null, roleIndex);
                    this.getModel().setValue(NUMBERDIMENSION + dimensionIndex, null, roleIndex);
                    this.getModel().setValue(MULILANGDIMENSION + dimensionIndex, null, roleIndex);
                }
                break;
            // 变更组织时刷新fullname
            case ORG:
                ChangeData[] datas = pca.getChangeSet();
                // Only a single-row org change refreshes the function type, include-subordinate
                // flag and full name here; multi-row changes from the org picker are handled in
                // afterF7Select.
                if(datas.length == 1){
                    updateInfoToEntry(datas[0].getRowIndex());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the orgFullNames map, not the page cache, for the given view and picked orgs. Nothing
     * is done without a view type or picked rows, and orgs already cached are skipped.
     */
    private void initOrgFullNameToPageCache(String functionType,ListSelectedRowCollection listSelectedRowCollection) {
        this.getModel().getEntryEntity(GRID_ROLEENTRY);
        // 过滤掉已缓存的组织
        if(listSelectedRowCollection != null && !listSelectedRowCollection.isEmpty() && !WfUtils.isEmptyString(functionType)){
            List<Long> orgIds = new ArrayList<>(listSelectedRowCollection.size());
            for(ListSelectedRow listSelectedRow:listSelectedRowCollection){
                Long orgId = (Long) listSelectedRow.getPrimaryKeyValue();
                String orgFullName =   orgFullNames.get(String.format("%s_*_%s", functionType, orgId));
                if(WfUtils.isNotEmpty(orgFullName)){
                    continue;
                }
                orgIds.add(orgId);
            }
            if(orgIds.isEmpty()){
                return;
            }

            // One query covers all uncached orgs for the view; orgs with no structure row under
            // the view stay uncached.
            QFilter qFilter1 = new QFilter("view", "=", Long.valueOf(functionType));
            QFilter qFilter2 = new QFilter("org", "in", orgIds);
            QFilter[] qFilter = new QFilter[] {qFilter1, qFilter2};
            DynamicObject[] orgStructures = BusinessDataServiceHelper.load(BOS_ORG_STRUCTURE,"view,org,fullname",qFilter);
            for(DynamicObject orgStructure:orgStructures){
                long orgId = orgStructure.getLong("org_id");
                String orgFullName = orgStructure.getString("fullname");
                // An empty full name is stored as the string "null" so the entry counts as cached,
                // since isNotEmpty rejects empty strings.
                orgFullName = WfUtils.isEmpty(orgFullName) ? "null":orgFullName;
                orgFullNames.put(String.format("%s_*_%s", functionType, orgId), orgFullName);
            }
        }
    }

    /**
     * Snapshots, per row in row order, the four values of each dimension in the model's current
     * configuration keyed by entity number. With no configuration the list of dimensions is empty
     * and each row's map is empty.
     */
    private List<Map<String, Map<String, Object>>> getDimensionsTempValue() {
        List<RoleDimension> rd = new ArrayList<>(4);
        String oldRoleDimension = (String)this.getModel().getValue(ROLEDIMENSION);
        if(WfUtils.isNotEmpty(oldRoleDimension)){
            Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(oldRoleDimension);
            rd = (List<RoleDimension>)dimensionInfos.get(WFDIMENSIONSLIST);
        }
        List<Map<String, Map<String, Object>>> temp = new ArrayList<>(4);
        int size = this.getModel().getEntryRowCount(GRID_ROLEENTRY);
        for(int i = 0; i < size; i++){
            Map<String, Map<String, Object>> tempMap = new HashMap<>(4);
            for(RoleDimension di:rd){
                char dimensionIndex = di.getIndex().charAt(di.getIndex().length()-1);
                Map<String, Object> dimensionMap = new HashMap<>(4);
                dimensionMap.put(DIMENSION, this.getModel().getValue(DIMENSION + dimensionIndex,i));
                dimensionMap.put(SHOWVALUEDIMENSION, this.getModel().getValue(SHOWVALUEDIMENSION + dimensionIndex,i));
                dimensionMap.put(NUMBERDIMENSION, this.getModel().getValue(NUMBERDIMENSION + dimensionIndex,i));
                dimensionMap.put(MULILANGDIMENSION, this.getModel().getValue(MULILANGDIMENSION + dimensionIndex,i));
                tempMap.put(di.getEntityNumber(), dimensionMap);
            }
            temp.add(tempMap);
        }

        return temp;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save is checked; when an org unit is set and canDoOperation rejects its id, the
        // save is cancelled with the not-admin message.
        if(args.getSource() instanceof Save){
            Object orgObj = getModel().getValue(ORGUNIT);
            if(null != orgObj){
                Object orgId = ((DynamicObject)orgObj).getPkValue();
                if(!canDoOperation((Long)orgId)){
                    args.cancel = true;
                    this.getView().showErrorNotification(WFMultiLangConstants.getNotAdminForOperation());
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        if (evt.getSource() instanceof Save) {
            if (evt.getOperationResult().isSuccess()) {
                // The first saved pk becomes the key of the change log entry.
                String baseFormId = evt.getOperationResult().getSuccessPkIds().get(0).toString();
                // A role id cached by an earlier save is put back as the form's pk before the log
                // is written.
                if(StringUtils.isNotBlank(this.getView().getPageCache().get("roleId"))){
                    ((BaseShowParameter)this.getView().getFormShowParameter()).setPkId(Long.valueOf(this.getView().getPageCache().get("roleId")));
                }
                BaseChangeLogsUtil.addBaseLog(this.getView(), "role", FORM_ID, baseFormId, new IBaseChangeLogCallBack() {
                    @Override
                    public JSONArray getModelArray() {
                        return getViewModelArray();
                    }
                });
                // After the first save of a new role the form still has no pk, so the model id is
                // cached for the next save.
                if(StringUtils.isBlank(((BaseShowParameter) this.getView().getFormShowParameter()).getPkId()) && StringUtils.isNotBlank(getModel().getValue("id"))){
                    this.getView().getPageCache().put("roleId",String.valueOf(getModel().getValue("id")));
                }

                String newRoleDimension = (String)this.getModel().getValue(ROLEDIMENSION);
                ((IPageCache) this.getView().getService(IPageCache.class)).put(ROLEDIMENSION, newRoleDimension);
                BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
                Boolean isCopy = WfUtils.isEmpty(this.getPageCache().get(ISCOPY)) ? Boolean.FALSE :
                        Boolean.valueOf(this.getPageCache().get(ISCOPY));
                // New roles and saved copies skip the reference prompt, which applies only to an
                // existing role.
                if (WfUtils.isNullObject(parameter.getPkId()) || isCopy) {
                    return;
                }
                QFilter vFilter = new QFilter("value", "in", parameter.getPkId());
                QFilter tFilter = new QFilter("type", "=", "workflowRole");
                // When base-data reference records of type workflowRole point at this role, they
                // are listed in a modal.
                if (QueryServiceHelper.exists("wf_basedatarefrecord", new QFilter[] { vFilter, tFilter })) {
                    ListFilterParameter filterParameter = new ListFilterParameter();
                    List<QFilter> qFilters = new ArrayList<>(2);
                    qFilters.add(vFilter);
                    qFilters.add(tFilter);
                    filterParameter.setQFilters(qFilters);
                    ListShowParameter lsp = new ListShowParameter();
                    lsp.setCaption(ResManager.loadKDString("工作流角色引用记录","WorkflowRolePlugin_3",
                            "bos-wf-formplugin",new Object[0]));
                    lsp.setBillFormId("wf_basedatarefrecord");
                    lsp.getOpenStyle().setShowType(ShowType.Modal);
                    lsp.setListFilterParameter(filterParameter);
                    lsp.setFormId("wf_basedatarefrecordmodal");
                    this.getView().showForm(lsp);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The logged-in user id is parsed as a long for the admin and permission checks below.
        long userId = Long.parseLong(RequestContext.get().getUserId());

        if (WfAdminUtil.controlBtnByAdmin(userId)) { // 超管无法保存角色
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"btn_save"});
        }

        Object orgUnit = this.getModel().getValue(ORGUNIT);
        if (orgUnit instanceof DynamicObject) {
            DynamicObject org = (DynamicObject) orgUnit;
            // The org unit field is locked when the user may not operate on the current org unit.
            if (!WfAdminUtil.canDoOperation(userId, (Long) org.getPkValue())) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{ORGUNIT});
            }
        }

        // 新建时负责人为当前登录用户
        if (WfUtils.isNullObject(this.getModel().getValue(MANAGER))) {
            this.getModel().setValue(MANAGER, RequestContext.get().getUserId());
        }

        // 没有”设置维度”权限的人员，则不可见该按钮
        Boolean dimensionSetPermission = PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac", "wf_role", "26UV+S4A=VRY");
        // The dimension-setting button is shown only when the specific permission check passes.
        this.getView().setVisible(dimensionSetPermission, SETTING);

        int count = this.getModel().getEntryRowCount(GRID_ROLEENTRY);
        for(int i = 0; i < count; i++){
            for(int j = 1; j <= 4; j++){
                // Each non-empty multilingual dimension value replaces the shown text with its
                // value in the current locale.
                if(WfUtils.isNotEmptyString(this.getModel().getValue(MULILANGDIMENSION + j,i))){
                    OrmLocaleValue localeValue = (OrmLocaleValue)this.getModel().getValue(MULILANGDIMENSION + j,i);
                    this.getModel().setValue(SHOWVALUEDIMENSION + j, localeValue.getLocaleValue(),i);
                }
            }
        }
        String oldRoleDimension = (String)this.getModel().getValue(ROLEDIMENSION);
        ((IPageCache) this.getView().getService(IPageCache.class)).put(ROLEDIMENSION, oldRoleDimension);
        // Registers, as the change-log baseline, the same row snapshot builder that
        // afterDoOperation uses after saving.
        BaseChangeLogsUtil.putBaseModelCache(this.getView(), "role", new IBaseChangeLogCallBack() {
            @Override
            public JSONArray getModelArray() {
                return getViewModelArray();
            }
        });

        // Dimension values and full names are refreshed from current base data before the dirty
        // flag is cleared, since both write to the model.
        refreshSystemDimension();
        setFullNameToUserList();

        /**
         *  只是赋值了DataEntityState BasicProperty
         */
        getModel().setDataChanged(false);
    }

    /**
     * Refreshes every configured dimension slot across all rows; with no configuration nothing is
     * changed.
     */
    private void refreshSystemDimension() {
        String oldRoleDimension = (String)this.getModel().getValue(ROLEDIMENSION);
        if(WfUtils.isNotEmpty(oldRoleDimension)){
            Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(oldRoleDimension);
            List<RoleDimension> rdList = (List<RoleDimension>)dimensionInfos.get(WFDIMENSIONSLIST);
            for(RoleDimension rd:rdList){
                refreshSingleDimension(rd);
            }
        }
    }

    /**
     * Groups rows by stored id when it is set and not "0", otherwise by stored number, and clears
     * the slot in rows that have neither. For example, rows 0 and 2 with id 100 and row 1 with
     * number A01 give the id map {100: [0, 2]} and the number map {A01: [1]}.
     */
    private void refreshSingleDimension(RoleDimension rd) {
        int count = this.getModel().getEntryRowCount(GRID_ROLEENTRY);
        String index = rd.getIndex();
        char dimensionIndex = index.charAt(index.length()-1);
        Map<Object, List<Integer>>  numberMapDimension = new HashMap<>(count);
        Map<Object, List<Integer>>  idMapDimension = new HashMap<>(count);
        for(int i = 0; i < count; i++){
            Object idDimension = this.getModel().getValue(DIMENSION + dimensionIndex,i);
            if(WfUtils.isNotEmptyString(idDimension) && !"0".equals(idDimension)){
                List<Integer> indexList =  idMapDimension.containsKey(idDimension) ?
                        idMapDimension.get(idDimension) : new ArrayList<>(1);
                indexList.add(i);
                idMapDimension.put(idDimension, indexList);
            } else {
                Object numberDimension = this.getModel().getValue(NUMBERDIMENSION + dimensionIndex, i);
                if(WfUtils.isNotEmptyString(numberDimension)){
                    List<Integer> indexList = numberMapDimension.containsKey(numberDimension) ?
                            numberMapDimension.get(numberDimension) : new ArrayList<>(1);
                    indexList.add(i);
                    numberMapDimension.put(numberDimension, indexList);
                } else {
                    this.getModel().setValue(DIMENSION + dimensionIndex, null, i);
                    this.getModel().setValue(NUMBERDIMENSION + dimensionIndex, null, i);
                    this.getModel().setValue(MULILANGDIMENSION + dimensionIndex, null, i);
                    this.getModel().setValue(SHOWVALUEDIMENSION + dimensionIndex, null, i);
                }
            }

        }
        refreshSingleDimensionValue(rd, numberMapDimension,idMapDimension);
    }

    /**
     * Reloads the referenced records and rewrites id, number and names in the grouped rows; every
     * row not written by a loaded record, including rows whose reference no longer exists, has the
     * slot cleared. If the dimension entity is gone, the slot is cleared in all rows.
     */
    private void refreshSingleDimensionValue(RoleDimension rd, Map<Object, List<Integer>> numberMapDimension,Map<Object, List<Integer>>  idMapDimension) {
        if(numberMapDimension.isEmpty() && idMapDimension.isEmpty()){
            return;
        }
        String entityNumber = rd.getEntityNumber();
        String index = rd.getIndex();
        char dimensionIndex = index.charAt(index.length()-1);

        DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
        int count = this.getModel().getEntryRowCount(GRID_ROLEENTRY);
        if(WfUtils.isNullObject(dynObject)){
            for(int i = 0; i < count; i++){
                this.getModel().setValue(DIMENSION + dimensionIndex, null, i);
                this.getModel().setValue(NUMBERDIMENSION + dimensionIndex, null, i);
                this.getModel().setValue(MULILANGDIMENSION + dimensionIndex, null, i);
                this.getModel().setValue(SHOWVALUEDIMENSION + dimensionIndex, null, i);
            }
        } else {
            BasedataEntityType basedataEntityTaype = (BasedataEntityType)dynObject.getDataEntityType();
            String numberProperty = basedataEntityTaype.getNumberProperty();
            String nameProperty = basedataEntityTaype.getNameProperty();
            QFilter qFilter = null;
            if(!idMapDimension.isEmpty()){
                Set<Object> keySet = idMapDimension.keySet();
                // For entities with a long primary key the ids are converted to Long so the "in"
                // filter compares like with like.
                if(basedataEntityTaype.getPrimaryKey() instanceof LongProp){
                    Set<Long> idSet = new HashSet<>(keySet.size());
                    for(Object key : keySet){
                        idSet.add(Long.valueOf(key.toString()));
                    }
                    qFilter = new QFilter("id","in", idSet);
                }else{
                    qFilter = new QFilter("id","in", keySet);
                }
            }
            if(!numberMapDimension.isEmpty()){
                if(qFilter == null){
                    qFilter = new QFilter(numberProperty,"in", numberMapDimension.keySet());
                }else {
                    // The id and number conditions are OR-ed so one load returns records found by
                    // either.
                    qFilter.or(new QFilter(numberProperty,"in", numberMapDimension.keySet()));
                }
            }
            List<Integer> valueList = new ArrayList<>(count);
            DynamicObject[]  dimensionDymObject = BusinessDataServiceHelper.load(entityNumber, String.format("%s,%s",numberProperty,nameProperty),
                    new QFilter[]{qFilter});
            for(DynamicObject obj : dimensionDymObject){
                Object pkValue = obj.getPkValue();
                Object number = obj.get(numberProperty);
                ILocaleString name = obj.getLocaleString(nameProperty);

                List<Integer> list =  new ArrayList<>();
                // A record is matched to rows first by its pk in string form, then by its number.
                if(idMapDimension.containsKey(pkValue.toString())){
                    list = idMapDimension.get(pkValue.toString());
                } else if(numberMapDimension.containsKey(number)){
                    list = numberMapDimension.get(number);
                }


                for(int i : list){
                    this.getModel().setValue(DIMENSION + dimensionIndex, pkValue, i);
                    this.getModel().setValue(NUMBERDIMENSION + dimensionIndex, number, i);
                    this.getModel().setValue(MULILANGDIMENSION + dimensionIndex, name, i);
                    this.getModel().setValue(SHOWVALUEDIMENSION + dimensionIndex, name.getLocaleValue(), i);
                    valueList.add(i);
                }

            }

            for(int i = 0; i < count; i++){
                if(!valueList.contains(i)){
                    this.getModel().setValue(DIMENSION + dimensionIndex, null, i);
                    this.getModel().setValue(NUMBERDIMENSION + dimensionIndex, null, i);
                    this.getModel().setValue(MULILANGDIMENSION + dimensionIndex, null, i);
                    this.getModel().setValue(SHOWVALUEDIMENSION + dimensionIndex, null, i);
                }
            }

        }
    }

    /**
     * Collects, per row, the org id and its function type, with a null org and function type 1 for
     * rows without an org, and a function type of 0 turned into 1. The full names are then read in
     * one batch query and written back row by row; rows without an org get an empty full name.
     */
    private void setFullNameToUserList() {
        IDataModel model = this.getModel();
        List<DynamicObject> entities = model.getEntryEntity(GRID_ROLEENTRY);
        Long functionType = 0l;
        DynamicObject row = null;
        DynamicObject org = null;
        Long orgId = 0l;

        List<Long> functionTypeList = new ArrayList<>();
        List<Long> orgIdList = new ArrayList<>();

        for(int i = 0; i < entities.size(); i++) {
            row = entities.get(i);
            functionType = Long.valueOf(row.get(FUNCTION_TYPE).toString());

            org = (DynamicObject) row.get(ORG);
            if(org == null) {
                orgIdList.add(null);
                functionTypeList.add(1l);
            } else {
                functionType = getFunctionType(row, functionType, i);
                orgId = (Long) org.getPkValue();
                orgIdList.add(orgId);
                functionTypeList.add(functionType);
            }
        }

        if(functionTypeList.isEmpty() || orgIdList.isEmpty()){
            return;
        }

        Map<String, String> fullNameMap = batchGetFullName(functionTypeList, orgIdList);
        // When no structure matches, existing full names are left unchanged.
        if(fullNameMap == null) {
            return;
        }

        for(int i = 0; i < entities.size(); i++) {
            if(orgIdList.get(i) == null) {
                this.getModel().setValue(FULLNAME, "", i);
                continue;
            }

            // A row whose view and org pair was not found gets a null full name.
            String fullName = fullNameMap.get(functionTypeList.get(i) + "_" + orgIdList.get(i));
            this.getModel().setValue(FULLNAME, fullName, i);
        }

    }

    /**
     * Re-reads the row so the function type just set by the caller is used for the cached
     * full-name lookup.
     */
    private void updateFfullNameByOne(int index) {

        DynamicObject row = this.getModel().getEntryRowEntity(GRID_ROLEENTRY, index);
        updateInfoToEntry(row,index);
    }

    /**
     * Looks up the org in view 01 and, when nothing is found there, in view 15. The row's function
     * type is set to the view used only when it is empty or 0. The include-subordinate checkbox is
     * checked and editable, and isAdminOrg is true in the row's param JSON, only when view 01
     * matched. The full name comes from the first result, or is empty when neither query returned
     * a row.
     */
    private void updateInfoToEntry(int index){
        DynamicObject row = this.getModel().getEntryRowEntity(GRID_ROLEENTRY, index);
        DynamicObject org = (DynamicObject) row.get(ORG);
        if(org == null){
            return;
        }
        Long tmpFunctionType = Long.valueOf("01");
        Long orgId = (Long) org.getPkValue();
        QFilter f1 = new QFilter("view", "=", Long.valueOf("01"));
        QFilter f2 = new QFilter("org", "=", orgId);
        QFilter f = f1.and(f2);
        DynamicObjectCollection collection = QueryServiceHelper.query(BOS_ORG_STRUCTURE, "fullname", new QFilter[] { f });
        if(collection == null || collection.isEmpty()){
            QFilter f3 = new QFilter("view", "=", Long.valueOf("15"));
            QFilter f4 = new QFilter("org", "=", orgId);
            QFilter ff = f3.and(f4);
            collection = QueryServiceHelper.query(BOS_ORG_STRUCTURE, "fullname", new QFilter[] { ff });
            tmpFunctionType = Long.valueOf("15");
        }
        if(getModel().getValue(FUNCTION_TYPE,index) == null || (Long)getModel().getValue(FUNCTION_TYPE,index) == 0l){
            this.getModel().setValue(FUNCTION_TYPE, tmpFunctionType, index);
        }

        Map<String, Object> params = WfUtils.isNotEmptyString(this.getModel().getValue(PARAM, index)) ?
                (Map<String, Object>) SerializationUtils.fromJsonString((String) this.getModel().getValue(PARAM, index), Map.class)
                : new HashMap<>(1);
        FieldEdit fieldEdit = (FieldEdit)this.getControl(INCLUDADMINSUB);
        if(!Long.valueOf("01").equals(tmpFunctionType)) {
            this.getModel().setValue(INCLUDADMINSUB, Boolean.FALSE,index);
            fieldEdit.setEnable(INCLUDADMINSUB, Boolean.FALSE,index);
            params.put(ISADMINORG,Boolean.FALSE);
        } else {
            this.getModel().setValue(INCLUDADMINSUB, Boolean.TRUE, index);
            fieldEdit.setEnable(INCLUDADMINSUB, Boolean.TRUE, index);
            params.put(ISADMINORG, Boolean.TRUE);
        }
        this.getModel().setValue(PARAM, SerializationUtils.toJsonString(params), index);

        // The first result gives the full name; when neither query returned a row, the full name
        // is cleared.
        String fullname = collection == null || collection.isEmpty() ? "" : ((DynamicObject)collection.get(0)).getString(FULLNAME);
        this.getModel().setValue(FULLNAME,fullname,index);
    }

    /**
     * Uses the row's function type, with 0 replaced by 1, and the orgFullNames cache; rows without
     * an org are left unchanged.
     */
    private void updateInfoToEntry(DynamicObject row, int index) {
        Long functionType = (Long)row.get(FUNCTION_TYPE);
        DynamicObject org = (DynamicObject) row.get(ORG);
        if(org == null){
            return;
        }
        Long orgId = (Long)org.getPkValue();
        functionType = getFunctionType(row,functionType,index);
        String fullname = getFfullname(functionType,orgId);

        this.getModel().setValue(FULLNAME, fullname, index);
    }

    /**
     * A function type of 0 is replaced by 1 in both the model and the passed row object, so
     * callers reading either see the same value.
     */
    private Long getFunctionType(DynamicObject row, Long functionType,int index){
        if(functionType == 0L){
            functionType = 1L;
            this.getModel().setValue(FUNCTION_TYPE, functionType, index);
            row.set(FUNCTION_TYPE, functionType);
        }
        return functionType;
    }

    /**
     * A cached "null" is returned as an empty string. On a miss the structure row is read through
     * the cache and its full name stored; an empty result is stored as an empty string, which the
     * isNotEmpty check treats as absent, so such pairs are queried again on each call.
     */
    private String getFfullname(Long functionType,long orgId){
        String orgFullName =   orgFullNames.get(String.format("%s_*_%s", functionType, orgId));
        if(WfUtils.isNotEmpty(orgFullName)) {
            return "null".equals(orgFullName) ? "":orgFullName;
        }
        QFilter qFilter1 = new QFilter("view", "=", functionType);
        QFilter qFilter2 = new QFilter(ORG, "=", orgId);
        QFilter[] qFilter = new QFilter[] {qFilter1, qFilter2};
        DynamicObject orgStructure = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_STRUCTURE,"fullname",qFilter);
        orgFullName = orgStructure != null ? orgStructure.getString(FULLNAME) : "";
        orgFullNames.put(String.format("%s_*_%s", functionType, orgId), orgFullName);
        return orgFullName;
    }

    /**
     *  查询fullname 和函数类型与对应的index
     * @param functionTypeList function type
     * @param orgIdList org id list
     * @return
     */
    private Map<String, String> batchGetFullName(List<Long> functionTypeList,
                                                 List<Long> orgIdList) {
        // Filters on the distinct views and the distinct orgs separately, so the result can hold
        // pairs no row uses. Keys are view + "_" + org, for example "1_1001", matching the lookup
        // in setFullNameToUserList; null is returned when no row is found.
        QFilter filter1 = new QFilter("view", "in", functionTypeList.stream().distinct().collect(Collectors.toList()));
        QFilter filter2 = new QFilter("org", "in", orgIdList.stream().distinct().collect(Collectors.toList()));
        DynamicObjectCollection collection;
        Map<String, String> fullnameMap = null;
        collection = QueryServiceHelper.query(BOS_ORG_STRUCTURE, "fullname,view,org", new QFilter[] { filter1, filter2 });
        if(collection != null && !collection.isEmpty()){
            fullnameMap = new HashMap<>(collection.size());
            DynamicObject orgStructure = null;
            for(int i = 0; i < collection.size(); i++) {
                orgStructure = (DynamicObject) collection.get(i);
                fullnameMap.put(orgStructure.getLong("view") + "_" + orgStructure.getLong("org"), orgStructure.getString(FULLNAME));
            }
        }

        return fullnameMap;
    }

    /**
     * 构造角色分录的变更日志数据
     * @return JSONArray
     */
    private JSONArray getViewModelArray() {
        // Builds one JSON object per entry row for the change log: row id, role type (default
        // "user"), org name, the member's name under the role-type key, alternate type and user,
        // position, the four multilingual dimension values unless dimension recording is turned
        // off, and the include-subordinate flag.
        JSONArray arr = new JSONArray();
        String roleType = (String)Optional.ofNullable(this.getModel().getValue(ROLETYPE)).orElseGet(() -> USER);
        DynamicObjectCollection collection = this.getModel().getEntryEntity(GRID_ROLEENTRY);
        for(DynamicObject dynamicObject : collection){
            JSONObject roleEntry = new JSONObject();
            roleEntry.put("id", dynamicObject.getPkValue());
            roleEntry.put("roleType", roleType);

            DynamicObject org = dynamicObject.getDynamicObject(ORG);
            if (org != null) {
                String orgName = org.getLocaleString("name").getLocaleValue();
                // When the name has no value in the current locale, the whole locale string's text
                // is used.
                orgName = orgName == null ? org.getLocaleString("name").toString() : orgName;
                roleEntry.put(ORG, orgName);
            }

            // Position-type roles log the approval position, and every other role type logs the
            // user.
            DynamicObject obj = APPROVALPOSITION.equals(roleType) ? dynamicObject.getDynamicObject(APPROVALPOSITION)
                    : dynamicObject.getDynamicObject(USER);
            Optional.ofNullable(obj).ifPresent(x -> {
                ILocaleString objName = x.getLocaleString("name");
                String name = WfUtils.isEmpty(objName) ? "" : objName.toString();
                roleEntry.put(roleType, name);
            });
            roleEntry.put("type", dynamicObject.getString(ALTERNATETYPE));

            DynamicObject alternateuser = dynamicObject.getDynamicObject(ALTERNATEUSER);
            roleEntry.put(ALTERNATEUSER, alternateuser!=null?alternateuser.getLocaleString("name").getLocaleValue():"");

            DynamicObject userPosition = dynamicObject.getDynamicObject(USERPOSITION);
            roleEntry.put(USERPOSITION, userPosition != null?userPosition.getLocaleString("position").getLocaleValue():"");
            if(!WfConfigurationUtil.closeDimensionRecord()) {
                ILocaleString mulilangdimension1 = dynamicObject.getLocaleString("mulilangdimension1");
                if(!WfUtils.isNullObject(mulilangdimension1)) {
                    roleEntry.put(DIMENSION1, mulilangdimension1);
                } else {
                    roleEntry.put(DIMENSION1, null);
                }

                ILocaleString mulilangdimension2 = dynamicObject.getLocaleString("mulilangdimension2");
                if(!WfUtils.isNullObject(mulilangdimension2)) {
                    roleEntry.put(DIMENSION2, mulilangdimension2);
                } else {
                    roleEntry.put(DIMENSION2, null);
                }

                ILocaleString mulilangdimension3 = dynamicObject.getLocaleString("mulilangdimension3");
                if(!WfUtils.isNullObject(mulilangdimension3)) {
                    roleEntry.put(DIMENSION3, mulilangdimension3);
                } else {
                    roleEntry.put(DIMENSION3, null);
                }

                ILocaleString mulilangdimension4 = dynamicObject.getLocaleString("mulilangdimension4");
                if(!WfUtils.isNullObject(mulilangdimension4)) {
                    roleEntry.put(DIMENSION4, mulilangdimension4);
                } else {
                    roleEntry.put(DIMENSION4, null);
                }
            }
            roleEntry.put(INCLUDADMINSUB, dynamicObject.getBoolean(INCLUDADMINSUB));
            arr.add(roleEntry);
        }
        return arr;
    }

    /**
     * Returns the grid's focus row, which is -1 when no row is focused.
     */
    private int getEntryEntityFocusRow(String entryEntityName) {
        EntryGrid grid = (EntryGrid) this.getControl(entryEntityName);
        return grid.getEntryState().getFocusRow();
    }

    /**
     * Clicking a dimension display cell opens the picker for that slot's cached entity, with a
     * callback action ending in the slot digit; when no entity is cached, an error names the slot.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        switch(key){
            case SHOWVALUEDIMENSION1:
            case SHOWVALUEDIMENSION2:
            case SHOWVALUEDIMENSION3:
            case SHOWVALUEDIMENSION4:
                char dimensionIndex = key.charAt(key.length()-1);
                String number = this.getPageCache().get(DIMENSION + dimensionIndex);
                if(WfUtils.isNotEmpty(number)){
                    openDimensionSelection(number,"dimensionclosecallback"+dimensionIndex);
                }else{
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("维度“%s”的元数据不存在，请调整维度设置。","WorkflowRolePlugin_7",
                            "bos-wf-formplugin",new Object[0]),dimensionIndex));
                }
                break;
            default:
                break;
        }
    }

    // 维度弹框选择
    private void openDimensionSelection(String number, String closeCallbackNumber) {
        // Opens a single-select modal list whose type depends on the entity: a user tree for
        // bos_user, an admin-org list for bos_org, and a plain list for anything else. The custom
        // root org applies only to the first two, and the custom filter to all three.
        Boolean isMultiSelect = Boolean.FALSE;
        ListShowParameter showParameter = null;
        CustomBasedataFilterEvent cbevent = getCustomBasedataFilter(number);
        Long customRootOrgId = cbevent.getCustomRootOrgId();
        if("bos_user".equals(number)){
            showParameter = WfCustomReportRelationUtil.createShowListForm(number, isMultiSelect,
                    BasedataFormListType.BOS_USERTREELISTF7.getNumber());
            if(WfUtils.isNotEmpty(customRootOrgId)){
                showParameter.setCustomParam("initRootOrgId", customRootOrgId);
            }
        }else if(FORM_ORG.equals(number)){
            showParameter = WfCustomReportRelationUtil.createShowListForm(number, isMultiSelect,
                    BasedataFormListType.BOS_ADMINORGLISTF7.getNumber());
            if(WfUtils.isNotEmpty(customRootOrgId)){
                showParameter.setCustomParam("initRootOrgId", customRootOrgId);
            }
        }else{
            showParameter = WfCustomReportRelationUtil.createShowListForm(number, isMultiSelect,
                    BasedataFormListType.BOS_LISTF7.getNumber());
        }
        QFilter customFilter = cbevent.getCustomBasedataFilter();
        if(customFilter != null){
            showParameter.getListFilterParameter().getQFilters().add(customFilter);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack( this, closeCallbackNumber);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The four dimension display fields need click listeners so that click opens their
        // pickers.
        this.addClickListeners(SHOWVALUEDIMENSION1, SHOWVALUEDIMENSION2,SHOWVALUEDIMENSION3,SHOWVALUEDIMENSION4);

        BasedataEdit userPositionBasedata = (BasedataEdit) this.getControl(USERPOSITION);
        // This plugin's beforeF7Select restricts the position picker to the focused row's user.
        userPositionBasedata.addBeforeF7SelectListener(this);
        userPositionBasedata.addBasedataFuzzySearchListener(event -> {
            List<Object> queryData = event.getQueryData();
            if (CollectionUtils.isEmpty(queryData)) {
                return;
            }
            List<Long> ids = new ArrayList<>(queryData.size());
            // The first item of each fuzzy-search result is taken as the position id.
            for (Object detail : queryData) {
                List<Object> detailItems = (List<Object>)detail;
                ids.add(Long.valueOf(detailItems.get(0).toString()));
            }
            QFilter idFilter = new QFilter("id", "in", ids);
            QFilter[] filters = new QFilter[] { idFilter };
            // The results are rebuilt from bos_userposition in ascending id order as [id,
            // position, position/org]; for position "Manager" in org "Sales" the third item is
            // "Manager/Sales", and the plain position is kept when either part is blank.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("biz.bos_userposition.queryDataSet",
                    "bos_userposition", "id,org.name org,position", filters, "id asc")) {
                queryData.clear();
                for (Row positionObj : dataSet) {
                    List<Object> detailItems = new ArrayList<>(3);
                    detailItems.add(positionObj.getString("id"));
                    String  position = positionObj.getString("position");
                    detailItems.add(position);
                    String orgName = positionObj.getString("org");
                    if (StringUtils.isNotBlank(position) && StringUtils.isNotBlank(orgName)) {
                        position = position + "/" + orgName;
                    }
                    detailItems.add(position);
                    queryData.add(detailItems);
                }
            }
        });

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Without a user in the focused row the picker is cancelled; the message shows the row
        // 1-based, so focus row 0 is reported as row 1.
        int focusRow = getEntryEntityFocusRow(GRID_ROLEENTRY);
        DynamicObject userDynamicObject = (DynamicObject)getModel().getValue(USER, focusRow);
        if(userDynamicObject == null){
            beforeF7SelectEvent.setCancel(true);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行未选择人员，无法选择职位。",
                    "WorkflowRolePlugin_4", "bos-wf-formplugin", new Object[0]),focusRow + 1));
            return;
        }
        List<QFilter> qFilter =  new ArrayList<>();
        Long userId = userDynamicObject.getLong("id");
        qFilter.add(new QFilter("user.id", "=", userId));

        beforeF7SelectEvent.setCustomQFilters(qFilter);
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Only imported records that carry both a dimension configuration and entry rows have
        // their dimension values resolved.
        super.initImportData(e);
        List<Map<String, Object>> dataList = e.getSourceDataList();
        for(Map<String, Object> sourceData : dataList){
            if(sourceData.containsKey(ROLEDIMENSION) && sourceData.containsKey(GRID_ROLEENTRY)){
                refreshSingleRoleImportData(sourceData);
            }
        }
    }

    /**
     * Runs the per-dimension resolution for each dimension in the imported configuration; an empty
     * configuration is skipped.
     */
    private void refreshSingleRoleImportData(Map<String, Object> sourceData) {
        String roleDimension = sourceData.get(ROLEDIMENSION).toString();
        if(WfUtils.isNotEmpty(roleDimension)){
            Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(roleDimension);
            List<RoleDimension> rdList = (List<RoleDimension>)dimensionInfos.get(WFDIMENSIONSLIST);
            for(RoleDimension rd:rdList){
                refreshSingleDimensionImportData(rd, sourceData);
            }
        }
    }

    /**
     * Groups imported rows by their number for this slot, so each distinct number is resolved
     * once; for example, rows 0 and 3 with number A01 give {A01: [0, 3]}.
     */
    private void refreshSingleDimensionImportData(RoleDimension rd,Map<String, Object> sourceData) {
        JSONArray roleentry = (JSONArray)sourceData.get(GRID_ROLEENTRY);
        int count = roleentry.size();
        String index = rd.getIndex();
        char dimensionIndex = index.charAt(index.length()-1);
        Map<String, List<Integer>>  numberMap =  new HashMap<>();
        for(int i = 0; i < count; i++){
            Object role = roleentry.get(i);
            if(WfUtils.isJSONObject(role)){
                JSONObject roleObj = JSONObject.parseObject(role.toString());
                if(roleObj.containsKey(NUMBERDIMENSION + dimensionIndex)){
                    String numberDimension = roleObj.getString(NUMBERDIMENSION + dimensionIndex);
                    if(WfUtils.isNotEmptyString(numberDimension)){
                        List<Integer> indexList = numberMap.containsKey(numberDimension) ?
                                numberMap.get(numberDimension) : new ArrayList<>(1);
                        indexList.add(i);
                        numberMap.put(numberDimension, indexList);
                    } else {
                        roleObj.put(DIMENSION + dimensionIndex, null);
                        roleObj.put(MULILANGDIMENSION + dimensionIndex, null);
                    }
                }
            }
        }
        refreshSingleDimensionValueImportData(rd, numberMap,roleentry);
    }

    /**
     * Loads the slot's entity records by number, writes id, number and multilingual name into the
     * matching rows, and clears the slot in rows whose number was not found; if the entity itself
     * is gone, every grouped row is cleared.
     */
    private void refreshSingleDimensionValueImportData(RoleDimension rd,
                                                       Map<String, List<Integer>> numberMap, JSONArray roleentry) {
        if(numberMap.isEmpty()){
            return;
        }
        String entityNumber = rd.getEntityNumber();
        String index = rd.getIndex();
        char dimensionIndex = index.charAt(index.length()-1);
        DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
        if(WfUtils.isNullObject(dynObject)){
            for(List<Integer> value : numberMap.values()) {
                for (int i : value) {
                    JSONObject jsonObj = JSONObject.parseObject(roleentry.get(i).toString());
                    jsonObj.put(DIMENSION + dimensionIndex, null);
                    jsonObj.put(NUMBERDIMENSION + dimensionIndex, null);
                    jsonObj.put(MULILANGDIMENSION + dimensionIndex, null);
                    roleentry.set(i, jsonObj);
                }
            }
        }else {
            BasedataEntityType basedataEntityTaype = (BasedataEntityType)dynObject.getDataEntityType();
            String numberProperty = basedataEntityTaype.getNumberProperty();
            String nameProperty = basedataEntityTaype.getNameProperty();
            QFilter qFilter = new QFilter(numberProperty,"in", numberMap.keySet());

            DynamicObject[]  dimensionDymObject = BusinessDataServiceHelper.load(entityNumber, String.format("%s,%s",numberProperty,nameProperty),
                    new QFilter[]{qFilter});
            for(DynamicObject obj : dimensionDymObject){
                Object pkValue = obj.getPkValue();
                Object number = obj.get(numberProperty);
                ILocaleString name = obj.getLocaleString(nameProperty);
                if(numberMap.containsKey(number)) {
                    List<Integer> list = numberMap.get(number);
                    for (int i : list) {
                        // Each row is parsed into a new JSONObject, so it is written back with set
                        // to change the array.
                        JSONObject jsonObj = JSONObject.parseObject(roleentry.get(i).toString());
                        jsonObj.put(DIMENSION + dimensionIndex, pkValue);
                        jsonObj.put(NUMBERDIMENSION + dimensionIndex, number);
                        jsonObj.put(MULILANGDIMENSION + dimensionIndex, name);
                        roleentry.set(i, jsonObj);
                    }

                    // Resolved numbers are removed, so the map is left holding only numbers that
                    // matched no record, which the next loop clears.
                    numberMap.remove(number);
                }

            }

            for(List<Integer> value : numberMap.values()) {
                for (int i : value) {
                    JSONObject jsonObj = JSONObject.parseObject(roleentry.get(i).toString());
                    jsonObj.put(DIMENSION + dimensionIndex, null);
                    jsonObj.put(NUMBERDIMENSION + dimensionIndex, null);
                    jsonObj.put(MULILANGDIMENSION + dimensionIndex, null);
                    roleentry.set(i, jsonObj);
                }
            }
        }
    }

    /**
     * For an existing role, the entities of its saved dimensions minus those in the imported
     * configuration must be empty, otherwise the import is cancelled; a saved set {bos_user,
     * bos_org} against an imported {bos_user} leaves bos_org and cancels.
     */
    public void afterImportData(ImportDataEventArgs e) {
        Long id = (Long)e.getSourceData().get("id");
        if(QueryServiceHelper.exists(FORM_ID, id)){
            DynamicObject role = BusinessDataServiceHelper.loadSingle(id,FORM_ID, "roledimension");
            String roleDimension = role.getString("roledimension");
            if(WfUtils.isNotEmpty(roleDimension)){
                Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(roleDimension);
                List<RoleDimension> rdList = (List<RoleDimension>)dimensionInfos.get(WFDIMENSIONSLIST);
                Set<String> entitySet = new HashSet<>(rdList.size());
                for(RoleDimension dimension : rdList){
                    entitySet.add(dimension.getEntityNumber());
                }
                String importDimension = (String)this.getModel().getValue(ROLEDIMENSION);
                Map<String, Object> importDimensionInfos = WfRoleDimensionUtil.getDimensionInfos(importDimension);
                List<RoleDimension> importList = (List<RoleDimension>)importDimensionInfos.get(WFDIMENSIONSLIST);
                for(RoleDimension dimension : importList){
                    entitySet.remove(dimension.getEntityNumber());
                }
                if(!entitySet.isEmpty()){
                    e.addCancelMessage(0,-1,
                            ResManager.loadKDString("引入工作流角色不允许删除已有维度。","WorkflowRolePlugin_8",
                                    "bos-wf-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }

        }
    }

    /**
     * Runs as rows bind, and only tightens editability: include-subordinate is disabled on rows
     * whose param does not hold isAdminOrg true once the repair step is complete, and alternate
     * user is disabled on rows with no alternate type.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();

        if(WfUtils.isNotEmptyForCollection(rows)){
            boolean repairWorkflowRoleIncludeAdminSubComplete = WfConfigurationUtil.isRepairWorkflowRoleIncludeAdminSubComplete();

            rows.forEach(row -> {
                DynamicObject obj = row.getDataEntity();
                if(repairWorkflowRoleIncludeAdminSubComplete) {
                    Map<String, Object> params = WfUtils.isNotEmptyString(obj.getString(PARAM)) ?
                            (Map<String, Object>) SerializationUtils.fromJsonString(obj.getString(PARAM), Map.class)
                            : new HashMap<>(1);
                    if(params.get(ISADMINORG) == null || !(Boolean)params.get(ISADMINORG)) {
                        FieldEdit fieldEdit = (FieldEdit) this.getControl(INCLUDADMINSUB);
                        fieldEdit.setEnable(INCLUDADMINSUB, Boolean.FALSE, row.getRowIndex());
                    }
                }
                if(WfUtils.isEmpty(obj.getString(ALTERNATETYPE))){
                    FieldEdit fieldEdit = (FieldEdit)this.getControl(ALTERNATEUSER);
                    fieldEdit.setEnable(ALTERNATEUSER,Boolean.FALSE,row.getRowIndex());
                }
            });
        }
    }
}
