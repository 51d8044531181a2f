/*
 * Builds entity events from a payload holding an event number, entity number, operation and a list
 * of string business keys. The event source is a JSON array made by loading each bill by primary
 * key and copying only the properties named by the event's configured dotted argument paths.
 * convertToJsonString converts the keys, loads the bills, then runs convertItem once per path and
 * bill. convertItem walks nested objects and collections and reuses JSON nodes already built, so
 * several paths merge into one tree. The variable scope and the event business key are both
 * derived from the same payload fields.
 */
package kd.bos.bec.engine.eventauxiliary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.EventArgs;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 实体事件辅助类
 *
 */
public class EntityEventAuxiliary extends DefaultEventAuxiliary {
	/**
	 * 创建实体的bizEevent
	 */
	@Override
	public KDBizEvent createBizEvent(Map<String, Object> payload) {
		String eventNumber = (String) payload.get("eventNumber");
		String entityNumber = (String) payload.get("entityNumber");
		String operation = (String) payload.get("operation");
		@SuppressWarnings("unchecked")
		List<String> businesskeys = (List<String>) payload.get("businesskeys");
		String srcJson = convertToJsonString(eventNumber, entityNumber, businesskeys);
		EntityEvent event = new EntityEvent(srcJson);
		event.setBusinesskeys(businesskeys);
		event.setEntityNumber(entityNumber);
		event.setEventNumber(eventNumber);
		event.setOperation(operation);
		return event;
	}

	/**
	 * Same as the single-argument version, except the business keys come from the parameter
	 * instead of the payload.
	 */
	@Override
	public KDBizEvent createBizEvent(Map<String, Object> payload, List<String> businesskeys, String json) {
		String eventNumber = (String) payload.get("eventNumber");
		String entityNumber = (String) payload.get("entityNumber");
		String operation = (String) payload.get("operation");
		String srcJson = convertToJsonString(eventNumber, entityNumber, businesskeys);
		EntityEvent event = new EntityEvent(srcJson);
		event.setBusinesskeys(businesskeys);
		event.setEntityNumber(entityNumber);
		event.setEventNumber(eventNumber);
		event.setOperation(operation);
		return event;
	}

