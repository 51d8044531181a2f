/*
 * Exposes workflow model operations as OpenAPI endpoints under the "wf" controller. The operations
 * read process definitions, schemes, flow nodes, instance variables and category data, and can
 * enable or disable a process. Each endpoint follows the same sequence: it checks the caller's
 * permission for "api_v2", validates the required parameters, and only then delegates to the
 * shared WorkflowService. The service result is wrapped in CustomApiResult.success. Any failure is
 * returned as a CustomApiResult.fail carrying a code and description from ModelErrorCodeEnum or
 * TaskErrorCodeEnum, and the stack trace goes only to the warn log.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.exception.ModelErrorCodeEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 工作流模型管理API接口控制器
 */
@ApiController(value = "wf", desc = "模型操作")
@ApiMapping("/")
public class ModelController implements Serializable {
	
	private static final long serialVersionUID = -4353762235592012879L;
	private transient Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Every endpoint calls this one service reference, which the constructor sets, so each
	 * endpoint depends on that lookup having succeeded.
	 */
	private transient WorkflowService workflowService = null;
	
	public ModelController() {
		// The service is looked up by its registered name "WorkflowService" and cast, so a
		// registered object of another type makes construction fail with a ClassCastException.
		workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
	}
	
	/**
	 * 根据单据实体编码获取启用的流程
	 */
	@ApiGetMapping(value = "/getEnabledProcDefByEntityNumber", desc = "根据单据实体编码获取启用的流程")
	public CustomApiResult<List<Map<String, Object>>> getEnabledProcDefByEntityNumber(
			@ApiParam(value = "entityNumber", required = true) String entityNumber) {
		// Permission is checked before parameters, so a caller without query permission gets
		// PERMISSION_DENIED even when entityNumber is blank.
		if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		// An empty entity number is rejected here with PARAMS_CHECK_ERROR, before the service is
		// called.
		if (WfUtils.isEmpty(entityNumber)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		// Every exception from the service collapses into one failure code, so the caller never
		// sees the underlying message; only the warn log holds the detail.
		try {
			List<Map<String, Object>> result = workflowService.getEnabledProcDefByEntityNumber(entityNumber);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCESSINFOBYENTITYNUMBER_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCESSINFOBYENTITYNUMBER_FAIL.getDesc());
		}
	}
	
	/**
	 * 根据流程id获取流程定义信息
	 */
	@ApiGetMapping(value = "/getProcDefById", desc = "根据流程id获取流程定义信息")
	public CustomApiResult<Map<String, Object>> getProcDefById(@ApiParam(value = "procDefId", required = true) Long procDefId) {
		if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		// What counts as an empty id is decided by WfUtils.isEmpty; an id it accepts is passed to
		// the service unchanged.
		if (WfUtils.isEmpty(procDefId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			Map<String, Object> result = workflowService.getProcDefById(procDefId);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFINFOBYID_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCDEFINFOBYID_FAIL.getDesc());
		}
	}
	
	/**
	 * 启用流程
	 */
	@ApiPostMapping(value = "/enableProcess", desc = "启用流程")
	public CustomApiResult<String> enableProcess(@ApiParam(value = "procDefId", required = true) Long procDefId) {
		// Enabling needs the separate enable permission, not the query permission used by the read
		// endpoints.
		if (!WfPermUtils.hasProcessEnablePerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		if (WfUtils.isEmpty(procDefId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			workflowService.enableProcess(procDefId);
			// The localized template keyed "ModelController_1" gets the id through %s, so
			// procDefId 1001 yields a success message with 1001 inside the quotes.
			return CustomApiResult.success(String.format(
					ResManager.loadKDString("流程“%s”启用成功。", "ModelController_1", "bos-wf-engine"), procDefId));
		} catch (KDBizException e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.ENABLEPROCESS_FAIL_WITHERROR.getCode(),
					String.format(ModelErrorCodeEnum.ENABLEPROCESS_FAIL_WITHERROR.getDesc(), e.getMessage()));
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.ENABLEPROCESS_FAIL.getCode(),
					ModelErrorCodeEnum.ENABLEPROCESS_FAIL.getDesc());
		}
	}
	
	/**
	 * 禁用流程
	 */
	@ApiPostMapping(value = "/disableProcess", desc = "禁用流程")
	public CustomApiResult<String> disableProcess(@ApiParam(value = "procDefId", required = true) Long procDefId) {
		// Disabling checks its own disable permission. Apart from that, its flow mirrors
		// enableProcess step by step.
		if (!WfPermUtils.hasProcessDisablePerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		if (WfUtils.isEmpty(procDefId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			workflowService.disableProcess(procDefId);
			// The same kind of localized template as enableProcess is used, keyed
			// "ModelController_2", with the process id inserted.
			return CustomApiResult.success(String.format(
					ResManager.loadKDString("流程“%s”禁用成功。", "ModelController_2", "bos-wf-engine"), procDefId));
		} catch (KDBizException e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.DISABLEPROCESS_FAIL_WITHERROR.getCode(),
					String.format(ModelErrorCodeEnum.DISABLEPROCESS_FAIL_WITHERROR.getDesc(), e.getMessage()));
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.DISABLEPROCESS_FAIL.getCode(),
					ModelErrorCodeEnum.DISABLEPROCESS_FAIL.getDesc());
		}
	}

