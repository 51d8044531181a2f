/*
 * Finds target bills by evaluating an expression configured on the incoming sequence flow.
 * createBillContext sets this calculator's type and stores the relation model only for relation
 * type "findByExpression". convert then resolves the target node's entity number and exposes the
 * source pks, that entity number and the target node id as transient variables while the
 * expression runs. It splits the returned comma-separated string into target bill pks, and it
 * throws WFBillCalcException when the expression or entity number is empty or when nothing comes
 * back.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBillCalcException;
import kd.bos.workflow.exception.WFErrorCode;

public class ExpressionBillCalculator  implements IBillCalculator{
	
	protected Log  logger = LogFactory.getLog(this.getClass().getName());	
	/**
	 * Type marker placed on contexts this calculator builds.
	 */
	public final static String  TYPE = "expressionBillCalculate";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution,
			SequenceFlow incomgingFlow, Map<String, Object> extraVars) {
		BillCalculatorCtx  ctx = new BillCalculatorCtx();
		// Without a flow or relation model the context gets no type, no extra variables and no
		// flow elements.
		if(incomgingFlow==null ||  incomgingFlow.getBillRelationshipModel() == null){
			return ctx;
		}
		BillRelationshipModel  relationModel = incomgingFlow.getBillRelationshipModel();	
		// Other relation types still get the source and target elements set below, but no type and
		// no conversionInfo.
		if(relationModel != null && "findByExpression".equals(relationModel.getRelationType())){
			ctx.setType(ExpressionBillCalculator.TYPE);
			Map<String,Object> extVars = new HashMap<String,Object>();
			extVars.put("conversionInfo", relationModel);
			ctx.setExtraVariable(extVars);
		}
		ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
		ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
		return ctx;
	}

	@Override
	public BillCalculatorResult convert(ExecutionEntity execution,
			BillCalculatorCtx context) {
		BillCalculatorResult  result = BillCalculatorResult.createInstance(context, execution);
		result.setConversionType("ExpressConversion");
		BillRelationshipModel convInfo =   (BillRelationshipModel)context.getExtraVariable().get("conversionInfo");
		String  expression  = convInfo.getExpression(); //正常应该知道去找出目标单
		String  targetEntityNumber = null;//需要找出目标节点上的实体编码
		FlowElement  targetele = context.getTargetFlowElement();
		// Concrete node types are checked before the general IEntitySupport fallback, and an
		// AutoTask stores an entity id that is looked up as a number; any other node leaves the
		// number null, which the check below rejects.
		if(targetele instanceof UserTask){
			targetEntityNumber = ((UserTask)targetele).getEntityNumber();
		}else if(targetele instanceof AutoTask){
			targetEntityNumber = MetadataDao.getNumberById(((AutoTask)targetele).getEntityId());
		}else if(targetele instanceof CallActivity){
			targetEntityNumber = ((CallActivity)targetele).getEntityNumber();
		}else if(targetele instanceof WaitTask){
			targetEntityNumber = ((WaitTask)targetele).getEntityNumber();
		}else if(targetele instanceof IEntitySupport){
			targetEntityNumber = ((IEntitySupport)targetele).getEntityNumber();
		}else{
			this.logger.debug(String.format("target node is %s", new Object[]{targetele.getId()}));
		}
		if(WfUtils.isEmpty(expression) || WfUtils.isEmpty(targetEntityNumber)){
			throw new WFBillCalcException(WFErrorCode.billCalcExcpetion(), new Object[]{"ExpressConversion",execution.getEntityNumber(),execution.getBusinessKey(),targetEntityNumber,
					context.getSrcFlowElement()==null?"":context.getSrcFlowElement().getId(),context.getTargetFlowElement()==null?"":context.getTargetFlowElement().getId(),
							String.format("expression[%s] or targetEntityNumber[%s] is null",expression,targetEntityNumber)});
		}
		Collection<String> srcPks = context.getSrcPkIds();
		// Variable names are scoped by the current activity id, e.g. activity "task1" gives
		// "task1.srcPks" and "task1.expectEntityNumber"; the pks are set as JSON only when there
		// are any.
		String vname = String. format("%s.%s" ,execution.getActivityId(), "srcPks");
		String vEntityNumberName = String. format("%s.%s" ,execution.getActivityId(), "expectEntityNumber");
		if(srcPks != null && !srcPks.isEmpty()){
			execution.setTransientVariable(vname, SerializationUtils.toJsonString(srcPks));
		}
		execution.setTransientVariable(vEntityNumberName, targetEntityNumber);
		execution.setTransientVariable("targetNode", targetele.getId());
		// The expression is wrapped in ${} and its value must be a String, or the cast fails.
		String targetPks= (String)ExpressionCalculatorUtil.parseValue(null, execution, "${"+expression+"}", null);
		// The three variables are cleared once evaluation returns.
		execution.removeTransientVariable(vname);
		execution.removeTransientVariable(vEntityNumberName);
		execution.removeTransientVariable("targetNode");
		// A null or empty value means the source bill has no target and raises the empty-result
		// exception.
		if(WfUtils.isNotEmpty(targetPks)){
			// Pieces are not trimmed, e.g. "101,102" adds two string pks for the target entity,
			// while "101, 102" keeps the leading space.
			for(String tpk : targetPks.split("\\,")){
				result.addTargetBill(targetEntityNumber, tpk);
			}
			result.setScuess(true);
		}else{
			//该单据没有目标单
			throw new WFBillCalcException(WFErrorCode.billCalcEmptyExcpetion(), new Object[]{"ExpressConversion",execution.getEntityNumber(),execution.getBusinessKey(),targetEntityNumber,
				context.getTargetFlowElement()==null?"":context.getTargetFlowElement().getId(),context.getSrcFlowElement()==null?"":context.getSrcFlowElement().getId(),
				String.format("bill result is empty, expression[%s] or targetEntityNumber[%s] ",expression,targetEntityNumber)});
		}		
		return result;
	}

}
