package kd.bos.workflow.taskcenter.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.mservice.form.FormService;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Approval form plugin. Bill validation and save operations run through the task, the open bill
 * page or a mobile bill-summary config, depending on the cached "realFormKey".
 */
public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter  {

	/**
	 * Returns true when variables is null or holds neither key. An "error" entry wins over
	 * "confirmTips". A confirm box also returns false, so the submit waits for the user's answer
	 * in the callback.
	 */
	private boolean validateSubmitInfo(Map<String, Object> variables, boolean isShowConfirmTips) {
		boolean canSubmit = true;
		if (null != variables) {
			Object errorInfo = variables.get("error");
			if (null != errorInfo) {
				this.getView().showTipNotification((String) errorInfo, 5000);
				canSubmit = false;
			} else {
				if (isShowConfirmTips) {
					Object confirmTips = variables.get("confirmTips");
					if (null != confirmTips) {
						// The callback id must match the one handled by the confirm callback, or
						// the answer is lost.
						this.getView().showConfirm(confirmTips.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("isSubmitWhenNoNextPerson"));
						canSubmit = false;
					}
				}
			}
		}
		return canSubmit;
	}
	//初始化审批数据出错处理
	protected void dealWithExceptionForInitial(Exception e){
		dealWithException(e, ResManager.loadKDString(" 页面初始化失败。","ApprovalPluginNew_16", "bos-wf-formplugin", new Object[] {  }));
	}

	protected void dealWithException(Exception e,String otherInfo) {
		logger.info(WfUtils.getExceptionStacktrace(e));
		if (e instanceof WFObjectNotFoundException) {
			String approvalPluginNew_2 = ResManager.loadKDString("任务已处理，无法再次提交。%s", "ApprovalPluginNew_2", "bos-wf-formplugin", new Object[]{});
			// The resource text carries one %s. An empty otherInfo is replaced by "" so the text
			// never shows "null".
			String format = String.format(approvalPluginNew_2, WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
			this.getView().showErrorNotification(format);
		} else if (e instanceof WFBizOperationException) {
			String tips = e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
			Object[] args = ((WFBizOperationException)e).getArgs();
			boolean isRedError = false;
			// Only a FatalError in args[1] makes the message red. Fewer than two args, or any
			// other level, gives a tip.
			if (null != args && args.length > 1 && args[1] instanceof ErrorLevel) {
				isRedError = ErrorLevel.FatalError == ((ErrorLevel)args[1]);
			}
			if (isRedError) {
				this.getView().showErrorNotification(tips);
			} else {
				this.getView().showTipNotification(tips);
			}
		} else if (e instanceof WFBizException || e instanceof WFEngineException || e instanceof KDBizException) {
			this.getView().showErrorNotification(e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : ""));
		} else {
			// Any exception type not listed above falls through to here and shows its full stack
			// trace.
			this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e), ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[]{}));
		}
	}

	/**
	 * Routing by realFormKey: a plain bill page (no "billSummary", no trailing "$") runs the
	 * operation on that page. A key ending in "$" goes through the summary config. An empty key,
	 * or one containing "billSummary" without "$", runs the operation on the task.
	 */
	private boolean validateBillInfo(String taskId, Map<String, String> variable, FlowElement flow) {
		Boolean isSaveBillSuccess = true;
		String realFormkey = (String) this.getPageCache().get("realFormKey");
		String auditType = (String) variable.get("auditType");
		String validateOp = null;
		try {
			String suspensionState = (String)this.getPageCache().get("SUSPENSIONSTATE");
			String activeState = (String)this.getPageCache().get("ACTIVESTATE");
			String billno = (String)this.getPageCache().get("BILLNO");
			// Checked first, so a task in the wrong suspension or active state fails before any
			// bill operation runs.
			TaskHelper.validateTaskStatus(billno, suspensionState, activeState);
			// Compares exact runtime class names, so subclasses of these task types are not
			// validated.
			if (flow != null && (flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName()) || flow.getClass().getTypeName().equalsIgnoreCase(YunzhijiaTask.class.getTypeName()))) {
				BillSetting billSetting = ((AuditTask)flow).getBillSetting();
				if (billSetting != null) {
					validateOp = TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(billSetting, auditType);
					if (WfUtils.isNotEmpty(validateOp)) {
						String entityNumber = (String)this.getPageCache().get("entitynumber");
						String businessKey = (String)this.getPageCache().get("businesskey");
						if (WfUtils.isNotEmpty(realFormkey) && !realFormkey.contains("billSummary") && !realFormkey.endsWith("$")) {
							isSaveBillSuccess = this.invokeValidate(entityNumber, businessKey, (String)this.getPageCache().get("billPageId"), validateOp, variable);
						} else {
							if (!WfUtils.isNotEmpty(realFormkey) || !realFormkey.endsWith("$")) {
								// An external-interface value is validated against the stored
								// bill. The result is returned as is, with no message shown here.
								if (ExternalInterfaceUtil.isValidValue(validateOp)) {
                                    DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
                                    return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
								}

								// This writes into the caller's map, so the flag stays set for
								// later uses of the same map.
								variable.put("ignoreIdempotent", String.valueOf(true));
								OperationResult ret = this.getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId), validateOp, variable);
								if (!ret.isSuccess()) {
									this.getView().showOperationResult(ret);
								}

								return ret.isSuccess();
							}

							isSaveBillSuccess = this.invoteBillOperateForBillSummary(validateOp, realFormkey, false, taskId, variable);
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return isSaveBillSuccess;
	}
	
	private boolean invokeValidate(String entityNumber, String businessKey, String billPageId, String extItfValue, Map<String, String> variable) {
		if (ExternalInterfaceUtil.isValidValue(extItfValue)) {
			 DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
			return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, extItfValue);	
		} else {
			return this.doBillOperation(billPageId, extItfValue, variable);
		}
	}

	/**
	 * Runs only when the bill setting reports modified fields and has a save operation. A key
	 * containing "billSummary" without a trailing "$" does nothing and returns true.
	 */
	private boolean saveBillInfo(Map<String, String> variable, FlowElement flow) {
		Boolean isSaveBillSuccess = true;
		String realFormkey = (String)this.getPageCache().get("realFormKey");
		try {
			if (flow != null && WfUtils.isNotEmpty(realFormkey)) {
				BillSetting billSetting = ((AuditTask)flow).getBillSetting();
				if (billSetting != null && billSetting.isFieldModified() && WfUtils.isNotEmpty(billSetting.getOperationWhenSave())) {
					if (!realFormkey.contains("billSummary") && !realFormkey.endsWith("$")) {
						String operation = ((AuditTask)flow).getBillSetting().getOperationWhenSave();
						isSaveBillSuccess = this.doBillOperation((String)this.getPageCache().get("billPageId"), operation, variable);
						if (isSaveBillSuccess) {
							String nodeId = (String)variable.get("nodeId");
							String entitynumber = (String)variable.get("entitynumber");
							String CURNODE = (String)variable.get("CURNODE");
							String businesskey = (String)variable.get("businesskey");
							String taskid = (String)variable.get("taskid");
							String result = "CURNODE:" + CURNODE + ",businesskey:" + businesskey + ",nodeId: " + nodeId + ",entitynumber:" + entitynumber + ",taskid:" + taskid + ",operation：" + operation;
							WfUtils.addLog(realFormkey, "Workflow document modification", result);
						}
					} else if (realFormkey.endsWith("$")) {
						String operation = ((AuditTask)flow).getBillSetting().getOperationWhenSave();
						isSaveBillSuccess = this.invoteBillOperateForBillSummary(operation, realFormkey, true, (String)variable.get("taskid"), variable);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return isSaveBillSuccess;
	}

	/**
	 * realFormkey must end in "$". Stripping it gives the config number, e.g. "abc$" becomes
	 * "abc". Unlike the task path in validateBillInfo, a failed operation here throws
	 * KDBizException and is not shown as a result.
	 */
	private Boolean invoteBillOperateForBillSummary(String operation, String realFormkey, boolean isSaveBill, String taskId, Map<String, String> variable){
		String billSummaryNumber = realFormkey.substring(0, realFormkey.length() - 1);
		String businesskey = (String)this.getPageCache().get("businesskey");
		QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
		DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg", "defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize", new QFilter[] { qfilter });
		String entityNumber = mobileConfig.getString("billtype_id");
		boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
		// A non-editable summary has nothing to save, so saving counts as success.
		if (!setEditable && isSaveBill) {
			return true;
		} else if (!setEditable && !isSaveBill) {
			if (ExternalInterfaceUtil.isValidValue(operation)) {
                DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
                return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
            }

			variable.put("ignoreIdempotent", String.valueOf(true));
			OperationResult ret = this.getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId), operation, variable);
			if (!ret.isSuccess()) {
				throw new KDBizException(ret.getMessage());
			}

			return true;
		} else {
			String dynamicObjectInfo = (String)this.getView().getFormShowParameter().getCustomParam("dynamicObjectInfo");
			// Without edited data from the show parameter, no operation runs and the call still
			// reports success.
			if (WfUtils.isNotEmpty(dynamicObjectInfo)) {
				DynamicObject editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, entityNumber);
				DynamicObject billInfo = ApprovalPluginUtil.initBillInfo(businesskey, entityNumber, editBillInfo, mobileConfig);
				if (ExternalInterfaceUtil.isValidValue(operation)) {
					return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
				} else {
					// These flags match those set in invokeBillOperation, so a direct operate
					// behaves like one sent through the bill page.
					OperateOption options = OperateOption.create();
					options.setVariableValue("ishasright", String.valueOf(true));
					options.setVariableValue("isStrict", String.valueOf(false));
					options.setVariableValue("cancle_standard_caSign", String.valueOf(true));
					options.setVariableValue("cancle_standard_caVerify", String.valueOf(true));
					OperationResult ret = OperationServiceHelper.executeOperate(operation, entityNumber, new DynamicObject[]{billInfo}, options);
					if (!ret.isSuccess()) {
						throw new KDBizException(ret.getMessage());
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * Copies editable summary fields from the summary page into a freshly loaded bill. It stores
	 * the JSON under "dynamicObjectInfo", the same key invoteBillOperateForBillSummary reads from
	 * the show parameter.
	 */
	protected void initBillSummaryBillInfo(Map<String, Object> customParam) {
		String realFormKey = (String)this.getPageCache().get("realFormKey");
        if (WfUtils.isNotEmpty(realFormKey) && realFormKey.endsWith("$")) {
            String billSummaryNumber = realFormKey.substring(0, realFormKey.length() - 1);
            String businesskey = (String)this.getPageCache().get("businesskey");
            QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
            DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg", "defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize", new QFilter[]{qfilter});
            boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
            if (setEditable) {
                String billType = mobileConfig.getString("billtype_id");
                DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, billType);
                String pageId = (String)this.getPageCache().get("pageid");
                IFormView view = this.getView().getView(pageId);
                PageCache pageCache = (PageCache)view.getService(IPageCache.class);
                String dynamicObjectInfo = (String)pageCache.get("dynamicObjectInfo");
                DynamicObject editBillInfo = null;
                if (dynamicObjectInfo != null) {
                    editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);
                }

                DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entries) {
                    boolean editable = object.getBoolean("editable");
                    if (editable) {
                        try {
                            String fieldkey = object.getString("fieldkey");
                            if (object.getBoolean("isheadfield")) {
                                billInfo.set(fieldkey, view.getModel().getValue(fieldkey));
                            } else {
                                String entryKey = object.getString("entrylocation");
                                DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(entryKey);
                                // One entry row takes the value from the page model. Several rows
                                // need the edited copy and assume it has the same row count. With
                                // no rows, the field is left unchanged.
                                if (datas.size() == 1) {
                                    ((DynamicObject)datas.get(0)).set(fieldkey, view.getModel().getValue(fieldkey));
                                } else if (datas.size() >= 2 && editBillInfo != null) {
                                    // several entry rows: copy the edited values row by row
                                    for(int i = 0; i < datas.size(); ++i) {
                                        ((DynamicObject)datas.get(i)).set(fieldkey, ((DynamicObject)editBillInfo.getDynamicObjectCollection(entryKey).get(i)).get(fieldkey));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failing field is only logged, so the remaining editable fields are
                            // still copied.
                            logger.info(e.getMessage());
                        }
                    }
                }

                customParam.put("dynamicObjectInfo", DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo));
            }
        }
    }

	/**
	 * On the mobile form model no bill operation runs and the result is always true.
	 */
	private Boolean doBillOperation(String billPageId, String operation, Map<String, String> variable) {
		try {
			if (this.isMobileFormModel()) {
				return Boolean.TRUE;
			}
			Object result = this.invokeBillOperation(billPageId, operation, variable, false);
			WfUtils.addLog("wf_task", ResManager.loadKDString("执行业务操作", "ApprovalPluginNew_17", "bos-wf-formplugin", new Object[]{}), operation);
			return this.getResultForBillOperation(result, operation);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Every call clears "ignorewarn" first, so a stale value is not reused. When ignorewarnScene
	 * is false, it is restored only from the page cache entry "confirmCallBackIdForValidator" +
	 * operation, e.g. "confirmCallBackIdForValidatorsave".
	 */
	private Object invokeBillOperation(String billPageId, String operation, Map<String, String> variable, boolean ignorewarnScene) {
		String appId = this.getView().getServiceAppId(billPageId);
		logger.info("ApprovalPluginNew invokeBillOperation :   " + operation + "_" + appId);

		// An empty map is swapped for a new one, so in that case the caller's map does not see the
		// entries added below.
		if(WfUtils.isEmptyForMap(variable)){
			variable = new HashMap<String, String>();
		}
		variable.put("entitynumber", (String)this.getPageCache().get("entitynumber"));
		variable.put("businesskey", (String)this.getPageCache().get("businesskey"));
		variable.put("isPCShow", (String)this.getPageCache().get("isPCShow"));
		variable.put("ignoreAssignPerson", "true");
		variable.put("WF", "TRUE");
		variable.put("needlog", String.valueOf(true));
		variable.put("ishasright", String.valueOf(Boolean.TRUE));
		variable.put("cancle_standard_caSign", String.valueOf(true));
		variable.put("cancle_standard_caVerify", String.valueOf(true));
		variable.remove("ignorewarn");
		if (!ignorewarnScene) {
			variable.put("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
			String ignorewarnStr = (String)this.getPageCache().get("confirmCallBackIdForValidator" + operation);
			if (null != ignorewarnStr) {
				variable.put("ignorewarn", ignorewarnStr);
			}
		}
		// The call is dispatched to the app that serves the bill page, so the operation runs in
		// that page's own context.
		Object result = DispatchServiceHelper.invokeBOSService(appId, FormService.class.getSimpleName(), "invokeOperationFromService", new Object[]{billPageId, operation, variable});
		return result;
	}

	private Boolean getResultForBillOperation(Object result, String operation) {
		return ApprovalPluginUtil.getResultForBillOperation(result, operation, this.getView(), this.getClass().getTypeName());
	}

	/**
	 * Forwards a non-empty "actionResult" list to the client as actions for the bill page. A null
	 * result or a result that is not a Map is ignored.
	 */
	private void sendActionResultForBillOperation(Object result, String billPageId) {
		logger.info("ApprovalPluginNew actionResult :   " + SerializationUtils.toJsonString(result));
		if(null == result){
			return;
		}
		if(!(result instanceof Map)){
			logger.info("the return value of [ApprovalPluginNew bill operation] is illegal.");
			return;
		}
		try {
			Map<String, Object> map = (Map<String, Object>) result;
			List<Object> actionResult = (List<Object>) map.get("actionResult");
			if(actionResult != null && actionResult.size() > 0) {
				HashMap arg = new HashMap();
				arg.put("pageId", billPageId);
				arg.put("actions", actionResult);
				((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("sendDynamicFormAction", arg);
			}
		} catch (Exception e) {
			throw e;
		}
	}
}
