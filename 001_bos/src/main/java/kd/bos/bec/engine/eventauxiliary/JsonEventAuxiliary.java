/*
 * Builds JSON events whose source is a JSON array projected from a JSON string: only the fields
 * named by the event's configured dotted argument paths are copied. If the input parses to an
 * array, the result holds one projected object per element. An object gives a one-element array,
 * and any other parsed value gives "[]". convertItem walks each path through nested objects and
 * arrays and reuses nodes already built, so several paths merge. The variable scope is built from
 * the raw payload JSON, and the business key hashes that same string.
 */
package kd.bos.bec.engine.eventauxiliary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.model.EventArgs;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.exception.WFErrorCode;

public class JsonEventAuxiliary extends DefaultEventAuxiliary {

	/**
	 * 创建事件
	 */
	@Override
	public KDBizEvent createBizEvent(Map<String, Object> payload) {
		String jsonStr = (String) payload.get("json");
		String eventNumber = (String) payload.get("eventNumber");
		String source = convertToJsonString(eventNumber, jsonStr);
		JsonEvent event = new JsonEvent(source);
		event.setEventNumber(eventNumber);
		return event;
	}

	/**
	 * Unlike the single-argument version, the source JSON comes from the parameter, not from the
	 * payload.
	 */
	@Override
	public KDBizEvent createBizEvent(Map<String, Object> payload, List<String> businesskeys, String json) {
		String eventNumber = (String) payload.get("eventNumber");
		String source = convertToJsonString(eventNumber, json);
		JsonEvent event = new JsonEvent(source);
		event.setEventNumber(eventNumber);
		return event;
	}

	/**
	 * 将Json字符串按事件参数配置转换为Json
	 * 
	 * @param eventNumber
	 *            事件号
	 * @param jsonStr
	 *            jsonStr数据
	 * @return Json字符串
	 */
	public String convertToJsonString(String eventNumber, String jsonStr) {

		// 事件参数配置信息
		List<EventArgs> transferEventArgs = getTransferEventArgs(eventNumber);
		// Only a parsed JSONArray or JSONObject is projected; anything else leaves the result as
		// an empty array.
		Object json = JSON.parse(jsonStr);
		JSONArray jsonArray = new JSONArray();
		if (json instanceof JSONArray) {
			JSONArray srcJsonArray = (JSONArray) json;
			for (int i = 0; i < srcJsonArray.size(); i++) {
				JSONObject objJson = new JSONObject();
				for (EventArgs e : transferEventArgs) {
					String number = e.getConfignumber();
					Queue<String> queue = new LinkedList<>();
					// A path like "a.b.c" becomes the queue [a, b, c], rebuilt per element because
					// convertItem consumes it.
					for (String s : number.split("\\.")) {
						queue.offer(s);
					}
					convertItem(objJson, queue, srcJsonArray.getJSONObject(i));
				}
				// Every source element adds an object, even if no path produced a field.
				jsonArray.add(objJson);
			}
		} else if (json instanceof JSONObject) {
			JSONObject objJson = new JSONObject();
			for (EventArgs e : transferEventArgs) {
				String number = e.getConfignumber();
				Queue<String> queue = new LinkedList<>();
				for (String s : number.split("\\.")) {
					queue.offer(s);
				}
				convertItem(objJson, queue, (JSONObject) json);
			}
			jsonArray.add(objJson);
		}
		return jsonArray.toJSONString();
	}

	/**
	 * 转换单据
	 * 
	 * @param base
	 *            目标Json
	 * @param structures
	 *            剩余的属性路径
	 * @param srcJson
	 *            源Json
	 */
	private void convertItem(JSONObject base, Queue<String> structures, JSONObject srcJson) {
		String key = structures.poll();
		Object result = srcJson.get(key);
		// At the last segment the value is copied as is, whatever its type, including null.
		if (structures.isEmpty()) {
			base.put(key, result);
		} else {
			if (result instanceof JSONObject) {
				JSONObject nextBase = base.getJSONObject(key);
				if (nextBase == null) {
					nextBase = new JSONObject();
					base.put(key, nextBase);
				}
				convertItem(nextBase, structures, (JSONObject) result);
			} else if (result instanceof JSONArray) {
				JSONArray resultArray = base.getJSONArray(key);
				if (resultArray == null) {
					resultArray = new JSONArray();
					base.put(key, resultArray);
				}
				JSONArray srcJa = (JSONArray) result;
				for (int i = 0; i < srcJa.size(); i++) {
					Queue<String> queue = new LinkedList<>(structures);
					JSONObject nextBase;
					if (i > resultArray.size() - 1) {
						nextBase = new JSONObject();
						resultArray.add(nextBase);
					} else {
						nextBase = resultArray.getJSONObject(i);
					}
					convertItem(nextBase, queue, srcJa.getJSONObject(i));
				}
			} else {
				// A scalar or missing value with segments left cannot be descended into; the
				// message names its class and the unused segments.
				throw new KDException(WFErrorCode.eventArgsParseJsonError(),
						String.format(ResManager.loadKDString("当前结果类型“%1$s”无法获取值“%2$s”。",
								"JsonEventAuxiliary_0", "bos-wf-engine", new Object[0]),
								result == null ? null : result.getClass(), structures));
			}
		}
	}

	/**
	 * 构造变量范围
	 */
	@Override
	public VariableScope getVariableScope(Map<String, Object> payload) {
		String json = (String) payload.get("json");
		// The scope wraps the raw payload JSON, not the projected source.
		return new EventModelVariableScope(json);
	}

	/**
	 * 获取事件业务键
	 */
	@Override
	public String getEventBizKey(Map<String, Object> payload) {
		String eventNumber = (String) payload.get("eventNumber");
		String jsonStr = (String) payload.get("json");
		// The key is "event=hash of the JSON string", so identical strings always give the same
		// key, while different strings can share a hash.
		return String.format("%s=%s", eventNumber, jsonStr.hashCode());

	}

}
