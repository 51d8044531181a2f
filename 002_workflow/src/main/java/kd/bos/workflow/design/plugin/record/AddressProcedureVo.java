package kd.bos.workflow.design.plugin.record;

import java.util.Date;

import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;

/**
 * One step of how a process found the participants of a node, as the page of the address
 * procedure shows it.
 */
public class AddressProcedureVo {

    private String activityName;
    private String content;
    private Date createDate;

    /**
     * The entity must not be null.
     */
    public static AddressProcedureVo fromEntity(RuntimeParseLogEntity entity) {
        AddressProcedureVo vo = new AddressProcedureVo();
        // A step with no activity name keeps a null name instead of failing on the locale lookup.
        vo.activityName = entity.getActivityName() == null ? null : entity.getActivityName().getLocaleValue();
        vo.content = entity.getContent();
        vo.createDate = entity.getCreateDate();
        return vo;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getContent() {
        return content;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
