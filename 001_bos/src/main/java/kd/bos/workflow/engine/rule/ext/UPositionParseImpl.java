/*
 * Looks up the main job of one or more users through UserServiceHelper.getUserMainJob. It accepts
 * the same parameter shapes as the other expression parsers in this package: a Long, a
 * DynamicObject, a DynamicObjectCollection, a comma-separated string of user ids, or a list of
 * objects or collections. A single user returns the helper's result unchanged. Several users
 * return their non-empty results joined with commas, or null when none are found. A null parameter
 * or an empty list returns null, and other types raise KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

public class UPositionParseImpl implements IExtExpressionParse {

	@Override
	public Object parseExpression(AgentExecution execution, Object param) {
		Object result = null;
		if(param == null) {
			return null;
		}
		if(param instanceof Long) {
			Long uid = (Long)param;
			// The helper's value is returned as is, even when empty.
			result = UserServiceHelper.getUserMainJob(uid);
		}else if(param instanceof DynamicObject) {
			DynamicObject dynObj = (DynamicObject) param;
			Long uid = dynObj.getLong("id");
			result = UserServiceHelper.getUserMainJob(uid);
		}else if(param instanceof DynamicObjectCollection) {
			DynamicObjectCollection users = (DynamicObjectCollection) param;
			StringBuilder sb = new StringBuilder ();
			for (int i = 0; i < users.size(); i++) {
				String roleIds = UserServiceHelper.getUserMainJob(users.get(i).getLong("id"));
				if(WfUtils.isNotEmpty(roleIds)) {
					// Each job gets a leading comma that substring(1) strips: jobs "a" and "b"
					// build ",a,b", which becomes "a,b".
					sb.append(',').append(roleIds);
				}
			}
			// When no job was appended, sb is empty and result stays null.
			if(sb.length() > 1) {
				result = sb.substring(1);
			}
		}else if(param instanceof String) {
			if(WfUtils.isNotEmptyString(param)) {
				try {
					if(param.toString().contains(",")) {
						String[] uidArr = param.toString().split(",");
						for(int i=0;i<uidArr.length;i++) {
							if(WfUtils.isNotEmpty(uidArr[i])) {
								String t = UserServiceHelper.getUserMainJob(Long.parseLong(uidArr[i]));
								// While result is empty, each lookup replaces it even if that
								// lookup is empty too. Once result holds a value, empty lookups
								// are skipped. For "1,2" with jobs "" and "j2", the result is
								// "j2".
								if(WfUtils.isNotEmptyString(result) && WfUtils.isNotEmpty(t)) {
									result = result + "," + t;
								}else if(!WfUtils.isNotEmptyString(result)) {
									result = t;
								}
							}
						}
					}else {
						// A NumberFormatException from parsing falls into the catch below and
						// becomes KDException.
						Long uid = Long.parseLong(param.toString());
						result = UserServiceHelper.getUserMainJob(uid);
					}
				}catch(Exception e){
					throw new KDException(WFErrorCode.conditionParseError(),
							String.format(ResManager.loadKDString("工作流条件解析错误，传入的用户ID无法转换为正确的Long类型，请检查参数：%s。",
									"UPositionParseImpl_1", "bos-wf-engine", new Object[0]), param.toString()));
				}
			}
		}else if(param instanceof List<?>) {
			if(((List<?>)param).isEmpty()) {
				return null;
			}else if(((List<?>)param).get(0) instanceof DynamicObject) {
				StringBuilder sb = new StringBuilder ();
			    for(DynamicObject d : (List<DynamicObject>)param) {
			    	String roleIds = UserServiceHelper.getUserMainJob(d.getLong("id"));
					if(WfUtils.isNotEmpty(roleIds)) {
						sb.append(',').append(roleIds);
					}
			    }
			    if(sb.length() > 1) {
			    	result = sb.substring(1);
			    }
			}else if(((List<?>)param).get(0) instanceof DynamicObjectCollection) {
				StringBuilder sb = new StringBuilder ();
		        for (DynamicObjectCollection collection : (List<DynamicObjectCollection>) param) {
		        	for(DynamicObject d : collection) {
		        		String roleIds = UserServiceHelper.getUserMainJob(d.getLong("id"));
		    			if(WfUtils.isNotEmpty(roleIds)) {
		    				sb.append(',').append(roleIds);
		    			}
		        	}
			    }
		        if(sb.length() > 1) {
		        	result = sb.substring(1);
		        }
			}
		}else {
			throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString(
					"属于工作流条件解析错误，参数类型错误，请检查。", "UPositionParseImpl_2", "bos-wf-engine", new Object[0]));
		}
		return result;
	}
}
