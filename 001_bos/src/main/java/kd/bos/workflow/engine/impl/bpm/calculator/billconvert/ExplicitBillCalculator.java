/*
 * Works out which target bills a workflow bill-conversion step leads to, first from the bill
 * tracker's record of bills already derived from the source bills, then through the overridable
 * convertRestBills hook, which does nothing here. convert fills the result with tracked targets of
 * the configured target entity. When none are found it calls the hook. When some are found it
 * leaves without converting only if canCloseTask passes for this execution and, with several
 * source bills, for each matching child bill execution. doBotpConversion gives subclasses a BOTP
 * push followed by save, and optionally submit and audit, through doOperation, which throws as
 * soon as any bill fails an operation.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

public abstract class ExplicitBillCalculator implements IBillCalculator{
	
	/**
	 * Named from getClass(), so log lines carry the concrete subclass name rather than this
	 * abstract class.
	 */
	protected Log  logger = LogFactory.getLog(this.getClass().getName());	
	
	/**
	 * Keeps only tracked targets whose entity number equals the context's target entity, e.g. a
	 * tracker map {A:[1,2], B:[3]} with target A adds A/1 and A/2 and ignores B/3; an empty map
	 * leaves the result untouched.
	 */
	protected void tryFindTargetBillBySource(Long[] sourceBills,ExecutionEntity execution,BillCalculatorCtx context,BillCalculatorResult result ){
		 Map<String, HashSet<Long>> tgtBillMap= BFTrackerServiceHelper.findTargetBills(execution.getEntityNumber(), sourceBills);
		 if(!tgtBillMap.isEmpty()){
			 String targetEntityNumber = context.getTagEntityNumber();
			 for(Map.Entry<String, HashSet<Long>> entry : tgtBillMap.entrySet()){
				 String tenFromRet = entry.getKey();
				 for(Long pk : entry.getValue()){
					 if(tenFromRet.equals(targetEntityNumber)){
						 result.addTargetBill(tenFromRet, pk);
					 }					 
				 }				 
			 }
		 }
	}
	
	@Override
	public BillCalculatorResult convert(ExecutionEntity execution,BillCalculatorCtx context){
		BillCalculatorResult  result = BillCalculatorResult.createInstance(context, execution);
		// Source pks arrive as strings and must parse as longs, because Long.valueOf throws on
		// anything else; the array is sized to the collection so every slot is filled.
		Long[]   billIds  = new Long[context.getSrcPkIds().size()];
		int i=0;
		for(String sp : context.getSrcPkIds()){
			billIds[i++] = Long.valueOf(sp);
		}
		tryFindTargetBillBySource(billIds,execution,context,result);
		BillRelationshipModel convInfo = (BillRelationshipModel)context.getExtraVariable().get("conversionInfo");
		BillCloseConfig billCloseConfig = (BillCloseConfig)context.getExtraVariable().get("billCloseConfig");
		this.logger.info(result.toString());
		// With no tracked target the hook decides everything, and the result is returned whatever
		// the hook did.
		if ((result.getTargetBills() == null) || (result.getTargetBills().isEmpty())) {
			convertRestBills(result, execution, context);
			return result;
		}
		boolean flag = canCloseTask(execution, convInfo, billCloseConfig);
		// 多个源单时，对其所属的单据执行逐个判断是否满足关闭条件，任一不满足即停止
		if(flag && context.getSrcPkIds().size() > 1){
			// Searches every child execution of the process instance, but checks only those whose
			// business key is one of the source pks and whose parent is a bill execution; the
			// current execution has already passed, and the first child that fails sets flag to
			// false.
			List<ExecutionEntity> children = Context.getCommandContext().getExecutionEntityManager().findChildExecutionsByProcessInstanceId(execution.getProcessInstanceId());
			if(children != null){
				for(ExecutionEntity e  : children){
					if(context.getSrcPkIds().contains(e.getBusinessKey()) && e.getParent() != null && e.getParent().isBillExecution()){
						flag = canCloseTask(e, convInfo, billCloseConfig);
						if(!flag){
							break;
						}
					}
				}	
			}						
		}
		// All checks passed, so the tracked targets alone are the result.
		if (flag) {
			this.logger.debug("隐式转换能够直接离开");
			return result;
		}
		// Some bill cannot close yet, so the hook runs on top of the targets already added from
		// the tracker.
		convertRestBills(result, execution, context);
		
		return result;
	}
	
	/**
	 * A close condition configured in billCloseConfig takes precedence and is evaluated under a
	 * key that includes the activity id; only when the config or its condition is null does
	 * BizFlowUtil decide from the conversion info.
	 */
	private boolean canCloseTask(ExecutionEntity execution, BillRelationshipModel convInfo, BillCloseConfig billCloseConfig) {

		if (billCloseConfig != null) {
			ConditionalRuleEntity closeCondition = billCloseConfig.getBillCloseCondition();
			if (closeCondition != null) {
				return ConditionUtil.hasTrueCondition(closeCondition, execution, String.format("bizFlow-billCloseCondition-%s", execution.getActivityId()));
			}
		}

		return BizFlowUtil.canCloseTask(execution, convInfo);
	}
	
	
	/**
	 * 子类可以实现该方法，实现剩余单据的转换，此处是一个钩子
	 */
	public void convertRestBills(BillCalculatorResult result,ExecutionEntity execution,BillCalculatorCtx context){
		
	}
	
	
	
	/**
	 * Pushes the given source pks through BOTP to the context's target entity, records every
	 * generated bill in the result, and throws a BOTP calculation exception when nothing is
	 * generated.
	 */
	protected void doBotpConversion(BillCalculatorCtx  context,BillCalculatorResult result,Collection<String> aggregationPkCols,ExecutionEntity execution){
		String srcEntityNumber = context.getSrcEntityNumber();
		String targetEntityNumber = context.getTagEntityNumber();
		// 调用BOTP转化 
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntityNumber);
		pushArgs.setTargetEntityNumber(targetEntityNumber);
		pushArgs.setHasRight(true);

		List<ListSelectedRow> rows = new ArrayList<ListSelectedRow>(aggregationPkCols.size());
		ListSelectedRow row;
		// The source entity's primary key type decides whether each selected row carries a Long or
		// the raw string.
		boolean isLongPk = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey() instanceof LongProp;
		for (String obj : aggregationPkCols) {
			if (isLongPk)
				row = new ListSelectedRow(Long.valueOf(obj), Boolean.valueOf(true));
			else
				row = new ListSelectedRow(obj, Boolean.valueOf(true));
			rows.add(row);
			// Drops any cached object stored under the source entity number plus the row's string
			// form before the push runs.
			String cacheKey = String.format("findbizobj_%s.%s", new Object[] { srcEntityNumber, row});
			Context.getCommandContext().getCachedDynamicObj().remove(cacheKey);
		}

		pushArgs.setSelectedRows(rows);
		BillRelationshipModel convInfo = (BillRelationshipModel)context.getExtraVariable().get("conversionInfo");
		// "automatch" adds no rule id, leaving rule choice to BOTP; any other value is passed on
		// as an explicit rule id.
		if (!"automatch".equals(convInfo.getConversionMethod())) {
			pushArgs.getRuleIds().add(convInfo.getConversionMethod());

		}
		result.logInfo(String.format("开始执行botp单据转化，原单[%1$s]Pks[%2$s]，目标单[%3$s]",new Object[] { srcEntityNumber, 
				WfUtils.listToString(aggregationPkCols, ","), targetEntityNumber }));
		// 执行botp 转换
		ConvertOperationResult convResult = ConvertServiceHelper.push(pushArgs);
		
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(convResult.getTargetEntityNumber());
		// Target objects are loaded with their referenced data filled in by BusinessDataReader.
		List<DynamicObject> targetBillObjList = convResult.loadTargetDataObjects(new IRefrencedataProvider() {
			public void fillReferenceData(Object[] objs, IDataEntityType dType) {
				BusinessDataReader.loadRefence(objs, dType);
			}
		}, targetMainType, true);
		result.logInfo(String.format("botp单据转化完成，生成目标单[%s]个，准备执行提交。", new Object[] { Integer.valueOf(targetBillObjList.size()) }));
		if(!targetBillObjList.isEmpty()){		
			DynamicObject[] targetBillObjs = targetBillObjList.toArray(new DynamicObject[targetBillObjList.size()]);
			// The entity number for the later operations comes from the first generated object's
			// type.
			String  entityNumber = targetBillObjs[0].getDataEntityType().getName();
			Operations targetOperations = EntityMetadataCache.getDataEntityOperations(convResult.getTargetEntityNumber());
			String opKey = context.getAfterOperation();
			// Save always runs; "submit" adds a submit of the saved pks, and "audit" adds submit
			// then audit of the submitted pks, e.g. three saved bills are submitted and then
			// audited as three pks, while any other opKey stops after save.
			OperationResult  opRet = doOperation(entityNumber,  targetBillObjs,targetOperations.getSave(), null);
			boolean isSubmit = "submit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey);
			if(isSubmit && opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())){
				opRet = doOperation(entityNumber,  null, targetOperations.getSubmit(), opRet.getSuccessPkIds().toArray());
				boolean isAudit = "audit".equalsIgnoreCase(opKey) ;
				if (isAudit && opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
					doOperation(entityNumber,  null, targetOperations.getAudit(), opRet.getSuccessPkIds().toArray());
				}
			}
			result.logInfo(String.format("执行操作[%s]完毕。",(Object)opKey));
			// Every generated bill is recorded with the configured opKey, even when that key
			// caused no operation beyond save.
			for(DynamicObject d : targetBillObjList){
				result.addTargetBill(entityNumber,  d.getPkValue());
				result.addTargetBillOperation(d.getPkValue(), opKey);
			}
			result.setScuess(true);
			result.setConversionType("autoBotpConversion");
		}else{
			// 执行botp 转化存在错误			
			KDBizException e = new KDBizException(WFErrorCode.billCalculateError(), new Object[] { String.format(ResManager.loadKDString("单据BOTP转化失败，原因：%s", "BotpBillCalculator_4", "bos-wf-engine", new Object[0]), 
					convResult.getMessage()) });
			// The accumulated result log is written before the exception carrying the BOTP message
			// is thrown.
			logger.warn(result.getLogInfo());
			throw ExceptionUtil.createBotpCalcExeption(e, execution,context);
		}
		
	}
	
	/**
	 * Runs one operation with workflow options that skip rights, mutex modification, interaction
	 * and warning checks, taking either loaded objects or, when those are null, the pk array.
	 */
	private OperationResult doOperation(String entityNumber,DynamicObject[] targetBillObjs,String opKey,Object[] ids){
		// 开启 WF 参数
		OperateOption options = OperateOption.create();
		options.setVariableValue("WF", "TRUE");
		// 是否忽略
		options.setVariableValue("ishasright",String.valueOf(true));
		options.setVariableValue("mutex_ignoremodify", "true");
		options.setVariableValue("ignoreinteraction", String.valueOf(true));
		options.setVariableValue("ignorewarn",String.valueOf(true));
		OperationResult ret =null;
		int length = 0;
		if(targetBillObjs != null){
			 ret =  OperationServiceHelper.executeOperate(opKey, entityNumber, targetBillObjs, options);
			 length = targetBillObjs.length;
		}else{
			 ret =  OperationServiceHelper.executeOperate(opKey, entityNumber, ids, options);
			 // Inputs are counted so a partial success is caught, e.g. three bills with two
			 // success pks is still a failure.
			 length = ids.length; 
		}
		// A failure throws with each error title and message on its own line and the operation
		// result attached; a null result is returned as null without a check.
		if(ret!=null && (!ret.isSuccess() || length !=ret.getSuccessPkIds().size())){
			StringBuilder ssb = new StringBuilder();
			List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
			if(errs != null && !errs.isEmpty()){
				for(IOperateInfo info : errs){
					ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
				}
			}
			WFBizOperationException   bizErr = new WFBizOperationException(null, WFErrorCode.businessBizOperationError(), ssb.toString());
			bizErr.setOperationResult(ret);
			throw bizErr;						
		}	
		return ret;
	}
}
