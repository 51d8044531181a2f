/*
 * Rejects a new or edited delegate setting when it would create a delegation loop, throwing a
 * business exception that names both users. execute first fills in a missing assignor or trustee
 * from the stored setting and looks up the two display names. It then runs two checks in order: a
 * single query for an active reverse record, then a recursive walk up the chain of active settings
 * that delegate to the assignor, looking for the trustee. Nothing is written.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 委托设置保存时，数据校验，判断是否存在互相委托，或者闭环委托情况
 *
 */
public class ValidateDelegateSettingCmd implements Command<Void>, Serializable {


	private static final long serialVersionUID = -4292608078750456392L;

	private Long curDelegateId; // 当前委托Id

	private Long assignorId;    // 当前新增/修改的委托，委托人

    private Long trusteeId;     // 当前新增/修改的委托，被委托人

    private static final String ASSIGNORNAME ="assignorName";

    private static final String TRUSTEENAME ="trusteeName";

	public ValidateDelegateSettingCmd(Long curDelegateId, Long assignorId, Long trusteeId){
	    this.assignorId = assignorId;
	    this.trusteeId = trusteeId;
	    this.curDelegateId = curDelegateId;
    }

	@Override
	public Void execute(CommandContext commandContext) {
	    // If either id is missing, both are replaced from the stored record; when no record
	    // matches curDelegateId, they stay as passed.
	    if(WfUtils.isEmpty(assignorId) || WfUtils.isEmpty(trusteeId)){
            DelegateSettingEntity delegateSetting =  commandContext.getDelegateSettingEntityManager().findById(this.curDelegateId);
            if(delegateSetting != null){
                assignorId = delegateSetting.getAssignorId();
                trusteeId = delegateSetting.getTrusteeId();
            }
        }
        // Names are fetched before the checks only for the error messages, and they come back null
        // when no name string is found.
        Map<String,String> assignorAndTrusteeName = getAssignorAndTrusteeName(assignorId, trusteeId);
        String assignorName = assignorAndTrusteeName.get(ASSIGNORNAME);
        String trusteeName = assignorAndTrusteeName.get(TRUSTEENAME);
        // 1-1. 判断当前新增/修改的委托设置，是否与数据库已有的委托产生互相委托关系
		if(isMutualDelegateCmd(this.curDelegateId, this.assignorId, this.trusteeId)){
		    // 存在互相委托
            throw new KDBizException(WFErrorCode.existsMutualDelegateError(assignorName,trusteeName));
        }
		// 1-2. 判断当前新增/修改的委托设置，在加入新委托后，是否会导致该委托的被委托人本身有直接或者间接的委托
		if(isPrincipalRing(commandContext,assignorId,trusteeId)){
		    // 被委托人本身有直接或者间接的委托
            throw new KDBizException(WFErrorCode.existsDelegateRingError(assignorName,trusteeName));
        }
		return null;
	}

	/**
     * 校验新增/修改委托是否存在互相委托情况
     * @param curDelegateId
     * @param assignorId
     * @param trusteeId
     * @return
     */
	private boolean isMutualDelegateCmd(Long curDelegateId,Long assignorId,Long trusteeId) {

	    // Excluding the current id keeps an edited setting from matching its own stored row. The
	    // other filters ask for an active record (status '1') going the opposite way, so a new A→B
	    // is rejected if an active B→A exists.
	    QFilter filter1 = new QFilter("id","!=",curDelegateId);
        QFilter filter2 = new QFilter("status","=",Character.valueOf('1'));
        QFilter filter3 = new QFilter("assignorid","=",trusteeId);
        QFilter filter4 = new QFilter("trusteeid","=",assignorId);
        QFilter[] filterCondition = new QFilter[]{filter1,filter2,filter3,filter4};
        // 是否存在两条互相委托的数据
        return QueryServiceHelper.exists("wf_delegatesetting", filterCondition);
    }

