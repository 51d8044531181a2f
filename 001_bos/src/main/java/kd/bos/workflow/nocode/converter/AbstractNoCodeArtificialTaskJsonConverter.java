/*
 * Adds participants to the base node conversion in both directions: toward the workflow model they
 * are copied from the no-code field the subclass names into properties.participant, and on the way
 * back they are read from there into that field.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * Converter of nodes that people handle: their participants are carried over too.
 */
public abstract class AbstractNoCodeArtificialTaskJsonConverter extends AbstractNoCodeJsonConverter {

    private static final String PARTICIPANT = "participant";

    @Override
    public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
        JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
        // The value is an Object, so the Object overload is chosen and a null participant leaves
        // the key out rather than storing null.
        setNoCodePropertyValue(workflowJson.getJSONObject("properties"), PARTICIPANT,
                noCodeJson.get(getNoCodeParticipantProperty()));
        return workflowJson;
    }

    @Override
    public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
        JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
        // The field is put even when no participant is stored, so the no-code JSON then holds it
        // with a null value.
        noCodeJson.put(getNoCodeParticipantProperty(),
                getNoCodePropertyValue(workflowJson.getJSONObject("properties"), PARTICIPANT));
        return noCodeJson;
    }

    /**
     * The no-code field that holds the node's participants.
     */
    protected abstract String getNoCodeParticipantProperty();
}
