/*
 * Backs a workflow maintenance form. The click method sends each registered button key to a
 * handler, and each handler reads form fields, calls workflow services, cache helpers or direct
 * SQL, and reports through notifications or by writing back to form fields. The inspect path loads
 * a BpmnModel and reflects over the main process or one chosen flow element. It turns the fields
 * into nested maps of Id, Name and Items, which createTree parses into the tree view. The
 * present-assignee repairs select rows with a single-space assignee inside a day window, rebuild
 * the text from open historic activities, and batch-update base and per-locale tables.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.HasExtensionAttributes;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.basedata.BaseDataRefRecordInitTask;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.service.exectors.RepaireHiCommentExecutor;
import kd.bos.workflow.support.task.RecordRepeatUserNameScheduleTask;

import org.apache.commons.beanutils.PropertyUtils;

public class WorkflowBpmnModelPropertyPlugin extends AbstractWorkflowPlugin implements TreeNodeClickListener{

	/**
	 * Both log and logger are bound to this class, and handlers use them interchangeably.
	 */
	private static Log log = LogFactory.getLog(WorkflowBpmnModelPropertyPlugin.class);
	
	/**
	 * Integer field holding the pass count for removeLog and the JDBC batch size for
	 * removeTaskHandleLog; it must be filled, since the value is unboxed directly.
	 */
	private static final String BATCHNUMBER="batchnums";
	 
	/**
	 * Rows fetched per pass in removeLog; passes stop early when a query returns nothing.
	 */
	private final static String ROWNUMS="rownums";
	
	private final static String BUSINESSKEY="businesskey";
	
	private final static String BTN_REMOVE_EVTLOG="remevtlog";//"移除流转消息";
	
	private final static String BTN_REMOVE_JOBRECORD="remjobrecord";//"移除异步任务";
	
	private final static String BTN_REMOVE_FAILEDJOB="remfailedjob";//"移除失败任务";
	
	private final static String BTN_REMOVE_RUNTIMEDATA="deleteruntimedata";//移除历史运行数据
	
	private final static String BTN_MOVE_TERMINALPROCESSDEADJOBTOFAILEDJOB="deadjobtofailedjob"; //"提交死信任务失败任务表"
	
	private final static String BTN_REMOVE_REMTASKHANDLELOG="remtaskhandlelog"; //移除taskHandleLog
	
	private final static String BTN_REMOVE_DEAD="remdead";//"移除死信任务";
	
	private final static String BTN_DELETEHIUSERINST="deletehiuserinst";
	
	/**
	 * Job type filter for removeLog: it is matched against jobtype for the event log and failed
	 * job entities, and against jobHandlerType for the others.
	 */
	private final static String EVTTYPE="evttype";
	
	private final static String BTN_REFRESH_CACAHE="btnrefreshcache";
	
	private final static String BTN_REPAIREXECUTINGBIZCACHE="repairrunningjobcache";	
	/**
	 * 当前操作对象是对应流程实例
	 */
	private final static String PROCESSINSTANCEID_FIELD = "processinstanceid";
	
	/**
	 * 当前操作对象是对应流程实例
	 */
	private final static String PROCINSTID_FIELD = "procinstid";
	
	/**
	 * Relation lookup fields for showRelationDatas: entity number, numeric bill id and direction
	 * flag as input, then the Base64 and JSON forms of the result as output.
	 */
	private final static String BTN_GETRELATIONDATAS = "getrelationdatas";
	
	private final static String FIELD_RELATIONENTITYNUMBER = "relationentitynumber";
	
	private final static String FIELD_RELATIONBILLID = "relationbillid";
	
	private final static String FIELD_UPLINK = "uplink";
	
	private final static String FIELD_RELATIONDATAS = "relationdatas";
	
	private final static String FIELD_RELATIONJSONDATAS = "relationjsondatas";
	
	//获得缓存值
	private final static String BTN_GET_CACAHE="get";
	
	private final static String BTN_GETSETVALUES_CACAHE="getsetvalues";
	
	private final static String BTN_GETALL_CACAHE="getall";
	
	private static Log logger = LogFactory.getLog(WorkflowBpmnModelPropertyPlugin.class);
	
	//region 常量定义
	//树对象
	private final static String TREEVIEWAP = "treeviewap";
	
	//流程定义对象根
	private final static String BPMNMODEL = "bpmnModel";
	
	//操作对象ID
	private final static String IDS = "ids";
	
	//（操作对象方案ID选项）
	private final static String SCHEMEID = "schemeId";
	
	//（操作对象为流程定义模型）
	private final static String RESOURCEID = "resourceId";
	
	//（操作对象为流程实例）
	private final static String PROCESSINSTANCEID = "processInstanceId";
	
	//（操作对象为流程定义ID）
	private final static String PROCESSDEFITIONID = "processDefinitionId";
	
	//操作对象类型
	private final static String CHOICEID = "choiceid";
	
	//确认按钮
	private final static String CONFIRMBTN = "btnconfirm";		
	
	/**
	 * Cache clearing acts on the same ids and choiceid inputs as the confirm button.
	 */
	private final static String BTNCLEARCACHE = "btnclearcache";
	
	//修复按钮2
	private final static String BTNFIXSCHEMEID = "fixschemeid";
	
	//修复评论
	private final static String REPAIRRECORDS = "repaircomment";
	
	//修复评论开始时间
	private final static String REPAIRCOMMENT_STARTDATE = "startdate";
	
	//修复评论结束时间
	private final static String REPAIRCOMMENT_ENDDATE = "enddate";
	
	//processDelete按钮
	private final static String BTNPROCESSDELETE = "btnprocessdelete";
	
	//fixwithdrawbillid按钮
	private final static String BTNFIXWITHDRAWBILLID = "fixwithdrawbill";
	
	private final static String BTNREPAIRPROCINS = "repairprocins";
	
	private final static String FLEXPANELTREE = "flexpaneltree";
	
	private final static String TASKHANDLELOGREPAIR = "repairtaskhandlelog";
	
	/**
	 * The cachekey field holds a cache key for the cache tools and an entity number for the
	 * executing-job cache repairs.
	 */
	private final static String TEXT_CACHEVALUE = "cachevalue";
	private final static String TEXT_CACHEKEY = "cachekey";
	private final static String BTN_REMOVESPCACHE = "removespcache";
	 
	//域常量
    private final static String ITEMS = "Items";
    
    //(SequenceFlow特有的常量)
    private final static String SOURCEFLOWELEMENT = "sourceFlowElement";
    
    private final static String ISINTERRUPTING = "isInterrupting";
    
    private final static String XMLCOLUMNNUMBER = "xmlColumnNumber";
    
    private final static String DATAOUTPUTASSOCIATIONS = "dataOutputAssociations";
    
    private final static String PARENTCONTAINER = "parentContainer";
    
    private final static String IOSPECIFICATION = "ioSpecification";
    
    private final static String TARGETFLOWELEMENT = "targetFlowElement";
    
    private final static String XMLROWNUMBER = "xmlRowNumber";
    
    private final static String EXTENSIONATTRIBUTESIMPL = "extensionAttributesImpl";
    
    /**
     * Format for a tree node label, giving name=value.
     */
    private final static String CLASSEQUAL = "%s=%s";
  //endregion
    
    //region 全局变量
    
    private static String[] propertiesExcludes = {"parentContainer","forkJoinModels","behavior","eventListeners","artifactList",
    											"flowElementMap","dynamicModelPartial","lanes","PROCESSMODE_SKIP","PROCESSMODE_AUTO",
    											"PROCESSMODE_MANUAL","ioSpecification","dataObjects","flowElementList","initiator",
    											"style","resultVariableName","forCompensation","mapExceptions","notExclusive",
    											XMLROWNUMBER,XMLCOLUMNNUMBER,"boundaryEvents","failedJobRetryTimeCycleValue","dataOutputAssociations","dataInputAssociations",
    											DATAOUTPUTASSOCIATIONS,IOSPECIFICATION,ISINTERRUPTING,SOURCEFLOWELEMENT,TARGETFLOWELEMENT,"deleted","updated","inserted","formProperties","waypoints",XMLROWNUMBER,XMLCOLUMNNUMBER};
    
    /**
     * Field names skipped at every level inside getObjectNode; because source, target and parent
     * links are listed, those back references are never expanded there.
     */
    private static String[] objectNodeExcludes = {"initiator","behavior","forkJoinModels","parentContainer",
    		"style","resultVariableName","forCompensation","mapExceptions","notExclusive",
    		XMLROWNUMBER,XMLCOLUMNNUMBER,"boundaryEvents","failedJobRetryTimeCycleValue","dataOutputAssociations","dataInputAssociations",
    		DATAOUTPUTASSOCIATIONS,IOSPECIFICATION,ISINTERRUPTING,SOURCEFLOWELEMENT,TARGETFLOWELEMENT,"deleted","updated","inserted","formProperties","waypoints",XMLROWNUMBER,XMLCOLUMNNUMBER};
	//endregion
    
  	private static final String SEARCHCACHEKEY="searchcachekey";
  	
  	private final static String BTN_SEARCHCACHE="searchcache";

  	private static final String SEARCHCACHEVALUE="searchcachevalue";

  	private final static String BTN_CLEARCACHEFORUSERS="clearcacheforusers";
  	
  	private final static String BTN_CLEARREPEATUSERSDATA="clearrepeatusersdata";
  	private final static String BTN_ADDREPEATUSERSDATA="addrepeatusersdata";
  	
    /**
     * 定义清除缓存的用户名字段。
     */
  	private static final String CLEARCACHEFORUSERSKEY = "muluserids";
  	
  	private final static String BTN_BASEDATA_REF_INIT="initbasedataref";
  	
  	private final static String BIN_UPDATEHITASKPRESENTASSIGEN="updatehitaskpresentassige";
	
  	private final static String BTN_UPDATEEXECUTIONPRESENTASSIGEN="updateexecpresentassigen";
  	
  	private final static String BTN_UPDATEHICOMMENTDATA="updatehicommentdata";
  	
  	private final static String BTN_GENERATEADDRESSJOB="generateaddress";
  	
  	/**
  	 * Key of the button that runs checkMateData; entitynumber, fieldid and result below are its
  	 * input and output fields.
  	 */
  	private final static String CHECKCLICK="checkclick";
  	private static final String ENTITYNUMBER = "entitynumber";
  	private static final String FIELDID = "fieldid";
  	private static final String RESULT = "result";

	
    /**
     * Only keys in this list produce click events, so a new button needs its key here and a case
     * in click.
     */
    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] {CONFIRMBTN,BTNCLEARCACHE,BTNFIXSCHEMEID,BTNPROCESSDELETE,BTNFIXWITHDRAWBILLID,REPAIRRECORDS,BTNREPAIRPROCINS,
				TASKHANDLELOGREPAIR,BTN_REMOVESPCACHE,BTN_GETRELATIONDATAS,BTN_REMOVE_EVTLOG,BTN_REMOVE_DEAD,BTN_REMOVE_JOBRECORD,BTN_REMOVE_FAILEDJOB,BTN_REMOVE_RUNTIMEDATA,
				BTN_REMOVE_REMTASKHANDLELOG,BTN_MOVE_TERMINALPROCESSDEADJOBTOFAILEDJOB,BTN_REFRESH_CACAHE,BTN_GET_CACAHE,BTN_GETSETVALUES_CACAHE,BTN_GETALL_CACAHE,BTN_REPAIREXECUTINGBIZCACHE,BTN_DELETEHIUSERINST,
		    	BTN_SEARCHCACHE,BTN_CLEARCACHEFORUSERS,BTN_BASEDATA_REF_INIT,BIN_UPDATEHITASKPRESENTASSIGEN,CHECKCLICK,BTN_UPDATEEXECUTIONPRESENTASSIGEN,
		    	BTN_UPDATEHICOMMENTDATA,BTN_ADDREPEATUSERSDATA,BTN_CLEARREPEATUSERSDATA,BTN_GENERATEADDRESSJOB});
	}
    
    
	/**
	 * ids and choiceid are read once for every button, though only the process-object handlers use
	 * them; a key without a case does nothing.
	 */
	@Override
	public void click(EventObject evt) {

		Control btnButton = (Control)evt.getSource();

		String key = btnButton.getKey();
		String id = (String) this.getModel().getValue(IDS);
		String choiceid = (String) this.getModel().getValue(CHOICEID);
		
		switch(key){
		//获取对应流程对象并显示
			case CONFIRMBTN:
				this.btnConfirm(id, choiceid);
				break;
		//清除对应流程对象缓存
			case BTNCLEARCACHE:
				this.clearCache(id, choiceid);
				break;	
		//修复SchemeId
			case BTNFIXSCHEMEID:
				this.fixProcInstSchemeIdByProcDefId(id);
				break;
		//流程实例删除
			case BTNPROCESSDELETE:
				this.processDelete(id,choiceid);
				break;
		//回退的单据重复撤回
			case BTNFIXWITHDRAWBILLID:
				this.fixWithDrawBillId(id);
				break;
			case REPAIRRECORDS:
				this.repairComment();
				break;
			case BTN_REMOVESPCACHE:
				this.removeSpecialCache();
				break;
			case BTN_REMOVE_EVTLOG:
				// removeLog pairs each ORM entity, which is used to find primary keys, with the
				// physical table the delete runs on; the two must describe the same rows.
				this.removeLog("wf_eventlogentry", "t_wf_evtlog");
				break;
			case BTN_REMOVE_DEAD:
				this.removeLog("wf_deadletterjob", "t_wf_deadletterjob");
				break;
			case BTN_REMOVE_JOBRECORD:
				this.removeLog("wf_job", "t_wf_jobrecord");
				break;
			case BTN_REMOVE_FAILEDJOB:
				this.removeLog("wf_failedjob", "t_wf_failedjob");
				break;	
			case BTN_REMOVE_RUNTIMEDATA:
				this.removeRuntimeData();
				break;
			case BTN_MOVE_TERMINALPROCESSDEADJOBTOFAILEDJOB:
				this.terminalProcessDeadjobToFailedjob();
				break;
			case BTN_REMOVE_REMTASKHANDLELOG:
				this.removeTaskHandleLog();
				break;
				
			case BTN_REFRESH_CACAHE:
				this.refreshCacheAmount();
				break;
				
			// The three cache-read buttons share one handler that maps the key to a read mode.
			case BTN_GET_CACAHE:
			case BTN_GETSETVALUES_CACAHE:
			case BTN_GETALL_CACAHE:
				this.getCacheValue(key);
				break;
			case BTN_REPAIREXECUTINGBIZCACHE:
				this.repairExecuteRunJobCache();
				break;	
			// Shares the handler of the remove-runtime-data button.
			case BTN_DELETEHIUSERINST:
				this.removeRuntimeData();
				break;
			case BTN_SEARCHCACHE:
				this.searchCache();
				break;
			case BTN_CLEARCACHEFORUSERS:
				this.clearCacheForUsers();
				break;
			// Both repeat-user buttons run RecordRepeatUserNameScheduleTask directly on the
			// request thread rather than through the scheduler; clearing first deletes every row
			// in t_wf_secuserrepeat.
			case BTN_CLEARREPEATUSERSDATA:
				String sql = "delete from t_wf_secuserrepeat";
				DB.execute(DBRoute.workflow, sql);
				RecordRepeatUserNameScheduleTask taskUp = new RecordRepeatUserNameScheduleTask();
				taskUp.updateLatestUserId("");
				this.getView().showTipNotification( "Clear repeat users data success.");
				break;
			case BTN_ADDREPEATUSERSDATA:
				RecordRepeatUserNameScheduleTask task = new RecordRepeatUserNameScheduleTask();
				task.execute();
				this.getView().showTipNotification("Add repeat users data success.");
				break;
			case BTN_BASEDATA_REF_INIT:
				this.initBaseDataRef();
				break;
			case BIN_UPDATEHITASKPRESENTASSIGEN:
				 this.updateHitaskPresentAssigen();
				break;
			case CHECKCLICK:
				 this.checkMateData();
				break;
			case BTN_UPDATEEXECUTIONPRESENTASSIGEN:
				 this.updateExecutionPresentAssigen();
				break;
			case BTN_UPDATEHICOMMENTDATA:
				 this.updateHicommentData();
				break;
			case BTN_GETRELATIONDATAS :
				this.showRelationDatas();
				break;
			case BTN_GENERATEADDRESSJOB :
				this.generateAddressJob();
				break;
		}
	}
	
	/**
	 * Creates process-trigger jobs for the business keys typed in billids. They are ordinary jobs
	 * made through tryTriggerProcess, or, when evtjob is checked, one event dispatch job per key.
	 */
	private void generateAddressJob() {
		String billids =  (String) this.getView().getModel().getValue("billids");
		if(WfUtils.isEmpty(billids)) {
			return;
		}
		// Only the first separator found is used, checked in the order newline, carriage return,
		// comma; for example "11,12" becomes two keys, while a value with no separator stays one
		// key.
		String[] businessKeys = new String[] {billids};
		if(billids.contains("\n")) {
			businessKeys = billids.split("\n");
		}else if(billids.contains("\r")) {
			businessKeys = billids.split("\r");
		}else if(billids.contains(",")) {
			businessKeys = billids.split(",");
		}
		
		// evtjob must hold a value, since it is cast straight to boolean.
		boolean evtJob = (boolean) this.getView().getModel().getValue("evtjob");
		String entityNumber = (String) this.getView().getModel().getValue("billentitynumber");
		String operation = (String) this.getView().getModel().getValue("operation");
		// Non-event path: empty keys, and keys whose business object cannot be loaded, are skipped
		// with a log entry; if none load, no job is created.
		if(!evtJob) {
			List<DynamicObject> dyns = new ArrayList<>(businessKeys.length);
			for(int i = 0 ;i < businessKeys.length; i++) {
				if(!WfUtils.isEmpty(businessKeys[i])) {
					try {
						dyns.add(WfUtils.findBusinessObject(businessKeys[i], entityNumber));
					}catch(Exception e) {
						logger.info("batch abandon process occurred exception: businessKey-{},exception-{}",businessKeys[i],WfUtils.getExceptionStacktrace(e));
					}
				}
			}
			if(dyns.isEmpty()) {
				return;
			}
			// The jobs returned for all loaded objects are inserted in one call, tagged with the
			// operation and entity number.
			List<JobEntity> jobs = this.getRuntimeService().tryTriggerProcess(dyns.toArray(new DynamicObject[dyns.size()]), operation, null,new HashMap<>());
			JobDAO dao = (JobDAO)TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
			 dao.insert(jobs, operation, entityNumber);
		}else {
			// Event path: each key gets its own dispatch job built from event parameters whose
			// eventNumber is entity.operation, e.g. "bill.submit" for entity bill and operation
			// submit.
			ProcessEngineConfigurationImpl impl = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
			EvtJobManager jobManager = impl.getEvtJobManager();
			String eventNumber = String.format("%s.%s", entityNumber,operation);
			
			ORM orm = ORM.create();
			
			for(int i=0;i<businessKeys.length;i++) {
				Map<String,Object> params = new HashMap<String,Object>();
				params.put("eventType", "entityEvent");
				params.put("eventNumber", eventNumber);
				params.put("entityNumber", entityNumber);
				params.put("businesskeys", businessKeys[i]);
				params.put("operation", operation);
				EvtJobEntity job = (EvtJobEntity) jobManager.createEventDispatchJob(params, new HashMap<>());
				job.setBusinessKey(businessKeys[i]);
				// The id is assigned here from the evt_job sequence before the DAO insert.
				job.setId(orm.genLongId("evt_job"));
				EvtJobDAO dao = (EvtJobDAO)TypesContainer.getOrRegisterSingletonInstance(EvtJobDAO.class.getName());
				//取得路由。
		    	String dbRoute = DBRoute.workflow.getRouteKey();
		    	// The workflow route is the default; when an entity number is given, that entity's
		    	// route key is used, so the metadata lookup must succeed for that number.
		    	if(WfUtils.isNotEmpty(entityNumber)) {
		    		MainEntityType entity = (MainEntityType)MetadataServiceHelper.getDataEntityType(entityNumber);
		    		dbRoute = entity.getDBRouteKey(); 
		    	}
		    	
		    	//设置锁定截至时间
				GregorianCalendar gregorianCalendar = new GregorianCalendar();
				// The lock expires one minute after the engine clock's current time, so a job
				// created at 10:00 is locked until 10:01.
				gregorianCalendar.setTime(impl.getClock().getCurrentTime());
				gregorianCalendar.add(GregorianCalendar.MINUTE, 1);
				job.setLockExpirationTime(gregorianCalendar.getTime());
		    	List<EvtJobEntity> jobs = new ArrayList<>(1);
		    	jobs.add(job);
				// Each job is inserted on its own, and an empty entity number is passed when none
				// was given.
				dao.insert(jobs, operation, WfUtils.isEmpty(entityNumber)?"":entityNumber,dbRoute);
			}
		}
	}

	/**
	 * Loads the upstream or downstream link tree of one bill and writes it to two fields, as
	 * Base64 and as JSON; both fields hold "no data" when nothing is linked. The bill id must be
	 * all digits, so "00123" is accepted as 123, while "12a" is rejected before any lookup.
	 */
	private void showRelationDatas() {
		IDataModel model = this.getModel();
		String entityNumber = (String) model.getValue(FIELD_RELATIONENTITYNUMBER);
		String billId = (String) model.getValue(FIELD_RELATIONBILLID);
		boolean isUpLink = Boolean.TRUE.equals(model.getValue(FIELD_UPLINK));
		if(!WfUtils.isEmpty(entityNumber) && !WfUtils.isEmpty(billId) && billId.matches("\\d+")) {
			String data = "no data";
			String jsonData = "no data";
			Long[] billIds = new Long[] {Long.valueOf(billId)};
			try {
				if(isUpLink) {
					Map<Long,BFRowLinkUpNode> ret = BFTrackerServiceHelper.loadBillLinkUpNodes(entityNumber, billIds, false);
					if(ret != null && !ret.isEmpty()) {
						data = SerializationUtils.serializeToBase64(ret);
						jsonData = SerializationUtils.toJsonString(ret);
					}else {
						log.debug(String.format("entityNumber: %s, billId: %s no LinkUpNode.",entityNumber,billId));
					}
				}else {
					Map<Long,BFRowLinkDownNode> ret = BFTrackerServiceHelper.loadBillLinkDownNodes(entityNumber, billIds, false);
					if(ret != null && !ret.isEmpty()) {
						data = SerializationUtils.serializeToBase64(ret);
						jsonData = SerializationUtils.toJsonString(ret);
					}else {
						log.debug(String.format("entityNumber: %s, billId: %s no LinkDownNode.",entityNumber,billId));
					}
				}
				// The fields are written after either branch, so an empty result overwrites
				// earlier output with the placeholder.
				model.setValue(FIELD_RELATIONDATAS, data);
				model.setValue(FIELD_RELATIONJSONDATAS, jsonData);
			}catch(Exception e) {
				// A lookup or serialisation error leaves the fields unchanged and only shows a
				// tip.
				this.getView().showTipNotification(String.format("Failed, %s.",e.getMessage()));
				log.debug(WfUtils.getExceptionStacktrace(e));
			}
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("实体编码和单据ID为空或格式不正确。","WorkflowBpmnModelPropertyPlugin_22", "bos-wf-unittest"));
		}
	}


	/**
	 * Runs the history comment repair synchronously on this request; the executor gets only these
	 * fixed parameters and no form input.
	 */
	private void updateHicommentData() {
		RepaireHiCommentExecutor exe = new RepaireHiCommentExecutor();
		HistoryRepairTaskParam param = new HistoryRepairTaskParam();
		param.setLimitSize(1000);
		param.setTimes(3);
		param.setRequire(new HashMap<>());
		
		exe.execute(param);
	}


	/**
	 * Takes the entity number from the cachekey field and removes the executing-job cache entry of
	 * each business key that getEndRunningJobCache returns for it.
	 */
	private void repairExecuteRunJobCache() {
		WorkflowService service = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
		String entityNumber = (String) this.getModel().getValue(TEXT_CACHEKEY);
		if(WfUtils.isNotEmpty(entityNumber)) {
			List<String> bks = service.getRuntimeService().getEndRunningJobCache(entityNumber);
			if(bks != null &&!bks.isEmpty()) {
				for(String bk : bks) {
					WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(entityNumber, bk);
				}
			}
		}else {
			this.getView().showErrorNotification("entity key must input.");
		}
		
	}

	

	/**
	 * Delegates entirely to scheduleHandleFailedJobs; no form input is read.
	 */
	private void terminalProcessDeadjobToFailedjob() {
		WorkflowService service = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
		service.getRuntimeService().scheduleHandleFailedJobs();
	}
	
	/**
	 * Deletes task handle log rows for comma-separated task ids, using batchnums as the JDBC batch
	 * size. Only pieces made entirely of digits are kept, so "5, 6" keeps 5 and drops " 6".
	 */
	private void removeTaskHandleLog() {
		Integer batchCount=(Integer) this.getModel().getValue(BATCHNUMBER);
		
		List<Object[]> paramsList = new ArrayList<Object[]>();;
		
		String taskids = (String) this.getModel().getValue("taskid");
		// batchnums must be filled and positive, since it is unboxed and compared directly.
		if(batchCount>0&&!WfUtils.isEmpty(taskids)){
			String[] taskidArray = taskids.split(",");
			if(null != taskidArray && taskidArray.length>0){
				 for(int i =0;i<taskidArray.length;i++){
					 if(taskidArray[i].matches("^\\d+$")&&WfUtils.isNotEmpty(taskidArray[i])){
					     paramsList.add(new Long[] { Long.valueOf(taskidArray[i]) });
					 }
				 }
			}
			
			// Locale rows go first because their subquery finds ids through t_wf_taskhandlelog;
			// deleting the parent rows first would leave the locale rows unmatched.
			String batchSql1="DELETE FROM t_wf_taskhandlelog_l WHERE fid in (SELECT fid FROM t_wf_taskhandlelog WHERE FTASKID = ?);";
			WfUtils.executeBatch(batchSql1, paramsList, batchCount);
			
			String batchSql2="DELETE FROM t_wf_taskhandlelog WHERE FTASKID = ?;";
			WfUtils.executeBatch(batchSql2, paramsList, batchCount);
			
			this.getView().showSuccessNotification( ResManager.loadKDString("已删除taskhandlelog表和t_wf_taskhandlelog_l表中的数据。","WorkflowBpmnModelPropertyPlugin_19", "bos-wf-formplugin"));
		}else{
			this.getView().showTipNotification( ResManager.loadKDString("请输入相关参数，所有参数必须填写。","WorkflowBpmnModelPropertyPlugin_8", "bos-wf-formplugin"),3000);
		}
	}
	
	/**
	 * Delegates to deleteFinishedProcessDatas with no form input; two buttons reach it.
	 */
	private void removeRuntimeData() {
		WorkflowService service = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
		service.getHistoryService().deleteFinishedProcessDatas();
	}

	/**
	 * Maps the button to the mode passed to WfCacheHelper.getCacheValue: get is 0, getsetvalues is
	 * 1 and getall is 2. Any exception is shown as a stack trace in the show field instead of a
	 * notification.
	 */
	private void getCacheValue(String method){
		String key =  (String) this.getModel().getValue(TEXT_CACHEKEY);
		Object showText = "";
		try {
			
			if(WfUtils.isEmpty(key)){
				this.getView().showTipNotification( ResManager.loadKDString("请输入要清除缓存的key。","WorkflowBpmnModelPropertyPlugin_1", "bos-wf-formplugin"),3000);
				return;
			}
			int i = 0;
			if(BTN_GETSETVALUES_CACAHE.equals(method)) {
				i = 1;
			}
			else if(BTN_GETALL_CACAHE.equals(method)) {
				i = 2;
			}
			showText = WfCacheHelper.getCacheValue(key,i);
		}catch(Exception e) {
			showText = WfUtils.getExceptionStacktrace(e);
		}
		
		this.getModel().setValue("show", showText);
	}
	
	/**
	 * Shows the number of entries in the engine's process definition cache in the cacheamout
	 * field.
	 */
	private void refreshCacheAmount() {
		ProcessEngineConfigurationImpl cfg=(ProcessEngineConfigurationImpl)ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
		int size = cfg.getProcessDefinitionCache().size();
		
		this.getView().getModel().setValue("cacheamout", size);
	}
	
	
	/**
	 * Deletes rows of one entity that match a business key, in up to batchnums passes of at most
	 * rownums rows each, each pass in its own new transaction. Each pass queries again, so rows
	 * deleted earlier are not found again, and an empty query ends the loop. For example, 3 passes
	 * of 250 rows remove at most 750 rows, and the tip reports the real total.
	 */
	private void removeLog(String entityNumber,String tableName) {
		Integer v = (Integer) this.getModel().getValue(BATCHNUMBER);
		int batchNum = v;
		v = (Integer) this.getModel().getValue(ROWNUMS);
		
		int rowNumPerBatch = v;
		String businesskey = (String) this.getModel().getValue(BUSINESSKEY);
		String evtType = (String) this.getModel().getValue(EVTTYPE);
		
		// All three inputs are required, and zero or negative counts are rejected here.
		if(WfUtils.isEmpty(businesskey) || rowNumPerBatch <=0 || batchNum <=0){
			this.getView().showTipNotification( ResManager.loadKDString("请输入相关参数，所有参数必须填写。","WorkflowBpmnModelPropertyPlugin_8", "bos-wf-formplugin"),3000);
			return;
		} 
		
		// A job type that RuntimeUtil.isRunningJob accepts is refused before any query.
		if(WfUtils.isNotEmpty(evtType) && RuntimeUtil.isRunningJob(evtType)) {
			this.getView().showTipNotification( ResManager.loadKDString("无法删除流转消息。","WorkflowBpmnModelPropertyPlugin_9", "bos-wf-formplugin"),3000);
			return;
		}
		
		long total = 0;
		QFilter[] qFilters = null;
		QFilter bkFilter = new QFilter("businessKey", "=", businesskey);
		QFilter evtTypeFilter = null;
		
		// The event log and failed job entities filter on jobtype and drop the type filter when it
		// is empty; the other entities always filter on jobHandlerType, even with an empty type.
		if("wf_eventlogentry".equalsIgnoreCase(entityNumber) || "wf_failedjob".equalsIgnoreCase(entityNumber)) {
			evtTypeFilter = new QFilter("jobtype", "=",evtType);
			if(WfUtils.isEmpty(evtType)) {
				qFilters = new QFilter[] {bkFilter};
			}else {
				qFilters = new QFilter[] {bkFilter,evtTypeFilter};
			}
		}else {
			evtTypeFilter = new QFilter("jobHandlerType", "=",evtType);
			qFilters = new QFilter[] {bkFilter,evtTypeFilter};
		}
		
		String sql = "";
		// Failed-job rows are deleted only when their channel type is 'yunzhijia', and only such
		// rows are queried, so each pass finds rows it can remove.
		if("wf_failedjob".equalsIgnoreCase(entityNumber)) {
			bkFilter.and(new QFilter("channeltype", "=", "yunzhijia"));
			sql = "delete from "+ tableName+ " where fid =? and fchanneltype = 'yunzhijia' ;";
		}else {
			sql = "delete from "+ tableName+ " where fid =? ";
		}
		
		for (int i = 0; i < batchNum; i++) {
	            TXHandle h = TX.requiresNew();
	            try {
	            	// At most rownums keys are read per pass, using the filters built above.
	            	List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilters, null, rowNumPerBatch);

	            	int billCount = pks.size();
	    			// Keys are deleted in chunks of 100, and j is the ceiling of count/100: 250
	    			// keys give j = 3 and the sublists [0,100), [100,200) and [200,250).
	    			int j = (billCount%100) != 0 ? (billCount/100 + 1):(billCount/100);
	    			for(int x = 0; x<j; x++){
	    				int end = (x+1)*100>billCount?billCount:((x+1)*100);
	    				
	    				List<Object> subList = pks.subList(x*100, end);
	    				List<Object[]> param = new ArrayList<>(subList.size());
	    				for(Object obj:subList) {
	    					Object[] id = {obj};
	    					param.add( id);
	    				}
	    				DB.executeBatch(DBRoute.workflow, sql,param);
	    			}
	            	
	            	total += pks.size();
	            	
	            	// An empty pass ends the loop early, and its transaction is still closed by
	            	// the finally block.
	            	if(pks.isEmpty()) {
	            		break;
	            	}
	            }catch(Exception e) {
	            	// On any error this pass is rolled back and the exception propagates, so
	            	// earlier passes stay committed and no total is shown.
	            	h.markRollback();
	            	logger.debug(WfUtils.getExceptionStacktrace(e));
	            	throw e;
	            }finally {
	            	h.close();
	            }
		}
		
		this.getView().showTipNotification( String.format(ResManager.loadKDString("总共删除了%s条数据。","WorkflowBpmnModelPropertyPlugin_10", "bos-wf-formplugin"),total),3000);
	}
	/**
	 * 移除特定缓存
	 */
	private void removeSpecialCache(){
		String key =  (String) this.getModel().getValue(TEXT_CACHEKEY);
		if(WfUtils.isEmpty(key)){
			this.getView().showTipNotification( ResManager.loadKDString("请输入要清除缓存的key。","WorkflowBpmnModelPropertyPlugin_1", "bos-wf-formplugin"),3000);
			return;
		}
		
		String val = (String) this.getModel().getValue(TEXT_CACHEVALUE);
		
		// With a value, only the comma-separated members are removed from the set under the key,
		// so "a,b" removes a and b; with no value the whole set is removed.
		if(WfUtils.isNotEmpty(val)) {
			if(val.contains(",")) {
				String[] valArr = val.split("\\,");
				WfCacheHelper.removeSetOfSome(key,valArr);
			}else {
				String[] valArr = {val};
				WfCacheHelper.removeSetOfSome(key,valArr);
			}
		}else {
			WfCacheHelper.removeAllSet(key);
		}
		
		this.getView().showTipNotification( ResManager.loadKDString("清除成功！","WorkflowBpmnModelPropertyPlugin_12", "bos-wf-formplugin"),3000);
		
	}
	/**
	 * 确认按钮响应，显示对应bpmnModel对象
	 * @param id
	 * @param choiceid
	 */
	private void btnConfirm(String id,String choiceid){
		try{
			BpmnModel bpmnModel=null;
			// choiceid picks the lookup: a scheme id loads the dynamic config scheme model, a
			// resource id parses the stored designer JSON, and process instance or definition ids
			// go through getBpmnModel with the other argument null. A non-numeric id or a null
			// choice throws and is caught below.
			switch(choiceid){
				case SCHEMEID:
					bpmnModel= this.getManagementService().getDynamicConfigSchemeBpmnModel(Long.valueOf(id));
					break;
				case RESOURCEID:
					String modelJson = this.getRepositoryService().getResourceById(Long.valueOf(id)).getData();
					bpmnModel=DesignerModelUtil.getBpmnModel(modelJson);						
					break;
				case PROCESSINSTANCEID:
					bpmnModel= this.getRepositoryService().getBpmnModel(null,Long.valueOf(id));
					break;
				case PROCESSDEFITIONID:
					bpmnModel= this.getRepositoryService().getBpmnModel(Long.valueOf(id),null);
					break;
			}
			if(bpmnModel!=null){
				this.showBpmnModelProperties(bpmnModel);
			}
			// The tree panel is shown even when no model was found; in that case the tree keeps
			// its earlier content.
			this.getView().setVisible(Boolean.TRUE, new String[] {FLEXPANELTREE});
		}catch(Exception e){
			log.debug(String.format("操作失败！ %s %s", e.getMessage(),WfUtils.getExceptionStacktrace(e)));
			this.getView().showErrorNotification( ResManager.loadKDString("操作失败，请重新选择对应流程方案ID。","WorkflowBpmnModelPropertyPlugin_2", "bos-wf-formplugin"));
		}
	}
	
	/**
	 * 清除对应流程对象缓存
	 * @param id
	 * @param choiceid
	 */
	private void clearCache(String id,String choiceid){
		// Only the scheme and process instance choices clear a cache; the success message is shown
		// for every choice.
		switch(choiceid){
			case SCHEMEID:
				this.getManagementService().removeBPMNModelCacheByScheme(Long.valueOf(id));
				break;
			case PROCESSINSTANCEID:
				this.getManagementService().removeBPMNModelCacheByProcessInstance(Long.valueOf(id));
				break;
		}
		this.getView().showSuccessNotification("SUCCESS!");
	}
	
	/**
	 * 强制删除流程实例
	 * @param processInstanceId
	 * @param choiceid
	 */
	private void processDelete(String processInstanceId,String choiceid){
		// Deletion runs only when the id was chosen as a process instance id.
		if(PROCESSINSTANCEID.equals(choiceid)){
			this.getRepositoryService().deleteAllRuntimeDatasByProcessInstanceId(Long.valueOf(processInstanceId));
			this.getView().showSuccessNotification( ResManager.loadKDString("删除成功！","WorkflowBpmnModelPropertyPlugin_3", "bos-wf-formplugin"));
		}else{
			this.getView().showErrorNotification( ResManager.loadKDString("操作失败，请选择流程实例ID。","WorkflowBpmnModelPropertyPlugin_4", "bos-wf-formplugin"));
		}

	}
	
	/**
	 * 根据流程定义ID修复流程实例对应方案
	 * @param procDefId
	 */
	private void fixProcInstSchemeIdByProcDefId(String procDefId){
		if(WfUtils.isEmpty(procDefId)){
			this.getView().showErrorNotification( ResManager.loadKDString("请输入有效流程定义ID。","WorkflowBpmnModelPropertyPlugin_5", "bos-wf-formplugin"));
			return;
		}
		// The input may list several ids: each piece is trimmed, non-numeric pieces are dropped
		// and duplicates merge in the set, so " 12, x,12" yields {12}. With no valid id nothing
		// runs and no message is shown.
		String[] ids = procDefId.split(",");
		Set<Long> procDefIds = new HashSet<>();
		for(String id : ids){
			id = id.trim();
			if(id.matches("\\d+")){
				procDefIds.add(Long.valueOf(id));
			}
		}
		if(!procDefIds.isEmpty()){
			this.getManagementService().fixProcInstSchemeIdByProcDefId(procDefIds);
			this.getView().showSuccessNotification( ResManager.loadKDString("修复成功！","WorkflowBpmnModelPropertyPlugin_6", "bos-wf-formplugin"));
		}
	}
	

	//修复评论
	private void repairComment(){
		Date startDate =(Date) this.getModel().getValue(REPAIRCOMMENT_STARTDATE);
		Date endDate =(Date) this.getModel().getValue(REPAIRCOMMENT_ENDDATE);
		// Both dates must be filled; the range is passed to repairComment unchanged.
		if(startDate != null && endDate != null){
			this.getTaskService().repairComment(startDate, endDate);
		}else{
			this.getView().showTipNotification( ResManager.loadKDString("请填写开始时间和结束时间。","WorkflowBpmnModelPropertyPlugin_13", "bos-wf-formplugin"),3000);
			return;
		}
	}
	
	private void fixWithDrawBillId(String id){

		// The entity number comes from the cachekey field and the business key from ids. The
		// executing-job cache entry is removed before the message service is re-initialised, and a
		// failure of that step is only logged.
		String entityNumber = (String)this.getView().getModel().getValue(TEXT_CACHEKEY);
		WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(entityNumber, id);
		try {
			ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getMessageService().init();
		}catch(Exception e) {
			logger.debug(e.getMessage());
		}
	}
		
	//显示对应bpmnModel对象下的所有属性
	private void showBpmnModelProperties(BpmnModel bpmnmodel){
		try{
			Map<String, Object> root = new HashMap<>();
			root.put("Id", BPMNMODEL);
			root.put("Name", ResManager.loadKDString("BpmnModel属性","WorkflowBpmnModelPropertyPlugin_7", "bos-wf-formplugin"));
			List<String> o2 = Arrays.asList(propertiesExcludes);
			
			// A non-empty itemid narrows the view to that flow element of the main process; an
			// unknown id falls back to the whole main process.
			String val = (String) this.getView().getModel().getValue("itemid");
			Object obj = bpmnmodel.getMainProcess();
			if(val != null && val.length() >0) {
				obj = bpmnmodel.getMainProcess().getFlowElement(val);
				if(obj == null) {
					obj = bpmnmodel.getMainProcess();
				}	
			}
		 
			// Field names, not getters, drive the tree: every non-static field of the class chain
			// is a candidate, and names in propertiesExcludes are skipped.
			List<Field> fields = getAllFields(obj,obj.getClass());
			
			String fieldName="";
			
			List<Map<String, Object>> rootItems = new ArrayList<>(fields.size());
			root.put(ITEMS,rootItems);
			for(Field field : fields){
				fieldName = field.getName();
				if(o2.contains(fieldName)) {
					continue;
				}
				rootItems.add(getTreeNode(fieldName, obj));
			}
			
			// Any failure while building is rethrown as a KDException, so the tree is replaced
			// only after the whole map has been built.
			createTree(root);
		}catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(),e);
		}		
	}
	
	/**
	 * Builds the node for one property name of obj. Three names are handled specially; the rest
	 * are read as bean properties and passed by the value's runtime type to the map, list, scalar
	 * or object builder. A property that cannot be read, or is null, becomes a leaf labelled
	 * name=null.
	 */
	private static Map<String, Object> getTreeNode(String name, Object obj){
		try{
			Object value = null;
			Map<String, Object> node = new HashMap<>();
			//isSetNextAssignee通过isSetNextAssigneeValue取值
			switch(name){
				// isInterrupting and isSetNextAssignee are read through typed accessors, so obj
				// must then be a StartEvent or a Process respectively, or the cast fails.
				case ISINTERRUPTING:
					StartEvent startEvent= (StartEvent)obj;
					node.put("Id", name);
					node.put("Name", String.format("%s=%s", name,startEvent.isInterrupting()));
					break;
				case "isSetNextAssignee":
					kd.bos.workflow.bpmn.model.Process process= (kd.bos.workflow.bpmn.model.Process)obj;
					node.put("Id", name);
					node.put("Name", String.format("%s=%s", name,process.isSetNextAssigneeValue()));
					break;
				// Extension attributes are rendered as the JSON of getAttributes; objects without
				// them show null.
				case EXTENSIONATTRIBUTESIMPL:
					node.put("Id", name);
					if(obj instanceof HasExtensionAttributes) {
						value = SerializationUtils.toJsonString(((HasExtensionAttributes)obj).getAttributes());
					}
					node.put("Name", String.format("%s=%s", name,value));
					break;
				default:
					try {
						value = PropertyUtils.getProperty(obj, name);
					}catch(Exception e) {
						log.debug(e.getMessage());
					}
					if(value==null){
						node.put("Id", name);
						node.put("Name", String.format("%s=%s", name,value));
						break;
					}
					// A DynamicObject is turned into its JSON string, which then counts as a
					// scalar below.
					if(value instanceof DynamicObject){
						value = SerializationUtils.toJsonString(value);
					}
					Class<?> type = value.getClass();
					boolean isMap = false;
					boolean isList = false;
					// Only interfaces declared directly on the runtime class are checked, so a
					// HashMap or ArrayList is detected, while a class that inherits Map or List
					// without redeclaring it is rendered as an object.
					for(Class<?> itf : type.getInterfaces()) {
						if(Map.class.equals(itf)) {
							isMap = true;
							break;
						}else if(List.class.equals(itf)) {
							isList = true;
							break;
						}
					}
					
					if(isMap){
						return getMapTypeNode(name, (Map<String,Object>)value,type);
					}
					
					if(isList){
						return getListTypeNode(name, (List<Object>)value,type);
					}
					
					// Scalars are the boxed primitives and String, so a Date or enum value falls
					// through to getObjectNode.
					if(isBaseDataTypeForType(type)){
						return getBaseTypeNode(name,value);
					}
					
					return getObjectNode(name,value,type);
			}
			
			return node;
		}catch(Exception e){
			throw new WFException(e.getMessage());
		}
		
	}
	
	/**
	 * Leaf node labelled name=value with an empty Items list.
	 */
	private static Map<String,Object> getBaseTypeNode(String name,Object value){
		Map<String, Object> ret = new HashMap<>();
		
		ret.put("Id", name);
		ret.put("Name", String.format("%s=%s", name, value));
		List<Map<String, Object>> result = new ArrayList<>();
		ret.put(ITEMS, result);
		return ret;
	}
	
	/**
	 * A non-empty list gets a label with the list class and one child per element, with ids
	 * name_0, name_1 and so on. Nulls and scalars become leaves labelled by index, so [5, "a"]
	 * under ids gives ids_0 "0=5" and ids_1 "1=a"; other elements are expanded with getObjectNode.
	 * An empty list yields a leaf with no Items.
	 */
	private static Map<String,Object> getListTypeNode(String name,List<Object> value,Class<?> type){
		try {
		Map<String,Object> node = new HashMap<>();
		
		node.put("Id", name);
		
		if(value.isEmpty()){
			node.put("Name", String.format("%s=[]", name));
			return node;
		}else{
			node.put("Name", String.format("%s=%s", name,type));
		}
		List<Map<String, Object>> items = new ArrayList<>(value.size());
		node.put(ITEMS, items);
		Map<String, Object> child = null;
		int i = 0;
		
		for(Object object : value){
			child = new HashMap<String, Object>();
			child.put("Id", String.format("%s_%s", name,i));
			if(object == null || isBaseDataTypeForObject(object)){
				child.put("Name", String.format("%s=%s", i,object));
			}else{
				log.debug("List: "+name+"  "+object);
				child = getObjectNode(name+"_"+i, object, object.getClass());				
			}
			items.add(child);
			i++;
		}
		
		return node;
		}catch(Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(),e);
		}
	}
	
	/**
	 * Map entries become children whose Id is the entry key. Scalar and null values are shown as
	 * key=value, and other values as key=class name with one nested getObjectNode child. An
	 * expansion failure is logged and leaves that child with an empty Items list.
	 */
	private static Map<String,Object> getMapTypeNode(String name,Map<String,Object> value,Class<?> type){
		Map<String,Object> node = new HashMap<>();
		
		node.put("Id", name);
		
		if(value.isEmpty()){
			node.put("Name", String.format("%s={}", name));
			return node;
		}else{
			node.put("Name", String.format("%s=%s", name,type));
		}
		List<Map<String, Object>> items = new ArrayList<>(value.size());
		node.put(ITEMS, items);
		Map<String, Object> child = null;
		Iterator<Entry<String, Object>> iter = value.entrySet().iterator();
		Entry<String, Object> entry;
		String key;
		Object mapVal = null;
		
		while(iter.hasNext()){
			child = new HashMap<String, Object>();
			entry = iter.next();
			key = entry.getKey();
			mapVal = entry.getValue();
			child.put("Id", key);
			if(mapVal == null || isBaseDataTypeForObject(mapVal)){
				child.put("Name", String.format("%s=%s", key,mapVal));
			}else{
				child.put("Name", String.format("%s=%s", key,mapVal.getClass().getTypeName()));
				List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
  				try {
					children.add(getObjectNode(key, mapVal, mapVal.getClass()));
				} catch (Exception e) {
					log.debug(WfUtils.getExceptionStacktrace(e));
				}
				child.put(ITEMS, children);
			}
			
			items.add(child);
		}
		
		return node;
	}
	
	/**
	 * True for the boxed primitives and String. Because the runtime class is tested, a plain
	 * Object instance also passes, as Object is assignable from each of them.
	 */
	private static boolean isBaseDataTypeForObject(Object obj){
		return obj.getClass().isAssignableFrom(Double.class) 
				|| obj.getClass().isAssignableFrom(Float.class) 
		        || obj.getClass().isAssignableFrom(Character.class) 
		        || obj.getClass().isAssignableFrom(Long.class) 
		        || obj.getClass().isAssignableFrom(Boolean.class) 
		        || obj.getClass().isAssignableFrom(Short.class)
		        || obj.getClass().isAssignableFrom(Byte.class)
		        || obj.getClass().isAssignableFrom(Integer.class)
		        || obj.getClass().isAssignableFrom(String.class);
	}
	
	/**
	 * The same test on a class also passes for supertypes of the listed classes, such as Number,
	 * Object or CharSequence; callers in this class pass runtime classes of values.
	 */
	private static boolean isBaseDataTypeForType(Class<?> type){
		return type.isAssignableFrom(Double.class) 
				|| type.isAssignableFrom(Float.class) 
		        || type.isAssignableFrom(Character.class) 
		        || type.isAssignableFrom(Long.class) 
		        || type.isAssignableFrom(Boolean.class) 
		        || type.isAssignableFrom(Short.class)
		        || type.isAssignableFrom(Integer.class)
		        || type.isAssignableFrom(Byte.class)
		        || type.isAssignableFrom(String.class);
	}
	
	/**
	 * Expands one object into a node labelled name=class, with a child for each readable,
	 * non-excluded field. Scalar values become leaves; other values go to getTreeNode with the
	 * owning object and the field name, which reads the property again and picks the builder by
	 * type. Fields with no readable bean property are only logged.
	 */
	private static Map<String, Object> getObjectNode(String name, Object value, Class<?> type) {
		try{
			Map<String, Object> node = new HashMap<String, Object>();
			
			node.put("Id", name);
			node.put("Name", String.format("%s=%s", name,type));
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			node.put(ITEMS, items);
			Map<String, Object> child;
			List<Field> allFields = getAllFields(value,type);
			
			String fieldName = "";
			List<String> o3 = Arrays.asList(objectNodeExcludes);
			for(Field field : allFields){
				// type is reused for the field's declared type after getAllFields has already used
				// the object's class.
				type = field.getType();
				fieldName = field.getName();
				if(o3.contains(fieldName)){
					continue;
				}
				
			   if(PropertyUtils.isReadable(value, fieldName)
					   ||EXTENSIONATTRIBUTESIMPL.equalsIgnoreCase(fieldName)){
					Object val = null;
					if(value instanceof HasExtensionAttributes && EXTENSIONATTRIBUTESIMPL.equalsIgnoreCase(fieldName)) {
						val = SerializationUtils.toJsonString(((HasExtensionAttributes)value).getAttributes());
					}else {
						val = PropertyUtils.getProperty(value, fieldName);
					}
				    if(val instanceof DynamicObject){
						val = SerializationUtils.toJsonString(val);
				    }
				    //输出边和进入边转为json字符串输出
				    if("incomingFlows".equalsIgnoreCase(fieldName)
				    || "outgoingFlows".equalsIgnoreCase(fieldName)) {
				    	val = SerializationUtils.toJsonString(val);
				    }
				    
				  //输出开始连接器的出入参数
				    if("inMsg".equalsIgnoreCase(fieldName)
				    || "outMsg".equalsIgnoreCase(fieldName)) {
				    	val = SerializationUtils.toJsonString(val);
				    }
					child = new HashMap<String, Object>();
					
					//序列流的出入流程节点和父容器使用ID替代
					boolean isSequenceFlow = SequenceFlow.class.isInstance(value);
					boolean isFlowNode = FlowNode.class.isInstance(value);
					boolean isFlowElement = FlowElement.class.isInstance(value);
					
					if(isSequenceFlow) {
						if(SOURCEFLOWELEMENT.equals(fieldName)
								||TARGETFLOWELEMENT.equals(fieldName)
								||PARENTCONTAINER.equals(fieldName)) {
							child.put("Id", fieldName);
							String number = null;
							if(val instanceof FlowNode) {
								number = ((FlowNode)val).getNumber();
							}else if(val instanceof kd.bos.workflow.bpmn.model.Process) {
								number = ((kd.bos.workflow.bpmn.model.Process)val).getNumber();
							}else if(val != null) {
								number = val.getClass().getName();
							}
							child.put("Name", String.format("%s=%s", fieldName,number));
							items.add(child);
							continue;
						}
					}else if(isFlowElement) {
						if(PARENTCONTAINER.equals(fieldName)) {
							child.put("Id", fieldName);
							String number = null;
							if(val instanceof kd.bos.workflow.bpmn.model.Process) {
								number = ((kd.bos.workflow.bpmn.model.Process)val).getNumber();
							}else if(val != null) {
								number = val.getClass().getName();
							}
							child.put("Name", String.format("%s=%s", fieldName,number));
							items.add(child);
							continue;
						}
					}else if(isFlowNode && ("incomingFlows".equals(fieldName) || "outgoingFlows".equals(fieldName))) {
						child = new HashMap<String, Object>();
						child.put("Id", fieldName);
						child.put("Name", String.format("%s=%s", fieldName,type));
						List<SequenceFlow> flows = (List<SequenceFlow>)val;
						if(flows != null && !flows.isEmpty()) {
							List<Map<String,Object>> flowItems = new ArrayList<>(flows.size());
							child.put(ITEMS, flowItems);
							int i=0;
							
							for(SequenceFlow flow : flows) {
								Map<String,Object> flowItem = new HashMap<>();
								child.put("Id", String.format("%s-%s", fieldName,i++));
								child.put("Name", String.format("%s=%s", "SequenceFlow",flow.getNumber()));
								flowItems.add(flowItem);
							}
						}
						
						items.add(child);
						continue;
					}
						
					// Scalar fields are finished here; null and complex values go to getTreeNode,
					// which labels null as name=null.
					if(val != null && isBaseDataTypeForType(val.getClass())){
						child.put("Id", fieldName);
						child.put("Name", String.format(CLASSEQUAL, fieldName,val));
					}
					else{
						log.debug(fieldName+"  "+value);
						child = getTreeNode(fieldName, value);
					}
					
					items.add(child);
				}else{
					log.debug(String.format("%s对象不存在%s属性！", value,fieldName));
				}
			}
			return node;
		}catch(Exception e){
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(),e);
		}	
	}
	
	//获取所有待解析的属性
  	protected static List<Field> getAllFields(Object value,Class<?> type) {
  		// Declared fields of value's own class come first, then those of each superclass of type
  		// up to but excluding Object; static fields are skipped. A field hidden by a same-named
  		// subclass field appears twice.
  		List<Field> allFields = new ArrayList<Field>();
  		Field[] fields = value.getClass().getDeclaredFields();
  		for(Field field : fields){
  			if(Modifier.isStatic(field.getModifiers())){
  				continue;
  			}
  			allFields.add(field);
  		}
  		Class<?> superClass = type.getSuperclass();
  		while(superClass != null && !Object.class.equals(superClass)){
  			fields = superClass.getDeclaredFields();
  			if(fields.length>0){
  				for(Field field : fields){
  	  				if(Modifier.isStatic(field.getModifiers())){
  	  	  				continue;
  	  	  			}
  	  				allFields.add(field);
  	  			}
  			}
  			superClass = superClass.getSuperclass();
  		}
  		
  		return allFields;
  	}
  	
  	// 根据属性集合创建及其子属性树对象，并返回
  	private TreeNode createTree(Map<String, Object> treeData){
		TreeView tree = this.getControl(TREEVIEWAP);
		// TreeNode.Parse reads the Id, Name and Items keys built by the node builders; the
		// previous tree is deleted before the new root is added, already opened.
		TreeNode root = TreeNode.Parse("", treeData, "Id", "Name", ITEMS);
		root.setIsOpened(true);
		tree.deleteAllNodes();
		tree.addNode(root);
		return root;
	}
  	
  	/**
  	 * Clears the cached user name of each user picked in muluserids, reading the id from the
  	 * fbasedataid_id of each row. The message lists the cleared ids, so two users give
  	 * "101,102,success clear."; with none it reports that no data exists.
  	 */
  	private void clearCacheForUsers(){
    	StringBuilder msg = new StringBuilder();
    	Object usersKey = this.getModel().getValue(CLEARCACHEFORUSERSKEY);
    	if(usersKey instanceof DynamicObjectCollection){
    		DynamicObjectCollection usersKeyCol = (DynamicObjectCollection)usersKey;
    		Object userIdObj= null;
        	for(DynamicObject dynObj : usersKeyCol){
        		if(null != dynObj ){
        			userIdObj = dynObj.get("fbasedataid_id");
        			if(null != userIdObj){
        				msg.append(userIdObj).append(",");
        			    WfCacheHelper.clearUserName(userIdObj.toString());
        			}
        		}
        	}
    	}
    	if(0 == msg.length()){
    		msg.append("The data not exist, can't clear.");
    	}else{
    		msg.append("success clear.");
    	}
    	this.getView().showSuccessNotification(msg.toString());
    }
	
	//界面按照指定的缓存key搜索缓存中的值
  	private void searchCache(){
  		// Writes the cached value for the typed key, or a fixed message when the key is empty or
  		// the value is null or empty.
  		String cacheValue=null;
  		Object cacheKey =this.getModel().getValue(SEARCHCACHEKEY);
  		if(null != cacheKey ){
      		cacheValue = WfCacheHelper.getCacheValue(cacheKey.toString());
      	}
  		if(null == cacheValue || WfUtils.isEmpty(cacheValue)){
  			cacheValue="There is no result from cache.";
  		}
  		this.getModel().setValue(SEARCHCACHEVALUE, cacheValue);
  	}
  	
  	private void initBaseDataRef(){
  		// Starts BaseDataRefRecordInitTask as a realtime job run as the current user, under a
  		// random UUID id. The job form can run in the background but cannot be stopped, and its
  		// close callback id taskcloseback routes the result to closedCallBack.
  		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("wf");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		jobInfo.setName("initialize base data reference record");
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname(BaseDataRefRecordInitTask.class.getCanonicalName());
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption(ResManager.loadKDString("基础资料引用数据初始化",
				"WorkflowBpmnModelPropertyPlugin_20", "bos-wf-formplugin"));
		jobFormInfo.setCloseCallBack(closeCallBack);
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setCanStop(false);
		jobFormInfo.setClickClassName(BaseDataRefRecordInitTaskClick.class.getCanonicalName());
		JobForm.dispatch(jobFormInfo, this.getView());

	}

	/**
	 * Only the taskcloseback action from initBaseDataRef is handled; other callbacks go to the
	 * parent only.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if(StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")){
			taskCallBack(closedCallBackEvent.getReturnData());
		}

	}
	@SuppressWarnings("unchecked")
	private void taskCallBack(Object returnData) {
		if(returnData == null) {
			return;
		}
		if(returnData instanceof Map) {
			Map<String,Object> result = (Map)returnData;
			if(result.containsKey("taskinfo")) {
				String taskInfoStr = (String)result.get("taskinfo");
				if(StringUtils.isNotBlank(taskInfoStr)) {
					TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					if(taskInfo.isTaskEnd()) {
						//excute successed . show result
						String data = taskInfo.getData();
						JSONObject dataObj= JSON.parseObject(data);
						Integer successed = (Integer) dataObj.getInteger("success");
						Integer failed = (Integer) dataObj.getInteger("failed");
						String tip = String.format(ResManager.loadKDString("数据已初始化完成。成功：%1$s，失败：%2$s。",
								"WorkflowBpmnModelPropertyPlugin_21", "bos-wf-formplugin"),successed,failed);
						this.getView().showMessage(tip);
					}
				}
			}
		}
	}
	
	/**
	 * Recomputes the present assignee for historic tasks created in the last step days whose
	 * assignee is a single space. It then updates t_wf_hitaskinst by process instance and
	 * t_wf_hitaskinst_l per locale, in batches of 500.
	 */
	private void updateHitaskPresentAssigen() {
		//更新最近step天的任务当前处理人
		if(StringUtils.isBlank((Object) this.getModel().getValue("step"))) {
			this.getView().showTipNotification("step's value is null");
			return;
		}
		int step = (int) this.getModel().getValue("step");
		int batchSize = 500;
		//初始化起始时间
		Date startDate = new Date(System.currentTimeMillis()-(step*24*3600)*1000L);
		Date endDate = new Date();
		Map<Long, List<Long>> procIdRelatedHiTaskIds = getProcIdRelatedHiTaskIdList(startDate, endDate);
		
		Set<Long> procInstIds = procIdRelatedHiTaskIds.keySet();
		
		Map<String,List<Object[]>> langParamList= new HashMap<String,List<Object[]>>(procInstIds.size());;
		//更新历史任务和历史任务多语言的当前任务处理人
		List<Object[]> hitaskParamsList = new ArrayList<Object[]>(procInstIds.size());
		for(Long procInstId :procInstIds  ) {
			ILocaleString presentAssigen = getPresentAssigen(procInstId);
			// With no assignee text, the running instance's current activity name is used, or a
			// single space when getProcessInstance returns null; every value is cut to 2000
			// characters.
			if(WfUtils.isEmpty(presentAssigen)) {
				String localName = " ";
				ExecutionEntity processInstance = getRuntimeService().getProcessInstance(procInstId);
				if(processInstance !=null) {
					localName = processInstance.getActivityName().getLocaleValue();
				}
				hitaskParamsList.add(new Object[] {StringUtils.substring(localName, 0, 2000),procInstId});
			}else {
				hitaskParamsList.add(new Object[] {StringUtils.substring(presentAssigen.getLocaleValue(), 0, 2000),procInstId});
			}
			// Per-locale rows are collected for every historic task of the instance, not just once
			// per instance.
			getGLparamList(procInstId,presentAssigen,langParamList,procIdRelatedHiTaskIds);
		}
		
		 //更新历史任务和历史任务多语言的当前任务处理人
		String hitaskSql = "update t_wf_hitaskinst set fpresentassignee = ? where fprocinstid = ?";
		// The base table is updated per process instance, so every task of that instance, not only
		// the blank ones found, gets the same text.
		WfUtils.executeBatch(hitaskSql, hitaskParamsList, batchSize);
		String hitaskGLSql = "update t_wf_hitaskinst_l  set fpresentassignee = ? where fid = ? and flocaleid = ?";
		for(Entry<String, List<Object[]>> entrySet :langParamList.entrySet()){
			WfUtils.executeBatch(hitaskGLSql, entrySet.getValue(), batchSize);
		}
	}
	
	/**
	 * The same repair for top-level active executions: the base table is updated by process
	 * instance, and the locale table by execution id and locale.
	 */
	private void updateExecutionPresentAssigen() {
		//更新最近step天的流程执行当前处理人
		if(StringUtils.isBlank((Object) this.getModel().getValue("step"))) {
			this.getView().showTipNotification("step's value is null");
			return;
		}
		int step = (int) this.getModel().getValue("step");
		int batchSize = 500;
		//初始化起始时间
		Date startDate = new Date(System.currentTimeMillis()-(step*24*3600)*1000L);
		Date endDate = new Date();
		DynamicObjectCollection executions = getExecutionNeedUpdatePresentAssigen(startDate, endDate);;
		
		Map<String,List<Object[]>> langParamList= new HashMap<String,List<Object[]>>(executions.size());;
		//更新流程执行和流程执行多语言的当前处理人
		List<Object[]> executionParamsList = new ArrayList<Object[]>(executions.size());
		for(int i=0;i< executions.size();i++) {
			DynamicObject dynamicObject = executions.get(i);
			ILocaleString presentAssigen = getPresentAssigen(dynamicObject.getLong("procinstid"));
			if(WfUtils.isEmpty(presentAssigen)) {
				String localName = " ";
				ExecutionEntity processInstance = getRuntimeService().getProcessInstance(dynamicObject.getLong("procinstid"));
				if(processInstance !=null) {
					localName = processInstance.getActivityName().getLocaleValue();
				}
				executionParamsList.add(new Object[] {StringUtils.substring(localName, 0, 2000),dynamicObject.getLong("procinstid")});
			}else {
				executionParamsList.add(new Object[] {StringUtils.substring(presentAssigen.getLocaleValue(), 0, 2000),dynamicObject.getLong("procinstid")});
			}
			
			List<Object[]> paramList;
			// Unlike the base table, which has a fallback, locale rows come only from a non-empty
			// assignee, and blank locale values are skipped.
			for(Entry<String, String> entrySet:presentAssigen.entrySet()  ) {
				String key = entrySet.getKey();
				String value = entrySet.getValue();
				if(StringUtils.isNotBlank(value)) {
					if(langParamList.get(key) != null) {
						paramList = langParamList.get(key);
					}else {
						paramList = new ArrayList<Object[]>();
					}
					paramList.add(new Object[] {StringUtils.substring(value, 0, 2000),dynamicObject.getLong("id"),key});
					langParamList.put(key, paramList);
				}
			}
		}
		
		 //更新流程执行和流程执行多语言的当前处理人
		String hitaskSql = "update t_wf_execution set fpresentassignee = ? where fprocinstid = ?";
		WfUtils.executeBatch(hitaskSql, executionParamsList, batchSize);
		
		String hitaskGLSql = "update t_wf_execution_l  set fpresentassignee = ? where fid = ? and flocaleid = ?";
		for(Entry<String, List<Object[]>> entrySet :langParamList.entrySet()){
			WfUtils.executeBatch(hitaskGLSql, entrySet.getValue(), batchSize);
		}
	}

	/**
	 * Adds one row [text, hitask id, locale] for each historic task of the instance, for every
	 * locale with a non-blank value, appending to that locale's list. For example, two locales and
	 * three tasks add three rows to each of two lists.
	 */
	private void getGLparamList(Long procinstId, ILocaleString presentAssigen,
			Map<String, List<Object[]>> langParamList, Map<Long, List<Long>> procIdRelatedHiTaskIds) {
		List<Object[]> paramList;
		
		for(Entry<String, String> entrySet:presentAssigen.entrySet()  ) {
			String key = entrySet.getKey();
			String value = entrySet.getValue();
			if(StringUtils.isNotBlank(value)) {
				List<Long> hitaskList = procIdRelatedHiTaskIds.get(procinstId);
				if(!hitaskList.isEmpty()) {
					
					for(int i=0;i< hitaskList.size();i++) {
						List<Object> objList = new ArrayList<>();
						if(langParamList.get(key) != null) {
							paramList = langParamList.get(key);
						}else {
							paramList = new ArrayList<Object[]>();
						}
						objList.add(StringUtils.substring(value, 0, 2000));
						objList.add(hitaskList.get(i));
						objList.add(key);
						paramList.add(objList.toArray());
						langParamList.put(key, paramList);
					}
				}
			}
		}
	}
	/**
	 * t_wf_hitaskinst 表中presentassignee为空的数据。返回值的key是流程实例ID，value是hitaskid（主键）列表，即hitask的多语言表里的fid（外键）
	 */
	private Map<Long,List<Long>> getProcIdRelatedHiTaskIdList (Date startDate,Date endDate) {
		// Parameters go in as endDate then startDate to match fcreatedate < ? and > ?, so both
		// bounds are exclusive; a single space marks an unset assignee.
		String sql = "select fid,fprocinstid from t_wf_hitaskinst where fcreatedate < ? and fcreatedate > ? "
				+ "and fprocinstid != 0 and fpresentassignee = ' '";
		Map<Long,List<Long>> procIdRelatedHiTaskIds = new HashMap<Long,List<Long>>();
		try (DataSet ds = DB.queryDataSet("WorkflowBpmnModelPropertyPlugin", DBRoute.workflow, sql,new Object[]{endDate, startDate});){
			Iterator<Row> iter = ds.iterator();
			while(iter.hasNext()) {
				Row row = iter.next();
				Long procinstId = row.getLong("fprocinstid");
				List<Long> hitaskIds;
				if(procIdRelatedHiTaskIds.get(procinstId) != null) {
					hitaskIds = procIdRelatedHiTaskIds.get(procinstId);
				}else {
					hitaskIds = new ArrayList<>();
				}
				hitaskIds.add(row.getLong("fid"));
				procIdRelatedHiTaskIds.put(procinstId, hitaskIds);
			}
		}
		return procIdRelatedHiTaskIds;
	}

	/**
	 * Builds the assignee text from the instance's open historic activities. For user, audit and
	 * the task types checked below, each entry is the activity name, then "／" and the joined user
	 * names; other activities give the bare name. Entries are joined with "；", so open tasks A
	 * with user u1 and B with user u3 give "A／u1；B／u3".
	 */
	private ILocaleString getPresentAssigen(Long procInstId) {
		
		Map<Long, Integer> yunzhijiaTasks = new HashMap<Long, Integer>();//审批中，审批节点与hitaskid的对应关系，key:parentTaskId ,value:在currentAssigenList的index
		List<ILocaleString> currentAssigenList = new ArrayList<ILocaleString>();//审批中,key在yunzhijiaTasks里的index
		//查询当前流程实例的历史节点
		List<HistoricActivityInstanceEntity> hiactinsts = getHistoryService().getHistoricActivityByProcessInstanceId(procInstId);
		HistoricActivityInstanceEntity lastHiactinst = null;
		Map<String, String> flowElementIds = new HashMap<String, String>();
		
		
		for(int i=0;i<hiactinsts.size();i++) {
			HistoricActivityInstanceEntity hiactinst = hiactinsts.get(i);
			if(lastHiactinst == null) {
				lastHiactinst = hiactinst;
			}
			// Keeps the activity with the highest step; on a tie the earlier one in the list wins.
			if(lastHiactinst.getStep()<hiactinst.getStep()) {
				lastHiactinst = hiactinst;
			}
			
			// Only activities without an end time, i.e. still open, contribute.
			if(!StringUtils.isNotBlank(hiactinst.getEndTime())) {
				BpmnModel bpmnModel = getRepositoryService().getBpmnModel(hiactinst.getProcessDefinitionId(), hiactinst.getProcessInstanceId());;
				if(bpmnModel != null) {
					FlowElement flowElement = bpmnModel.getFlowElement(hiactinst.getActivityId());
					if(flowElement != null && (BpmnModelUtil.instanceofYunzhijiaTask(flowElement.getType()) || !flowElementIds.containsKey(flowElement.getId()))) {//云之家任务一个节点，可能同时激活多个同一个节点，所以不判断重复
						
						flowElementIds.put(flowElement.getId(),flowElement.getId());
						
						ILocaleString assigen = new LocaleString();
						String activityType = hiactinst.getActivityType();
						if(StringUtils.isNotBlank(hiactinst.getTaskId()) &&("UserTask".equals(activityType)||"AuditTask".equals(activityType) || "YunzhijiaTask".equals(activityType))) {//用户任务，审批任务，人工任务
						    //查询当前任务的当前处理人
							List<IdentityLinkEntity> identityLinks = getRuntimeService().getIdentityLinksByTaskId(hiactinst.getTaskId());
							for(int j=0;j<identityLinks.size();j++) {
								IdentityLinkEntity identityLinkEntity = identityLinks.get(j);
								
								//过滤掉委托的任务
								if(WfUtils.isEmpty(identityLinkEntity.getTrustName())) {
									ILocaleString userName;
									// With the display setting on, the formatted user name is used
									// instead of the plain one.
									if(WfConfigurationUtil.isDisplaySetting()){
										userName = identityLinkEntity.getUserNameFormatter();
									}else {
										userName =  identityLinkEntity.getUserName();
									}
									
									if(WfUtils.isEmpty(assigen)) {
										assigen = userName;
									}else {
										WfMultiLangUtils.jointILocaleString(assigen,userName, "，");
									}
								}
							}
							
							//如果是云之家任务，先查找出当前节点，如果有，合并或覆盖
							if(BpmnModelUtil.instanceofYunzhijiaTask(activityType)) {//yunzhijiaTask
								// Activities that share a parent task id merge into one entry: the
								// first records its index and gets the activity-name prefix, and
								// later ones are appended with "，" and add no new entry.
								if(StringUtils.isBlank(yunzhijiaTasks.get(hiactinst.getParentTaskId()))) {
									yunzhijiaTasks.put(hiactinst.getParentTaskId(), currentAssigenList.size());
									assigen = WfMultiLangUtils.jointILocaleString(hiactinst.getActivityName(), assigen, "／");
								}else {
									assigen = WfMultiLangUtils.jointILocaleString(currentAssigenList.get(yunzhijiaTasks.get(hiactinst.getParentTaskId())), assigen, "，");
									currentAssigenList.set(yunzhijiaTasks.get(hiactinst.getParentTaskId()), assigen);
									continue;
								}
							}else {
								assigen = WfMultiLangUtils.jointILocaleString(hiactinst.getActivityName(), assigen, "／");
							}
							currentAssigenList.add(assigen);
						}else {
							currentAssigenList.add(hiactinst.getActivityName());
						}
					}
				}
			}
		}
		
		ILocaleString currentAssigen = new LocaleString();
		// The last activity's name is used only when nothing open was found and there is some
		// history; with no history at all, an empty LocaleString is returned.
		if(currentAssigenList.isEmpty() && lastHiactinst != null) {
			currentAssigen = lastHiactinst.getActivityName();
		}else {
			for(int i=0;i<currentAssigenList.size();i++) {
				if(WfUtils.isEmpty(currentAssigen)) {
					currentAssigen = currentAssigenList.get(i);
				}else {
					currentAssigen = WfMultiLangUtils.jointILocaleString(currentAssigen, currentAssigenList.get(i), "；");
				}
			}
		}
		return currentAssigen;
	}
	 

	 	
	/**
	 * Clears result, then looks up the record with the numeric fieldid in the entity named by
	 * entitynumber and writes its string form; a non-numeric id throws, and a missing record
	 * leaves result empty.
	 */
	private void checkMateData() {
		
		this.getModel().setValue(RESULT, null);
		
		Long fieldId = Long.valueOf((String) this.getModel().getValue(FIELDID));
		String entitynNumber = (String) this.getModel().getValue(ENTITYNUMBER);
		
		
		Object ret = this.getRepositoryService().findEntityById(fieldId, entitynNumber);

		if(ret != null) {
			this.getModel().setValue(RESULT, "Operation succeeded!   " + ret.toString());
		}
		
		
	}
	
	/**
	 * Selects top-level active executions (no parent and no super execution) created strictly
	 * inside the window with a single-space assignee; the id and procinstid aliases are the names
	 * the caller reads.
	 */
	private DynamicObjectCollection getExecutionNeedUpdatePresentAssigen(Date startDate, Date endDate) {
		String sql = "select fid id,fprocinstid procinstid from t_wf_execution WHERE FPARENTID = 0 AND FSUPEREXEC = 0 AND FISACTIVE = '1' "
				+ "AND fcreatedate < ? and fcreatedate > ? and fpresentassignee = ' '";
		try (DataSet ds = DB.queryDataSet("WorkflowBpmnModelPropertyPlugin", DBRoute.workflow, sql,new Object[]{endDate, startDate});){
			return ORM.create().toPlainDynamicObjectCollection(ds);
		}
	}
	
 }
