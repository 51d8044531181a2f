/*
 * Checks bulk import of exported scheme files, each holding one process definition and one default
 * config scheme whose data is the graph JSON. CREATE files are imported and DONOTHING ones are
 * skipped. The command writes each new definition id back into its parameter and writes one app
 * log per call listing the count and each name with its key. An empty list is refused. A COVER
 * import onto an existing key keeps its definition id, replaces the graph of both definition and
 * scheme even when the file names other ids, and returns the validation errors of the new graph.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;

class ImportSchemesCmdTest {

    private final ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    /**
     * By default the graph has the single UserTask node n1.
     */
    private static ImportSchemeParameter schemeFile(String key, String name) {
        return schemeFile(key, name, "{\"resourceId\":\"n1\",\"stencil\":{\"id\":\"UserTask\"}}");
    }

    /**
     * The XML pairs a definition with a scheme numbered key_s1; shapes is spliced into the
     * childShapes array, so several shapes need commas between them.
     */
    private static ImportSchemeParameter schemeFile(String key, String name, String shapes) {
        ImportSchemeParameter parameter = new ImportSchemeParameter();
        parameter.setNumber(key);
        parameter.setName(name);
        parameter.setFilename(key + ".xml");
        // CREATE by default; the tests switch it to DONOTHING or COVER.
        parameter.setImportType(ImportType.CREATE);
        parameter.setSchemeContent("<ExportScheme><ProcessDefinitions><wf_processdefinition><key>" + key
                + "</key><name>" + name + "</name><type>AuditFlow</type></wf_processdefinition></ProcessDefinitions>"
                + "<Schemes><wf_dynamicconfigscheme><number>" + key + "_s1</number><acquiescence>true</acquiescence>"
                + "<data><![CDATA[{\"properties\":{\"process_id\":\"" + key + "\"},\"childShapes\":[" + shapes
                + "]}]]></data></wf_dynamicconfigscheme></Schemes></ExportScheme>");
        return parameter;
    }

    @Test
    void eachFileIsImportedAndOneLogIsWritten() {
        List<ImportSchemeParameter> parameters = new ArrayList<>();
        parameters.add(schemeFile("is_a", "A"));
        parameters.add(schemeFile("is_b", "B"));
        ImportSchemeParameter skipped = schemeFile("is_c", "C");
        // is_c is skipped, so two definitions are expected and the log count is 2.
        skipped.setImportType(ImportType.DONOTHING);
        parameters.add(skipped);

        // The log count is taken before the call, so the new entry is found at index logsBefore.
        int logsBefore = LogServiceHelper.getLogs().size();
        config.getCommandExecutor().execute(new ImportSchemesCmd(parameters, "wf"));

        for (String key : new String[] { "is_a", "is_b" }) {
            assertTrue(QueryServiceHelper.exists("wf_processdefinition", new QFilter[] { new QFilter("key", "=", key) }));
        }
        assertEquals(false, QueryServiceHelper.exists("wf_processdefinition", new QFilter[] { new QFilter("key", "=", "is_c") }));
        // The command sets each parameter's definition id, and scheme is_a_s1 must point at that
        // same id.
        assertEquals(parameters.get(0).getProcessDefinitionId(),
                QueryServiceHelper.queryOne("wf_dynamicconfigscheme", "procdefid",
                        new QFilter[] { new QFilter("number", "=", "is_a_s1") }).get("procdefid"));
        List<AppLogInfo> logs = LogServiceHelper.getLogs();
        // One log entry for the whole batch of three files, two of them imported.
        assertEquals(logsBefore + 1, logs.size());
        AppLogInfo log = logs.get(logsBefore);
        assertEquals("wf_processdefinition", log.getBizObjID());
        assertTrue(log.getOpDescription().contains("2"));
        // Each imported file appears as name[key], separated by spaces, in list order.
        assertTrue(log.getOpDescription().contains("A[is_a] B[is_b]"));
    }

    @Test
    void noFilesIsAnIllegalArgument() {
        // An empty list fails before anything is imported.
        assertThrows(WFIllegalArgumentException.class,
                () -> config.getCommandExecutor().execute(new ImportSchemesCmd(new ArrayList<>())));
    }

    @Test
    void coverImportReplacesTheGraphAndReportsItsProblems() {
        List<ImportSchemeParameter> first = new ArrayList<>();
        first.add(schemeFile("is_cover", "Cover"));
        // The first import creates is_cover so that the second one has something to cover.
        config.getCommandExecutor().execute(new ImportSchemesCmd(first));
        // The covering graph adds a SequenceFlow f1 beside n1.
        ImportSchemeParameter cover = schemeFile("is_cover", "Cover", "{\"resourceId\":\"n1\",\"stencil\":"
                + "{\"id\":\"UserTask\"}},{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"}}");
        cover.setImportType(ImportType.COVER);
        // the file comes from another system: its scheme names that system's definition and resource
        cover.setSchemeContent(cover.getSchemeContent().replace("<acquiescence>",
                "<procdefid>9</procdefid><jsonresourceid>9</jsonresourceid><acquiescence>"));
        List<ImportSchemeParameter> second = new ArrayList<>();
        second.add(cover);

        List<ValidationError> errors = config.getCommandExecutor().execute(new ImportSchemesCmd(second));

        // The covered definition keeps the id from the first import.
        assertEquals(first.get(0).getProcessDefinitionId(), cover.getProcessDefinitionId());
        // Validating the new graph reports exactly one error, on element f1.
        assertEquals(1, errors.size());
        assertEquals("f1", errors.get(0).getElementId());
        // The definition's resource now holds the new graph that contains f1.
        Object resourceId = QueryServiceHelper.queryOne("wf_processdefinition", "resourceid",
                new QFilter[] { new QFilter("key", "=", "is_cover") }).get("resourceid");
        assertTrue(QueryServiceHelper.queryOne("wf_resource", "data", new QFilter[] { new QFilter("id", "=", resourceId) })
                .getString("data").contains("\"f1\""));
        // Despite the ids 9 in the file, the scheme points at the local definition and at a
        // resource holding the new graph.
        DynamicObject scheme = QueryServiceHelper.queryOne("wf_dynamicconfigscheme", "procdefid,jsonresourceid",
                new QFilter[] { new QFilter("number", "=", "is_cover_s1") });
        assertEquals(cover.getProcessDefinitionId(), scheme.get("procdefid"));
        assertTrue(QueryServiceHelper.queryOne("wf_resource", "data",
                new QFilter[] { new QFilter("id", "=", scheme.get("jsonresourceid")) }).getString("data").contains("\"f1\""));
    }
}
