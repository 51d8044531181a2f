/*
 * Prepares and runs batch data-signature work for workflow tasks. collectionData reads
 * comma-separated task ids from the form's "taskids" parameter, loads the wf_task rows and uses
 * each row's JSON "control" flags to sort it into verify-sign, sign or no-sign groups inside one
 * SignInfoForBatch. verifySignsForBatch then checks existing signatures and takes failing business
 * keys out through removeTask, writing "[billno]message" lines to failList. signForBatch sends a
 * client sign command for the sign group, moves keys that need no signature to the no-sign list,
 * and on success stores the batch state and fail list in the page cache. Collection must run
 * first, since both later steps rely on the entity number and bill-number mapping it fills.
 */
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LoadingType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ca.SignCommandParam;
import kd.bos.servicehelper.ca.SignCommandResult;
import kd.bos.servicehelper.ca.SignServiceHelper;
import kd.bos.workflow.taskcenter.plugin.entity.SignInfoForBatch;

public class SignServiceUtil {

	private static Log logger = LogFactory.getLog(SignServiceUtil.class);

	/**
	 * Parses the scheme's sign-operate JSON as a list and returns false as soon as any map entry
	 * has ClearPin set to Boolean false, otherwise true. Example:
	 * [{"ClearPin":true},{"ClearPin":false}] gives false, while a missing key or the string
	 * "false" leaves the result true.
	 */
	public static boolean getClearPin(SignScheme signScheme){
		boolean clearPinStr = true;
		String signOperateStr = signScheme.getSignOperate();
		logger.info("ApprovalPluginUtil.doSignOperate sign signOperateStr: " + signOperateStr);
		List signOperateList = SerializationUtils.fromJsonString(signOperateStr, List.class);
		Object clearPinObj = null;
		for (Object obj : signOperateList) {
			if (!(obj instanceof Map)) {
				continue;
			}
			clearPinObj = ((Map)obj).get("ClearPin");
			if (clearPinObj instanceof Boolean && !(Boolean)clearPinObj) {
				clearPinStr = false;
				break;
			}
		}
		return clearPinStr;
	}

	/**
	 * Converts the keys to the entity's primary-key type before getByIds, e.g. "1001" becomes Long
	 * 1001 for a numeric key; a non-numeric key then throws NumberFormatException.
	 */
	public static DynamicObjectCollection getSignDocs(String entityNumber, List<Object> businessKeys){
		// 按实体主键类型将 businessKeys 转为 String 或 Long
		if(isStringPk(entityNumber)){
			businessKeys = businessKeys.stream().map(businessKey-> String.valueOf(businessKey)).collect(Collectors.toList());
		}else{
			businessKeys = businessKeys.stream().map(businessKey-> Long.parseLong(businessKey.toString())).collect(Collectors.toList());
		}

		ORM orm = ORM.create();
		return orm.getByIds(entityNumber, businessKeys);
	}

