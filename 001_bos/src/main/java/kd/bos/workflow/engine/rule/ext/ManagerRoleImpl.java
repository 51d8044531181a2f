/*
 * Resolves the workflow roles of the managers of one or more organizations. The parameter can be a
 * Long, a DynamicObject, a comma-separated string, a DynamicObjectCollection, or a list of objects
 * or collections, and each shape is turned into a list of org ids. For each org,
 * UserServiceHelper.getPerson with MANAGER_OF_ORG fills a list with the managers' user ids. Each
 * user id is then mapped through OrgRelationUtil.getWfRoleIdByUid, and the non-empty roles are
 * joined with commas. A null parameter or an empty list returns null, and unsupported types raise
 * KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * manage:取组织负责人，返回负责人对应的工作流角色，多个角色以","分隔
 */
public class ManagerRoleImpl implements IExtExpressionParse {

	private Log log = LogFactory.getLog(this.getClass());

	@Override
	public Object parseExpression(AgentExecution execution, Object param) {		
		if(param == null) {
			return null;
		}
		List<Long> orgIds = new ArrayList<>();
		if(param instanceof Long) {
			Long orgId = (Long)param;
			orgIds.add(orgId);
		}else if(param instanceof DynamicObject) {
			DynamicObject dynObj = (DynamicObject) param;
			Long orgId = dynObj.getLong("id");
			orgIds.add(orgId);
		}else if(param instanceof String) {
			if(WfUtils.isNotEmptyString(param)) {
				try {
					// For "1,,2" the split gives "1", "" and "2", and segments that fail
					// WfUtils.isNotEmpty are skipped before parsing.
					if(param.toString().contains(",")) {
						String[] oidArr = param.toString().split(",");
						for(int i=0;i<oidArr.length;i++) {
							if(WfUtils.isNotEmpty(oidArr[i])) {
								orgIds.add(Long.parseLong(oidArr[i]));
							}
						}
					}else {
						Long orgId = Long.valueOf((String)param);
						orgIds.add(orgId);
					}
				}catch(Exception e) {
					throw new KDException(WFErrorCode.conditionParseError(), String.format(
							ResManager.loadKDString("负责人工作流角色解析错误，传入组织ID“%s”不能转化为正确的Long类型，请检查。", "ManagerRoleImpl_3", "bos-wf-engine", new Object[0]),
							(String) param));
				}
			}
		}else if(param instanceof DynamicObjectCollection) {
			DynamicObjectCollection users = (DynamicObjectCollection) param;
			if(users != null) {
				for (int i = 0; i < users.size(); i++) {
					orgIds.add(users.get(i).getLong("id"));
				}
			}
		}else if(param instanceof List<?>) {
			// Only the first element's type decides how the whole list is read; a list of any
			// other element type adds no ids and the method returns "".
			if(((List<?>)param).isEmpty()) {
				return null;
			}else if(((List<?>)param).get(0) instanceof DynamicObject) {
		        for(DynamicObject d : (List<DynamicObject>)param) {
		        	orgIds.add(d.getLong("id"));
			    }
			}else if(((List<?>)param).get(0) instanceof DynamicObjectCollection) {
		        for (DynamicObjectCollection collection : (List<DynamicObjectCollection>) param) {
		        	for(DynamicObject i : collection) {
		        		orgIds.add(i.getLong("id"));
		        	}
			    }
			}
		}else {
			throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString(
					"无法解析组织ID，参数类型错误，请检查。", "ManagerRoleImpl_1", "bos-wf-engine", new Object[0]));
		}
		String resultForHelper = "";
		List<Long> userIds = new ArrayList<>();
		if(!orgIds.isEmpty()) {
			for(Long orgId : orgIds) {
				List<Long> ud = new ArrayList<>();
				// resultForHelper keeps only the last org's return value and is used only in the
				// debug log below.
				resultForHelper = UserServiceHelper.getPerson(orgId, 0L, PersonQueryType.MANAGER_OF_ORG, ud);
				if(!ud.isEmpty()) {
					userIds.addAll(ud);
				}
			}
		}
		String ret = "";
		StringBuilder result =  new StringBuilder ();
		if(!userIds.isEmpty()) {
			// Duplicate manager ids or roles are not removed, so a manager of two orgs contributes
			// their role twice.
			for(Long id : userIds) {
				String role = OrgRelationUtil.getWfRoleIdByUid(id);
				if(WfUtils.isNotEmpty(role)) {
					result.append(role).append(",");
				}
			}
			// Trims the trailing comma: roles r1 and r2 build "r1,r2," and become "r1,r2"; when no
			// role is found, ret stays "".
			if(result.length() > 1 && result.toString().endsWith(",")) {
				ret = result.substring(0,(result.length() -1));
			}
		}
		log.debug(String.format("ManagerRoleImpl resultForHelper[%s]:orgId[%s],userIds[%s],ret[%s]",  resultForHelper, WfUtils.listToString(orgIds,","), WfUtils.listToString(userIds,","), ret));
		return ret;
	}

}
