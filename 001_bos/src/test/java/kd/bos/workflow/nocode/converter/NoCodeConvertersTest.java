/*
 * Round-trips no-code node JSON through its converters to workflow designer JSON and back. The
 * user task converter resolves the form number against stored form metadata to fill the entity
 * name and id. The API invoke converter needs no stored data. JUnit 5 creates a new test instance
 * for each test method, so each test gets a fresh NoCodeJsonConvertContext.
 */
package kd.bos.workflow.nocode.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NoCodeConvertersTest {

    private final NoCodeJsonConvertContext context = new NoCodeJsonConvertContext();

    @Test
    void userTaskNodeRoundTrips() {
        // The form is saved before converting because the converter looks "nc_leave" up in the
        // store, and the entity id it writes is checked against this row's primary key.
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        form.set("number", "nc_leave");
        form.set("name", "Leave");
        SaveServiceHelper.save(new DynamicObject[] { form });
        // A nested object, a boolean and an array are included to check that structured values
        // survive both directions unchanged.
        JSONObject noCode = JSONObject.parseObject("{\"id\":\"n1\",\"name\":\"Approve\",\"formId\":\"nc_leave\","
                + "\"billId\":\"b1\",\"refNodeId\":\"n0\",\"inputContent\":{\"a\":1},\"triggerProcess\":true,"
                + "\"inputUser\":[\"u1\"]}");
        NoCodeUserTaskJsonConverter converter = new NoCodeUserTaskJsonConverter();
        JSONObject workflow = converter.convertToWorkflowJson(context, noCode);
        JSONObject props = workflow.getJSONObject("properties");
        // The node kind is carried by the stencil id. For this converter it is "UserTask", with
        // the node's settings under "properties".
        assertEquals("UserTask", workflow.getJSONObject("stencil").getString("id"));
        assertEquals("nc_leave", props.getString("entityNumber"));
        assertEquals("Leave", props.getString("entityName"));
        assertEquals(String.valueOf(form.getPkValue()), props.getString("entityId"));
        JSONObject back = converter.convertToNoCodeJson(context, workflow);
        // Only these input keys are compared. Extra keys the reverse conversion may add, such as
        // entity fields, do not fail the test.
        for (String key : new String[] { "id", "name", "formId", "billId", "refNodeId", "inputContent",
            "triggerProcess", "inputUser" }) {
            // The key is passed as the assertion message, so a failure names the field that did
            // not come back.
            assertEquals(noCode.get(key), back.get(key), key);
        }
    }

    @Test
    void apiInvokeNodeRoundTrips() {
        // Credentials, a boolean, a nested body and a numeric timeout are all included, and the
        // loop on every key below requires each one to return.
        JSONObject noCode = JSONObject.parseObject("{\"id\":\"n2\",\"name\":\"Call\",\"method\":\"POST\","
                + "\"url\":\"http://localhost/api\",\"sslAuth\":false,\"requestBody\":{\"k\":\"v\"},"
                + "\"authMode\":\"basic\",\"username\":\"u\",\"password\":\"p\",\"timeout\":30}");
        NoCodeApiInvokeAutoTaskJsonConverter converter = new NoCodeApiInvokeAutoTaskJsonConverter();
        JSONObject workflow = converter.convertToWorkflowJson(context, noCode);
        // API invocation nodes become "AutoMicroServiceTask" cells.
        assertEquals("AutoMicroServiceTask", workflow.getJSONObject("stencil").getString("id"));
        assertEquals("http://localhost/api", workflow.getJSONObject("properties").getString("url"));
        JSONObject back = converter.convertToNoCodeJson(context, workflow);
        // Every input key is compared. A field mapped in one direction only breaks this test.
        for (String key : noCode.keySet()) {
            assertEquals(noCode.get(key), back.get(key), key);
        }
    }
}