	/**
	 * Only a VarcharProp primary key counts as a string key; every other key type is treated as
	 * numeric.
	 */
	private static boolean isStringPk(String entityNumber){
		MainEntityType type =  EntityMetadataCache.getDataEntityType(entityNumber);
		ISimpleProperty pkProp = type.getPrimaryKey();
		if(pkProp instanceof VarcharProp){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * The "taskids" parameter must be present, since a null value fails at split, and each segment
	 * must parse as a Long or Long.valueOf throws.
	 */
	public static SignInfoForBatch collectionData(IFormView view ){
		SignInfoForBatch signInfoForBatch = new SignInfoForBatch();

		String taskIdsStr = (String) view.getFormShowParameter().getCustomParam("taskids");
		logger.info("SignServiceUtil.collectionData taskids: " + taskIdsStr);
		String[] arrs = taskIdsStr.split(",");
		Long[] taskids = new Long[arrs.length];

		int i = 0;
		for (String val : arrs) {
			taskids[i] = Long.valueOf(val);
			i++;
		}
		// Loads only the fields read below, filtered to the requested task ids.
		DynamicObject[] collection = BusinessDataServiceHelper.load("wf_task", "businesskey, control, entitynumber, id, billno",
				new QFilter[]{
						new QFilter(  "id", "in", taskids)
				});
		for (DynamicObject dynamicObject : collection) {
			Long taskId = dynamicObject.getLong("id");
			//是否需要验签
			boolean verifySignSetting = isControlSetting(dynamicObject.getString("control"), "dataSignedVerify");
			//是否需要签名存证
			boolean signSetting = isControlSetting(dynamicObject.getString("control"), "dataSignedAdd");
			if (verifySignSetting || signSetting) {//需要验签或签名存证
				//校验是否相同业务实体
				String entityNumberStr = dynamicObject.getString("entitynumber");
				// The first task that needs signing fixes the entity number; a later task with a
				// different entity sets isSignForSameEntity to false, and the check only runs
				// while the flag is still true, so it stays false.
				if(null == signInfoForBatch.getEntityNumber()){
					signInfoForBatch.setEntityNumber(entityNumberStr);
				}
				if(signInfoForBatch.isSignForSameEntity() && !signInfoForBatch.getEntityNumber().equals(entityNumberStr)){
					signInfoForBatch.setSignForSameEntity(false);
				}

				String businessKey = dynamicObject.getString("businesskey");
				// The bill number is kept per business key so failure messages can name the bill.
				signInfoForBatch.putBusinessAndBillnoMapping(businessKey,  dynamicObject.getString("billno"));

				// A task can fall into both the verify and the sign group when both flags are set.
				if(verifySignSetting){//需要验签
					signInfoForBatch.putVerifySignTask(businessKey, taskId);
				}
				if(signSetting){//需要签名存证
					signInfoForBatch.putSignTask(businessKey, taskId);
				}
			}else{// 不验签 不存证
				signInfoForBatch.addNoSignTaskIds(taskId);
			}
		}
		// totalCount counts every requested id, including ids that matched no wf_task row.
		view.getPageCache().put("totalCount", String.valueOf(taskids.length));
		return signInfoForBatch;
	}

	/**
	 * Returns true only when the field's value prints as "true" (case ignored). Example:
	 * {"dataSignedVerify":"true"} gives true, {"dataSignedVerify":1} gives false, and a null or
	 * empty control, an empty map or a missing key all give false.
	 */
	public static boolean isControlSetting(String control,String field){
		if (null == control || control.isEmpty()) {
			return false;
		}

		Map<String, Object> controlMap = (Map<String, Object>) SerializationUtils.fromJsonString(control, Map.class);
		if (null != controlMap && !controlMap.isEmpty()) {
			Object value = controlMap.get(field);
			if(null == value){
				return false;
			}
			return Boolean.parseBoolean(value.toString());
		}
		return false;
	}

	/**
	 * @param signInfoForBatch 签名的数据收集
	 * @param failList 失败数据记录
	 */
	public static void verifySignsForBatch(SignInfoForBatch signInfoForBatch, List<String> failList) {
		// Nothing to verify, so failList is left unchanged.
		if(!signInfoForBatch.isNeedVerifySignTask()){
			return;
		}

		Map<String, List<Long>> verifySignMapping = signInfoForBatch.getVerifySignTask();
		List<Object> businessKeys = verifySignMapping.keySet().stream().collect(Collectors.toList());
		logger.debug("SignServiceUtil.verifySignsForBatch() entityNumber: "+signInfoForBatch.getEntityNumber()+";businessKeys: "+businessKeys);
		// The result is keyed by primary key; each key is turned into a String below to match the
		// businesskey-keyed mappings.
		Map<Object, VerifySignInfo> verifyResult = SignServiceHelper.verifySignByIds(signInfoForBatch.getEntityNumber(), businessKeys);
		Iterator<Map.Entry<Object, VerifySignInfo>> ite = verifyResult.entrySet().iterator();

        while (ite.hasNext()) {
			Map.Entry<Object, VerifySignInfo> entry = ite.next();
			VerifySignInfo verifySignInfo = entry.getValue();
			logger.debug("SignServiceUtil.verifySignsForBatch() verifySignInfo : "+verifySignInfo+";verifySignInfo.isSuccess(): "+verifySignInfo.isSuccess()) ;
			// Verified keys stay in the batch for the signing step.
			if(verifySignInfo.isSuccess()){
				//验签成功的，放入后续流程
                continue;
            }
            //验签失败的，记录失败日志，并移除
			String businessKey = String.valueOf(entry.getKey());
			logger.debug("SignServiceUtil.verifySignsForBatch() businessKey : "+businessKey) ;
			// A failed key is removed and recorded as "[billno]message", e.g. bill "B1" with
			// message "bad" gives "[B1]bad".
			signInfoForBatch.removeTask(businessKey);
            StringBuilder failMsg = new StringBuilder();
			failMsg.append("[").append((String) signInfoForBatch.getBusinessAndBillnoMapping().get(businessKey)).append("]").append(verifySignInfo.getMessage());
			failList.add(failMsg.toString());
		}
		logger.debug("SignServiceUtil.verifySignsForBatch() failList : "+failList) ;

	}

	/**
	 * @param signInfoForBatch
	 * @param signScheme 签名方案
	 * @param signOperateCallback 签名回调
	 * @param failList
	 * @param view
	 * @return  true 已发起签名;    false 无需签名或签名失败
	 */
	public static boolean signForBatch(SignInfoForBatch signInfoForBatch, SignScheme signScheme, SignOperateCallback signOperateCallback, List<String> failList, IFormView view){
		// Returns false without calling the sign service when no task needs a signature.
		if(!signInfoForBatch.isNeedSignTask()){
			return false;
		}

		List<Object> businessKeys = signInfoForBatch.getSignTask().keySet().stream().collect(Collectors.toList());
		boolean clearPin = getClearPin(signScheme);
		logger.debug("SignServiceUtil.signForBatch clearPin:" + clearPin);
		DynamicObjectCollection docs = getSignDocs(signInfoForBatch.getEntityNumber(), businessKeys);
		// The options are set on the callback before it is placed in the sign parameter.
		setSignOperateCallbackOption(signOperateCallback);
		logger.debug("SignServiceUtil.signForBatch businessKeys:" + businessKeys);
		SignCommandParam signParam = new SignCommandParam(signInfoForBatch.getEntityNumber(), docs, signOperateCallback, clearPin, false);
		SignCommandResult signResult = SignServiceHelper.sendClientSignCommand(signParam);
		logger.info("SignServiceUtil.signForBatch signResult:" + signResult);
		List<Object> needPkIds = signResult.getNeedPkIds();
		logger.debug("SignServiceUtil.signForBatch signResult needPkIds:" + needPkIds);
		// When no document needs signing the method returns here, before notNeedPkIds are moved,
		// so the batch state is left as it was.
		if(null == needPkIds || needPkIds.isEmpty()){
			return false;
		}
		List<Object> notNeedPkIds = signResult.getNotNeedPkIds();
		logger.debug("SignServiceUtil.signForBatch signResult notNeedPkIds:" + notNeedPkIds);
		// Each key's task ids are read from the sign mapping and added to the no-sign list before
		// removeTask drops the key, so the ids come from the mapping while the key is still there.
		for (Object pkId : notNeedPkIds) {
			String businessKey = String.valueOf(pkId);
			signInfoForBatch.getNoSignTaskIds().addAll((Collection) signInfoForBatch.getSignTask().get(businessKey));
			signInfoForBatch.removeTask(businessKey);
		}
		logger.debug("SignServiceUtil.signForBatch signResult notNeedPkIds noSignTaskIds:" + signInfoForBatch.getNoSignTaskIds());

		OperationResult opResult = signResult.getOperationResult();
		logger.info("SignServiceUtil.signForBatch opResult:" + opResult+";opResult.isSuccess(): "+opResult.isSuccess()) ;
		// On success the loading mask is shown and the batch state and fail list are stored as
		// JSON in the page cache under "signInfoForBatch" and "failList".
		if(opResult.isSuccess()){
			showLoading(view, ResManager.loadKDString("批量添加数字签名中。", "SignServiceUtil_02", "bos-wf-formplugin", new Object[0]), true);
			Map<String, String> cacheMap = new HashMap<>();
			cacheMap.put("signInfoForBatch", SerializationUtils.toJsonString(signInfoForBatch));
			cacheMap.put("failList", SerializationUtils.toJsonString(failList));
			view.getPageCache().put(cacheMap);
			return true;
		}else{
			// On failure every key in needPkIds is removed and gets the same operation message,
			// labelled with its bill number.
			StringBuilder failMsg = null;
			for (Object pkId : needPkIds) {
				String businessKey = String.valueOf(pkId);
				signInfoForBatch.removeTask(businessKey);

				failMsg = new StringBuilder();
				failMsg.append("[").append((String) signInfoForBatch.getBusinessAndBillnoMapping().get(businessKey)).append("]").append(opResult.getMessage());
				failList.add(failMsg.toString());
			}
			logger.debug("SignServiceUtil.signForBatch failList :" + failList) ;
			return false;
		}
	}

	/**
	 * Builds fresh options with signCallbackFlag "true", signFirstSave "false" and isStrict
	 * "false", replacing the callback's option object.
	 */
	public static void setSignOperateCallbackOption(SignOperateCallback signOperateCallback) {
		OperateOption options = OperateOption.create();
		options.setVariableValue("isStrict", "false");
		options.setVariableValue("signCallbackFlag", "true");
		options.setVariableValue("signFirstSave", "false");
		options.setVariableValue("isStrict", "false");
		signOperateCallback.setOption(options);
	}

	/**
	 * Sends a setPageLoading client action for this page with the text, the default loading type
	 * and the visibility; passing false for visible asks the client to hide the mask.
	 */
	public static void showLoading(IFormView view,String msg, boolean visible){
		HashMap<String,Object> paraMap = new HashMap<>(4);
		paraMap.put("text", msg);
		paraMap.put("type", LoadingType.Default.getType());
		paraMap.put("visible", visible);
		paraMap.put("pageId", view.getPageId());
		IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
		proxy.addAction("setPageLoading", paraMap);
	}

}
