package kd.bos.workflow.design.util;

import com.alibaba.fastjson.JSONArray;

/**
 * What a page of the workflow's base data logs of its data: the rows as JSON.
 */
public interface IBaseChangeLogCallBack {

    /**
     * Its JSON text is what saves are compared by, so the order of the rows counts as a change.
     */
    JSONArray getModelArray();
}
