package kd.bos.workflow.engine.impl.log;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * Steps of the participant calculation written to the run-time log.
 */
public enum ParticipantParseProcess {

    PARTICIPANTUNENABLE(new MultiLangEnumBridge("以下参与人被禁用，已过滤：%s", "ParticipantParseProcess_1", "bos-wf-engine"));

    private final MultiLangEnumBridge bridge;

    ParticipantParseProcess(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getDesc() {
        return bridge.loadKDString();
    }
}
