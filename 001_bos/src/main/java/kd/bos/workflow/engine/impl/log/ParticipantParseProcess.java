/*
 * Each constant carries a MultiLangEnumBridge built from a default text, a resource key and the
 * "bos-wf-engine" project. getDesc returns the text loaded through that bridge. Each text holds
 * one %s placeholder for the users or participants the log line is about.
 */
package kd.bos.workflow.engine.impl.log;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * Steps of the participant calculation written to the run-time log.
 */
public enum ParticipantParseProcess {

    PARTICIPANTUNENABLE(new MultiLangEnumBridge("以下参与人被禁用，已过滤：%s", "ParticipantParseProcess_1", "bos-wf-engine")),
    POSITIONRELATIONPARSER_2(new MultiLangEnumBridge("用户%s没有任职信息，不能取其岗位。", "ParticipantParseProcess_POSITIONRELATIONPARSER_2", "bos-wf-engine")),
    POSITIONRELATIONPARSER_3(new MultiLangEnumBridge("用户%s在参照组织中没有岗位，取其主岗位。", "ParticipantParseProcess_POSITIONRELATIONPARSER_3", "bos-wf-engine"));

    private final MultiLangEnumBridge bridge;

    ParticipantParseProcess(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getDesc() {
        return bridge.loadKDString();
    }
}
