/*
 * Carries the input of BpmnModel.copy: each old value paired with its new one becomes a
 * replacement for matching texts throughout the graph JSON, and a set org unit is written into the
 * graph's properties.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * What a copy of a model changes: its new key, name, description, business id and org unit, and the
 * old values the copy replaces in the graph.
 */
public class DuplicateModel {

    /**
     * copy maps modelKeyOld to this only when the old key is non-null and non-empty and this is
     * non-null.
     */
    protected String modelKey;
    /**
     * Names and descriptions are matched by their getLocaleValue text, so only that one string of
     * the old value is replaced in the graph.
     */
    protected ILocaleString modelName;
    protected ILocaleString modelDescription;
    protected String modelBusinessId;
    protected Long modelOrgunitid;
    /**
     * Only whole JSON strings are matched, not substrings: with "k1" as old key, a graph text
     * "k1_x" stays as it is.
     */
    protected String modelKeyOld;
    protected ILocaleString modelNameOld;
    /**
     * Replacements are added as key, business id, name, description, so when an old description
     * equals another old value, the new description wins.
     */
    protected ILocaleString modelDescriptionOld;
    protected String modelBusinessIdOld;

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public ILocaleString getModelName() {
        return modelName;
    }

    public void setModelName(ILocaleString modelName) {
        this.modelName = modelName;
    }

    public ILocaleString getModelDescription() {
        return modelDescription;
    }

    public void setModelDescription(ILocaleString modelDescription) {
        this.modelDescription = modelDescription;
    }

    public String getModelBusinessId() {
        return modelBusinessId;
    }

    public void setModelBusinessId(String modelBusinessId) {
        this.modelBusinessId = modelBusinessId;
    }

    /**
     * The new org unit, or null when the copy keeps the source's.
     */
    public Long getModelOrgunitid() {
        return modelOrgunitid;
    }

    public void setModelOrgunitid(Long modelOrgunitid) {
        this.modelOrgunitid = modelOrgunitid;
    }

    public String getModelKeyOld() {
        return modelKeyOld;
    }

    public void setModelKeyOld(String modelKeyOld) {
        this.modelKeyOld = modelKeyOld;
    }

    public ILocaleString getModelNameOld() {
        return modelNameOld;
    }

    public void setModelNameOld(ILocaleString modelNameOld) {
        this.modelNameOld = modelNameOld;
    }

    public ILocaleString getModelDescriptionOld() {
        return modelDescriptionOld;
    }

    public void setModelDescriptionOld(ILocaleString modelDescriptionOld) {
        this.modelDescriptionOld = modelDescriptionOld;
    }

    public String getModelBusinessIdOld() {
        return modelBusinessIdOld;
    }

    public void setModelBusinessIdOld(String modelBusinessIdOld) {
        this.modelBusinessIdOld = modelBusinessIdOld;
    }
}
