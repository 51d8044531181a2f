/*
 * Builds the batch setting data of a process definition, one scheme at a time. It finds every
 * scheme of the definition, gets each scheme's graph JSON by running the graph command directly in
 * the same command context, and hands scheme and graph to `BatchSettingUtil.createProcessInfo`.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Initializes the batch setting data of a process definition: the elements of each of its schemes'
 * graphs. A definition without schemes cannot be initialized.
 */
public class InitProcessInfoCmd implements Command<Void> {

    private Long procDefId;
    private String language;

    public InitProcessInfoCmd(Long procDefId, String language) {
        this.procDefId = procDefId;
        this.language = language;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Schemes are found only by definition id, so every scheme of the definition is processed,
        // default or not.
        List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("procdefid", "=", procDefId) });
        if (schemes.isEmpty()) {
            // The message is looked up in the caller's language rather than the default one.
            throw new WFIllegalArgumentException(WfUtils.getPromptWord("流程没有配置方案。", "InitProcessInfoCmd_1",
                    language, "bos-wf-engine"));
        }
        for (DynamicConfigSchemeEntity scheme : schemes) {
            // The second argument is passed as null; the sub-command runs in this context, not
            // through an executor.
            String data = new GetConfigSchemeBpmnJsonStringCmd(scheme.getId(), null).execute(commandContext);
            BatchSettingUtil.createProcessInfo(commandContext, scheme, data);
        }
        return null;
    }
}
