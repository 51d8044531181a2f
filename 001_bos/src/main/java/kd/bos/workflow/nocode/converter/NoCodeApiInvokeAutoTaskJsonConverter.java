/*
 * Converts an API-invocation automatic task node between the low-code JSON shape and the workflow
 * JSON shape. convertToWorkflowJson lets the parent class build the base workflow node. It then
 * copies each API setting from the low-code object into the node's "properties" through
 * setNoCodePropertyValue. The settings are the HTTP method, URL, SSL flag, headers, body,
 * whitelist, query and top numbers, response parameters, timeout, termination flag, test marker,
 * API and auth modes, credentials and token URL. convertToNoCodeJson reads the same keys back with
 * getNoCodePropertyValue. A key added to one direction must be added to the other, or it will not
 * survive a round trip. The node always maps to the "AutoMicroServiceTask" stencil and the
 * API-invoke template ID.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * API调用任务JSON转换器
 */
public class NoCodeApiInvokeAutoTaskJsonConverter extends NoCodeAutoMicroServiceJsonConverter {

	/**
	 * Each constant serves as both the low-code JSON key and the workflow property name, so a
	 * value keeps the same name in both directions.
	 */
	private static final String METHOD = "method";
	private static final String URL = "url";
	private static final String SSLAUTH = "sslAuth";
	private static final String REQUESTHEADER = "requestHeader";
	private static final String REQUESTBODY = "requestBody";
	private static final String WHITELIST = "whiteList";
	private static final String QUERYNUMBER = "queryNumber";
	private static final String TOPNUMBER = "topNumber";
	private static final String MULTIARGNAME = "multiArgName";
	private static final String RESPONSEPARAMS = "responseParams";
	private static final String TIMEOUT = "timeout";
	private static final String TERMINATEFLOW = "terminateFlow";
	private static final String TESTAPI = "testApi";
	private static final String APIMODE = "apiMode";
	private static final String AUTHMODE = "authMode";
	private static final String USERNAME = "username";
	/**
	 * The constant SECRETKEY holds the key "password". Changing its value changes the key that
	 * both conversion methods read and write.
	 */
	private static final String SECRETKEY = "password";
	private static final String ACCESSTOKENURL = "accessTokenUrl";

