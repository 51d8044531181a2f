/*
 * Marks one stored process definition as enabled and writes it back, inside a command run by the
 * engine's executor. The definition is found by id when an id is given. Otherwise it is found by
 * key plus an exact version, or by the row whose version state is "newest" when no version is
 * given. If no definition is found, the command ends with a business exception that names the id
 * or the key.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;

/**
 * Enables a process definition, so that its bill's operations start it: the definition of the id,
 * or, without an id, of the key and version (the newest version without one).
 */
public class ActivateProcessDefinitionCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long processDefinitionId;
    private String processDefinitionKey;
    private String version;

    public ActivateProcessDefinitionCmd(Long processDefinitionId, String processDefinitionKey, String version) {
        this.processDefinitionId = processDefinitionId;
        this.processDefinitionKey = processDefinitionKey;
        this.version = version;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ProcessDefinitionEntityManager manager = commandContext.getProcessDefinitionEntityManager();
        ProcessDefinitionEntity definition = null;
        // The id wins: key and version are ignored whenever an id is present, even if they are
        // also set.
        if (processDefinitionId != null) {
            definition = manager.findById(processDefinitionId);
        } else {
            QFilter filter = new QFilter("key", "=", processDefinitionKey);
            // A null version means the key's newest version; for example, key "leave" with version
            // "2" matches only that version's row, whatever its version state.
            filter = version == null ? filter.and(new QFilter("versionstate", "=", "newest"))
                    : filter.and(new QFilter("version", "=", version));
            List<ProcessDefinitionEntity> definitions = manager.findByQueryFilters(new QFilter[] { filter });
            // Only the first match is used, and nothing here orders the rows; no match leaves
            // definition null for the check below.
            definition = definitions.isEmpty() ? null : definitions.get(0);
        }
        if (definition == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("流程定义“%s”不存在。",
                    "ActivateProcessDefinitionCmd_1", "bos-wf-engine"),
                    processDefinitionId != null ? processDefinitionId : processDefinitionKey));
        }
        // Only the enable field changes; the rest of the loaded entity is written back as it was
        // read.
        definition.setEnable("enable");
        manager.update(definition);
        return null;
    }
}
