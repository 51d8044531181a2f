/*
 * Carries one scheme file through an import. The caller fills in the file name, content, number,
 * name and import type. The import then sets the process definition id it created, so the same
 * object is read again afterwards.
 */
package kd.bos.workflow.engine.impl.scheme.model;

import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;

/**
 * One scheme file to import: its content, the process's number and name, what to do with it, and
 * whether the process is validated; the import tells the process definition it made.
 */
public class ImportSchemeParameter {

    private String filename;
    private String schemeContent;
    private String number;
    private String name;
    /**
     * There is no default; it stays null until setImportType is called.
     */
    private ImportType importType;
    /**
     * Starts as true, so a process is validated unless a caller turns this off.
     */
    private boolean validate = true;
    /**
     * Null until the import stores the definition it made.
     */
    private Long processDefinitionId;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSchemeContent() {
        return schemeContent;
    }

    public void setSchemeContent(String schemeContent) {
        this.schemeContent = schemeContent;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }
}