	/**
	 * 低代码JSON转换成工作流JSON
	 * 
	 * @param context 转换上下文
	 * @param noCodeJson 低代码JSON
	 * @return 工作流JSON
	 */
	@Override
	public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
		// The settings below are written into the "properties" object taken from the parent's
		// result, so the parent call must have created that object before these fields are added.
		JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
		JSONObject properties = workflowJson.getJSONObject("properties");
		String method = noCodeJson.getString(METHOD);
		setNoCodePropertyValue(properties, METHOD, method);
		String url = noCodeJson.getString(URL);
		setNoCodePropertyValue(properties, URL, url);
		// getBoolean coerces values such as the string "true" or the number 1 to a Boolean. An
		// absent key gives null, and that null is passed to the setter.
		Boolean sslAuth = noCodeJson.getBoolean(SSLAUTH);
		setNoCodePropertyValue(properties, SSLAUTH, sslAuth);
		// Headers, body, top number, response parameters and timeout are read with get rather than
		// getString. Nested objects, arrays and numbers therefore pass through with their JSON
		// type intact.
		Object requestHeader = noCodeJson.get(REQUESTHEADER);
		setNoCodePropertyValue(properties, REQUESTHEADER, requestHeader);
		Object requestBody = noCodeJson.get(REQUESTBODY);
		setNoCodePropertyValue(properties, REQUESTBODY, requestBody);
		String whiteList = noCodeJson.getString(WHITELIST);
		setNoCodePropertyValue(properties, WHITELIST, whiteList);
		// queryNumber is read with getString, so a numeric 10 is stored as "10". topNumber, just
		// below, keeps its raw type.
		String queryNumber = noCodeJson.getString(QUERYNUMBER);
		setNoCodePropertyValue(properties, QUERYNUMBER, queryNumber);
		Object topNumber = noCodeJson.get(TOPNUMBER);
		setNoCodePropertyValue(properties, TOPNUMBER, topNumber);
		String multiArgName = noCodeJson.getString(MULTIARGNAME);
		setNoCodePropertyValue(properties, MULTIARGNAME, multiArgName);
		Object responseParams = noCodeJson.get(RESPONSEPARAMS);
		setNoCodePropertyValue(properties, RESPONSEPARAMS, responseParams);
		Object timeout = noCodeJson.get(TIMEOUT);
		setNoCodePropertyValue(properties, TIMEOUT, timeout);
		Boolean terminateFlow = noCodeJson.getBoolean(TERMINATEFLOW);
		setNoCodePropertyValue(properties, TERMINATEFLOW, terminateFlow);
		String testApi = noCodeJson.getString(TESTAPI);
		setNoCodePropertyValue(properties, TESTAPI, testApi);
		String apiMode = noCodeJson.getString(APIMODE);
		setNoCodePropertyValue(properties, APIMODE, apiMode);
		String authMode = noCodeJson.getString(AUTHMODE);
		setNoCodePropertyValue(properties, AUTHMODE, authMode);
		String username = noCodeJson.getString(USERNAME);
		setNoCodePropertyValue(properties, USERNAME, username);
		String password = noCodeJson.getString(SECRETKEY);
		setNoCodePropertyValue(properties, SECRETKEY, password);
		String accessTokenUrl = noCodeJson.getString(ACCESSTOKENURL);
		setNoCodePropertyValue(properties, ACCESSTOKENURL, accessTokenUrl);
		return workflowJson;
	}

	/**
	 * 工作流JSON转换成低代码JSON
	 * 
	 * @param context 转换上下文
	 * @param workflowJson 当前活动节点映射的工作流JSON
	 * @return 低代码JSON
	 */
	@Override
	public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
		// This is the reverse mapping: the parent builds the base low-code object, and each API
		// setting is then read from the workflow properties under the same key.
		JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
		JSONObject properties = workflowJson.getJSONObject("properties");
		// The String casts require the stored property to be a String or null. Any other type
		// raises ClassCastException at the cast.
		String method = (String)getNoCodePropertyValue(properties, METHOD);
		noCodeJson.put(METHOD, method);
		String url = (String)getNoCodePropertyValue(properties, URL);
		noCodeJson.put(URL, url);
		// sslAuth and terminateFlow are returned as Object, so whatever type the property holds is
		// put back unchanged. The forward direction coerces both to Boolean.
		Object sslAuth = getNoCodePropertyValue(properties, SSLAUTH);
		noCodeJson.put(SSLAUTH, sslAuth);
		Object requestHeader = getNoCodePropertyValue(properties, REQUESTHEADER);
		noCodeJson.put(REQUESTHEADER, requestHeader);
		Object requestBody = getNoCodePropertyValue(properties, REQUESTBODY);
		noCodeJson.put(REQUESTBODY, requestBody);
		String whiteList = (String)getNoCodePropertyValue(properties, WHITELIST);
		noCodeJson.put(WHITELIST, whiteList);
		String queryNumber = (String)getNoCodePropertyValue(properties, QUERYNUMBER);
		noCodeJson.put(QUERYNUMBER, queryNumber);
		Object topNumber = getNoCodePropertyValue(properties, TOPNUMBER);
		noCodeJson.put(TOPNUMBER, topNumber);
		String multiArgName = (String)getNoCodePropertyValue(properties, MULTIARGNAME);
		noCodeJson.put(MULTIARGNAME, multiArgName);
		Object responseParams = getNoCodePropertyValue(properties, RESPONSEPARAMS);
		noCodeJson.put(RESPONSEPARAMS, responseParams);
		Object timeout = getNoCodePropertyValue(properties, TIMEOUT);
		noCodeJson.put(TIMEOUT, timeout);
		Object terminateFlow = getNoCodePropertyValue(properties, TERMINATEFLOW);
		noCodeJson.put(TERMINATEFLOW, terminateFlow);
		// testApi is stored as a String when converting forward but read back as a plain Object
		// here.
		Object testApi = getNoCodePropertyValue(properties, TESTAPI);
		noCodeJson.put(TESTAPI, testApi);
		String apiMode = (String)getNoCodePropertyValue(properties, APIMODE);
		noCodeJson.put(APIMODE, apiMode);
		String authMode = (String)getNoCodePropertyValue(properties, AUTHMODE);
		noCodeJson.put(AUTHMODE, authMode);
		String username = (String)getNoCodePropertyValue(properties, USERNAME);
		noCodeJson.put(USERNAME, username);
		String password = (String)getNoCodePropertyValue(properties, SECRETKEY);
		noCodeJson.put(SECRETKEY, password);
		String accessTokenUrl = (String)getNoCodePropertyValue(properties, ACCESSTOKENURL);
		noCodeJson.put(ACCESSTOKENURL, accessTokenUrl);
		return noCodeJson;
	}

	/**
	 * 获取工作流节点工具箱类型
	 * 
	 * @param type 节点类型
	 * @return 工具箱类型
	 */
	@Override
	protected String getStencilType(String type) {
		// The type argument is ignored: every node handled by this converter uses the same
		// stencil.
		return "AutoMicroServiceTask";
	}

	/**
	 * 获取工作流节点对应的单据模板ID
	 * 
	 * @return 单据模板ID
	 */
	@Override
	protected Long getTemplateId() {
		// This template ID links the API-invoke node to its bill template.
		return NoCodeConverterConstants.TEMPLATEID_APIINVOKEAUTOTASK;
	}
}
