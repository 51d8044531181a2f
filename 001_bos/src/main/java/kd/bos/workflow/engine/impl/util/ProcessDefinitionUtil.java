package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;

/**
 * The models of process definitions.
 */
public class ProcessDefinitionUtil {

    private ProcessDefinitionUtil() {
    }

    /**
     * The model of a graph JSON.
     */
    public static BpmnModel getBpmnModel(String graphJson) {
        return GraphCodecUtils.convertJSONToBpmnModel(JSON.parseObject(graphJson, Feature.OrderedField));
    }
}