	/**
	 * 按业务主键加载单据，并按事件参数配置转换为Json
	 * 
	 * @param eventNumber
	 *            事件号
	 * @param entityNumber
	 *            实体编码
	 * @param businesskeys
	 *            业务主键列表
	 * @return Json字符串
	 */
	public String convertToJsonString(String eventNumber, String entityNumber, List<String> businesskeys) {
		// 事件参数配置信息
		List<EventArgs> transferEventArgs = getTransferEventArgs(eventNumber);
		JSONArray jsonArray = new JSONArray();
		List<Object> bpks = new ArrayList<>(businesskeys.size());
		// The primary key's property type decides how keys are converted: for a LongProp key
		// "1001" becomes the Long 1001, otherwise the string is kept; a non-numeric key on a
		// LongProp throws NumberFormatException.
		ISimpleProperty prop = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
		if (prop instanceof LongProp) {
			for (String itm : businesskeys) {
				bpks.add(Long.valueOf(itm));
			}
		} else {
			for (String itm : businesskeys) {
				bpks.add(String.valueOf(itm));
			}
		}
		// All bills are loaded in one call with the converted keys.
		DynamicObject[] bills = BusinessDataServiceHelper.load(bpks.toArray(),
				EntityMetadataCache.getDataEntityType(entityNumber));
		for (DynamicObject obj : bills) {
			JSONObject objJson = new JSONObject();
			for (EventArgs e : transferEventArgs) {
				String number = e.getConfignumber();
				// A path such as "entry.material.name" becomes the queue [entry, material, name];
				// each path gets a fresh queue because convertItem consumes it.
				Queue<String> queue = new LinkedList<>();
				for (String s : number.split("\\.")) {
					queue.offer(s);
				}
				convertItem(objJson, queue, obj);
			}
			// With no configured paths nothing is put, so the bill is skipped and the result can
			// be "[]"; otherwise the bill's primary key is added under "businesskey".
			if (!objJson.isEmpty()) {
				objJson.put("businesskey", obj.getPkValue());
				jsonArray.add(objJson);
			}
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
	 * @param obj
	 *            源单据对象
	 */
	private void convertItem(JSONObject base, Queue<String> structures, DynamicObject obj) {
		// Each recursion level consumes one path segment from the front of the queue.
		String key = structures.poll();
		Object result = obj.get(key);
		// At the last segment the whole collection is serialized; otherwise one JSON array per key
		// holds one object per row, and row i reuses the object an earlier path created, so
		// "entry.a" and "entry.b" fill the same row objects.
		if (result instanceof DynamicObjectCollection) {
			if (structures.isEmpty()) {
				base.put(key, JSON.parse(SerializationUtils.toJsonString(result)));
			} else {
				JSONArray nextBase = base.getJSONArray(key);
				if (nextBase == null) {
					nextBase = new JSONArray();
					base.put(key, nextBase);
				}
				DynamicObjectCollection col = (DynamicObjectCollection) result;
				for (int i = 0; i < col.size(); i++) {
					// Every row needs its own copy of the remaining path, since the recursive call
					// empties the queue it receives.
					Queue<String> queue = new LinkedList<>(structures);
					JSONObject jsonItem;
					if (i > nextBase.size() - 1) {
						jsonItem = new JSONObject();
						nextBase.add(jsonItem);
					} else {
						jsonItem = nextBase.getJSONObject(i);
					}
					convertItem(jsonItem, queue, (DynamicObject) col.get(i));
				}
			}
		} else if (result instanceof DynamicObject) {
			// A single referenced object is serialized whole at the last segment, otherwise the
			// walk descends into a nested JSON object shared with other paths.
			if (structures.isEmpty()) {
				base.put(key, JSON.parse(SerializationUtils.toJsonString(result)));
			} else {
				JSONObject nextBase = base.getJSONObject(key);
				if (nextBase == null) {
					nextBase = new JSONObject();
					base.put(key, nextBase);
				}
				// Only one branch follows here, so the same queue is passed on without copying.
				convertItem(nextBase, structures, (DynamicObject) result);
			}
		} else {
			// A plain or missing value cannot be descended into; the message names its class (null
			// when absent) and the remaining segments, e.g. path "name.x" where name is a string.
			if (!structures.isEmpty()) {
				throw new KDException(WFErrorCode.eventArgsParseJsonError(),
						String.format(ResManager.loadKDString("当前结果类型“%1$s”无法获取值“%2$s”。",
								"EntityEventAuxiliary_0", "bos-wf-engine", new Object[0]),
								result == null ? null : result.getClass(), structures));
			}
			// Leaf values are stored as they are, null included.
			base.put(key, result);
		}
	}

	/**
	 * 创建变量范围
	 */
	@Override
	public VariableScope getVariableScope(Map<String, Object> payload) {
		String entityNumber = (String) payload.get("entityNumber");
		@SuppressWarnings("unchecked")
		List<String> businesskeys = (List<String>) payload.get("businesskeys");
		// A scope is only built for exactly one business key; zero or several keys return null.
		if (businesskeys.size() == 1) {
			return new BusinessModelVariableScope(businesskeys.get(0), entityNumber);
		} else {
			return null;
		}
	}

	/**
	 * 获取事件的业务主键
	 */
	@Override
	public String getEventBizKey(Map<String, Object> payload) {
		String eventNumber = (String) payload.get("eventNumber");
		String entityNumber = (String) payload.get("entityNumber");
		String operation = (String) payload.get("operation");
		@SuppressWarnings("unchecked")
		List<String> businesskeys = (List<String>) payload.get("businesskeys");
		// Gives "event=entity.hash.operation", where hash is the String hashCode of the keys
		// joined with ","; e.g. event "E1", entity "bd_x", keys ["1","2"], operation "audit" give
		// "E1=bd_x.<hash of "1,2">.audit".
		return String.format("%s=%s.%s.%s", eventNumber, entityNumber,
				WfUtils.listToString(businesskeys, ",").hashCode(), operation);
	}
}