	/**
	 * 根据方案id获取流程方案
	 * @param schemeId 表单运行时配置方案id
	 */
	@ApiGetMapping(value = "/getProcSchemeBySchemeId", desc = "根据方案id获取流程方案")
	public CustomApiResult<Map<String, Object>> getProcSchemeBySchemeId(
			@ApiParam(value = "schemeId", required = true) Long schemeId) {
		if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		// The scheme id is the form runtime configuration scheme id; if WfUtils.isEmpty treats it
		// as empty, the request stops here with PARAMS_CHECK_ERROR.
		if (WfUtils.isEmpty(schemeId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			Map<String, Object> result = workflowService.getProcSchemeBySchemeId(schemeId);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFINFOBYSCHEMEID_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCDEFINFOBYSCHEMEID_FAIL.getDesc());
		}
	}
	
	/**
	 * 根据方案编码获取流程方案
	 * @param schemeNumber 表单运行时配置方案编码
	 */
	@ApiGetMapping(value = "/getProcSchemeBySchemeNumber", desc = "根据方案编码获取流程方案")
	public CustomApiResult<Map<String, Object>> getProcSchemeBySchemeNumber(
			@ApiParam(value = "schemeNumber", required = true) String schemeNumber) {
		if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		// A blank scheme number is rejected before the service lookup by number.
		if (WfUtils.isEmpty(schemeNumber)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			Map<String, Object> result = workflowService.getProcSchemeBySchemeNumber(schemeNumber);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFBYSCHEMENUMBER_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCDEFBYSCHEMENUMBER_FAIL.getDesc());
		}
	}
	
	/**
	 * 根据流程定义id获取节点信息
	 */
	@ApiGetMapping(value = "/getProcElementsByProcDefId", desc = "根据流程定义id获取节点信息")
	public CustomApiResult<List<WFFlowElement>> getProcElementsByProcDefId(@ApiParam(value = "procDefId", required = true) Long procDefId) {
		if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		if (WfUtils.isEmpty(procDefId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			List<WFFlowElement> result = workflowService.getProcElementsByProcDefId(procDefId);
			// The node list from the service has its successor lists emptied in place before it is
			// returned. The response therefore carries each node without its next-node references.
			clearNextNodes(result);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCELEMENTSBYPROCDEFID_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCELEMENTSBYPROCDEFID_FAIL.getDesc());
		}
	}
	
	/**
	 * 根据方案id获取节点信息
	 * @param schemeId 表单运行时配置方案id
	 */
	@ApiGetMapping(value = "/getProcElementsBySchemeId", desc = "根据方案id获取节点信息")
	public CustomApiResult<List<WFFlowElement>> getProcElementsBySchemeId(
			@ApiParam(value = "schemeId", required = true) Long schemeId) {
		if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		if (WfUtils.isEmpty(schemeId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			// This endpoint has the same cleanup as the procDefId variant, but the node list is
			// resolved from a scheme id.
			List<WFFlowElement> result = workflowService.getProcElementsBySchemeId(schemeId);
			clearNextNodes(result);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMEID_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMEID_FAIL.getDesc());
		}
	}
	
	/**
	 * 根据方案编码获取节点信息
	 * @param schemeNumber 表单运行时配置方案编码
	 */
	@ApiGetMapping(value = "/getProcElementsBySchemeNumber", desc = "根据方案编码获取节点信息")
	public CustomApiResult<List<WFFlowElement>> getProcElementsBySchemeNumber(
			@ApiParam(value = "schemeNumber", required = true) String schemeNumber) {
		if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		if (WfUtils.isEmpty(schemeNumber)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			// This is the third node lookup variant, keyed by scheme number, and it also strips
			// next nodes before returning.
			List<WFFlowElement> result = workflowService.getProcElementsBySchemeNumber(schemeNumber);
			clearNextNodes(result);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMENUMBER_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCELEMENTSBYSCHEMENUMBER_FAIL.getDesc());
		}
	}
	
	/**
	 * 根据编码和版本号获取流程定义
	 * @param processNumber 流程定义编码
	 * @param version 版本
	 */
	@ApiGetMapping(value = "/getProcDefByNumberAndVerson", desc = "根据编码和版本号获取流程定义")
	public CustomApiResult<Map<String, Object>> getProcDefByNumberAndVerson(
			@ApiParam(value = "processNumber", required = true) String processNumber, @ApiParam("version") String version) {
		if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		// Only processNumber is validated. Version is not marked required, so it may reach the
		// service as null or blank, and how that is interpreted is left to
		// getProcDefByNumberAndVerson.
		if (WfUtils.isEmpty(processNumber)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			Map<String, Object> result = workflowService.getProcDefByNumberAndVerson(processNumber, version);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCDEFINFOBYNUMBERANDVERSON_FAIL.getCode(),
					ModelErrorCodeEnum.GETPROCDEFINFOBYNUMBERANDVERSON_FAIL.getDesc());
		}
	}
	
	/**
	 * 根据流程定义id获取方案列表
	 */
	@ApiGetMapping(value = "/getProcSchemesByProcDefId", desc = "根据流程定义id获取方案列表")
	public CustomApiResult<List<Map<String, Object>>> getProcSchemesByProcDefId(@ApiParam(value = "procDefId", required = true) Long procDefId) {
		if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		if (WfUtils.isEmpty(procDefId)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			// The result is a list of scheme maps for the definition, returned as is without any
			// post-processing.
			List<Map<String, Object>> result = workflowService.getProcSchemesByProcDefId(procDefId);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETDYNCONFSCHEMESBYPROCDEFID_FAIL.getCode(),
					ModelErrorCodeEnum.GETDYNCONFSCHEMESBYPROCDEFID_FAIL.getDesc());
		}
	}
	
	/**
	 * 根据流程实例id获取实例变量信息
	 * @param procInstId 流程实例id
	 * @param variableKeys 实例变量标识符,例如customer_name,amount_test
	 */
	@ApiGetMapping(value = "/getVariablesByProcInstId", desc = "根据流程实例id获取变量信息")
	public CustomApiResult<Map<String, Object>> getVariablesByProcInstId(
			@ApiParam(value = "procInstId", required = true) Long procInstId,
			@ApiParam(value = "variableKeys", required = true) String variableKeys) {
		// Reading instance variables needs the execution query permission rather than the process
		// query permission used by the other read endpoints.
		if (!WfPermUtils.hasExecutionQueryPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		
		// Both the instance id and the key string must be non-empty, and either one failing gives
		// the same PARAMS_CHECK_ERROR.
		if (WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(variableKeys)) {
			return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
		try {
			// The keys are split on commas with no trimming: "customer_name,amount_test" gives two
			// keys, "a, b" gives "a" and " b", and String.split drops trailing empty entries, so
			// "a,b," gives two keys.
			String[] tVariableKeys = variableKeys.split(",");
			Map<String, Object> result = workflowService.getVariablesByProcInstId(procInstId, tVariableKeys);
			return CustomApiResult.success(result);
		} catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(ModelErrorCodeEnum.GETVARIABLESBYPROCINSTID_FAIL.getCode(),
					ModelErrorCodeEnum.GETVARIABLESBYPROCINSTID_FAIL.getDesc());
		}
	}
	
	/**
	 * 清除下一节点信息
	 */
	private void clearNextNodes(List<WFFlowElement> result) {
		// A null list is tolerated and left alone. Each element's getNextNodes() is cleared
		// directly, so a null next-node list on any element would throw a NullPointerException,
		// which the caller's catch turns into a failure result.
		if (result != null) {
			for (WFFlowElement element : result) {
				element.getNextNodes().clear();
			}
		}
	}

    /**
     * This endpoint returns the process category tree and takes no parameters, so only the query
     * permission is checked. Only KDException is caught and mapped to GETPROCESSCATEGORYDATAERROR;
     * other exceptions propagate out of the method.
     */
    @ApiGetMapping(value = "/getProcessCategoryData", desc = "获取流程分类树数据")
    public CustomApiResult<Object> getProcessCategoryData() {
        if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
                    TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
        }
        try {
            // The category data is returned as an untyped Object, so its shape is defined entirely
            // by the service.
            Object result = workflowService.getProcessCategoryData();
            return CustomApiResult.success(result);
        } catch (KDException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.GETPROCESSCATEGORYDATAERROR.getCode(),
                    ModelErrorCodeEnum.GETPROCESSCATEGORYDATAERROR.getDesc());
        }
    }

    /**
     * This endpoint is mapped as POST, unlike the other read endpoints, and returns the workflow
     * multilingual resource entry ids under one process category.
     */
    @ApiPostMapping(value = "/getWorkflowResourceIdsByCategoryId", desc = "根据流程类别ID获取全部的工作流多语言词条ID")
    public CustomApiResult<List<Map<String, Object>>> getWorkflowResourceIdsByCategoryId(
            @ApiParam(value = "流程类别Id", required = true) Long categoryId) {
        // The category id is logged at debug level before the permission check, so denied requests
        // are logged as well.
        logger.debug(String.format("[request param] categoryId: %s", categoryId));
        if (!WfPermUtils.hasProcessQueryPerm("api_v2")) {
            return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
                    TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
        }
        try {
            // Here parameter validation sits inside the try block, unlike the other endpoints.
            // isEmpty throws nothing the catch handles, so the result matches the other endpoints'
            // pattern of validation before the call.
            if (WfUtils.isEmpty(categoryId)) {
                return CustomApiResult.fail(ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
                        ModelErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
            }
            List<Map<String, Object>> result = workflowService.getWorkflowResourceIdsByCategoryId(categoryId);
            return CustomApiResult.success(result);
        } catch (KDException e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail(ModelErrorCodeEnum.GETWORKFLOWRESOURCEIDSBYCATEGORYIDERROR.getCode(),
                    ModelErrorCodeEnum.GETWORKFLOWRESOURCEIDSBYCATEGORYIDERROR.getDesc());
        }
    }
}