    /**
     * 根据委托人，受托人，获取用户姓名
     * @param assignorId
     * @param trusteeId
     * @return
     */
    private static Map<String,String>  getAssignorAndTrusteeName(Long assignorId, Long trusteeId){
	    // The ids go in assignor-then-trustee order, and the joined name string is split on commas
	    // back into that order. A missing second name leaves the trustee name empty, and an empty
	    // name string leaves the map empty.
	    Map<String,String> assignorAndTrustee = new HashMap<>(2);
	    List<Long> userIds = new ArrayList<>(2);
	    userIds.add(assignorId);
	    userIds.add(trusteeId);
        String usersName = WfUtils.getUsersName(userIds);
        if(!WfUtils.isEmpty(usersName)){
            String[] names = usersName.split(",");
            String assignor = "";
            String trustee = "";
            if(names.length > 0){
                assignor = names[0];
            }
            if(names.length > 1){
                trustee = names[1];
            }
            assignorAndTrustee.put(ASSIGNORNAME, assignor);
            assignorAndTrustee.put(TRUSTEENAME, trustee);
        }
        return assignorAndTrustee;
    }


    /**
     * 校验是否存在闭环委托
     * @param commandContext
     * @param origAssignorId 当前委托设置 的委托人
     * @param origTrusteeId 当前委托设置 的被委托人
     * @return
     */
    private Boolean isPrincipalRing(CommandContext commandContext,Long origAssignorId,Long origTrusteeId){

        // The flag only ever turns from false to true, because each call below receives the
        // current value and returns true once any branch finds a ring.
        Boolean isDelegateRing = false;
        /**
         * 查询条件为：
         * 1. 委托设置中，是生效状态的
         * 2. trusteid = origAssignorId (当前数据的委托人，作为其他委托设置数据的受托人信息)
         */
        QFilter filter1 = new QFilter("status","=", Character.valueOf('1'));
        QFilter filter2 = new QFilter("trusteeid","=", origAssignorId);
        QFilter[] filterCondition = new QFilter[]{filter1,filter2};
        // These are the users who actively delegate to the current assignor, and each one's
        // assignor starts a separate upward walk.
        List<DelegateSettingEntity> delegateEntities = commandContext.getDelegateSettingEntityManager().findByQueryFilters(filterCondition, "assignorid",null);
        for(DelegateSettingEntity delegateEntity:delegateEntities){
           //对每条委托设置数据：递归校验是否存在闭环委托
            isDelegateRing = isDelegateRing(commandContext,origAssignorId,origTrusteeId,delegateEntity.getAssignorId(),isDelegateRing,0);
        }
        return isDelegateRing;
    }

    /**
     * 校验某一受托人是否存在有效的委托(递归检验)
     * @param commandContext
     * @param assignorId
     * @param origTrusteeId 当前委托设置 的被委托人
     * @param isDelegateRing 返回值用于校验是否存在闭环委托
     * @return
     */
    private Boolean isDelegateRing(CommandContext commandContext,Long origAssignorId,Long origTrusteeId,Long assignorId ,Boolean isDelegateRing,int count){
        // 递归超过50次，直接阻断，避免出现死递归
        if(count > 50){
            // Past 50, the chain is treated as a ring rather than searched further. count rises by
            // one for each child visited in a frame, so it grows with both depth and earlier
            // siblings.
            return true;
        }
        /**
         * 查询条件为：
         * 1. 委托设置中，是生效状态的
         * 2. trusteid = assignorId (某一个委托人，作为其他委托设置数据的受托人信息)
         */
        QFilter filter1 = new QFilter("status","=", Character.valueOf('1'));
        QFilter filter2 = new QFilter("trusteeid","=", assignorId);
        QFilter[] filterCondition = new QFilter[]{filter1,filter2};
        List<DelegateSettingEntity> entities =  commandContext.getDelegateSettingEntityManager().findByQueryFilters(filterCondition,"assignorid",null);
        for(DelegateSettingEntity entity:entities){
            // 某一个受托人，存在有效的委托（委托人） id 与最初的被委托人一致，判断为闭环
            if(origTrusteeId.equals(entity.getAssignorId())){
                isDelegateRing = true;
                break;
            }
            // 将委托人作为受托人，如果再有数据存在委托，再次递归
            isDelegateRing = isDelegateRing(commandContext,origAssignorId,origTrusteeId,entity.getAssignorId(),isDelegateRing,++count);
        }
        return isDelegateRing;
    }

}
