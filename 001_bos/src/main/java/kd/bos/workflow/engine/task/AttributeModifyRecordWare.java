/*
 * Lets an implementing entity record attribute changes as old/new value pairs.
 * gatherAttributeModifyRecord compares a new value with the entity's current one and, when they
 * differ, stores a record keyed by attribute name in the map from getAttributesModifyRecords.
 * clearAttributesModifyRecords then resets that collection.
 */
package kd.bos.workflow.engine.task;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

/**
 * 实体属性修改值记录器。
 */
public interface AttributeModifyRecordWare {
	
	public Map<String, AttributeModifyRecord> getAttributesModifyRecords();
	
	public void clearAttributesModifyRecords();
	
	default void gatherAttributeModifyRecord(DynamicObject entityObject, String attribute, Object newValue) {
		try {
			// Only entities whose id passes WfUtils.isNotEmpty are tracked; entities without an id
			// record nothing.
			boolean isEntityUpdate = entityObject != null && WfUtils.isNotEmpty(entityObject.getLong("id"));
			if(entityObject != null && isEntityUpdate) {
				Object oldValue = entityObject.get(attribute);
				boolean isValueChange = true;
				// Null against null counts as unchanged, while null against any value counts as a
				// change.
				if(newValue == null || oldValue == null) {
					isValueChange = (newValue == null && oldValue == null) ? false : true;
				}else if(newValue instanceof Boolean || newValue instanceof String || newValue instanceof Long) {
					String nv = String.valueOf(newValue);
					String ov = String.valueOf(oldValue);
					// Boolean, String and Long are compared as text ignoring case, so "ABC"
					// against "abc" counts as unchanged.
					isValueChange =  nv.equalsIgnoreCase(ov) ? false : true ;
				}else if(newValue instanceof Date) {
					Date nv = (Date)newValue;
					// A non-Date old value makes this cast throw, which the catch below logs.
					// Types not handled above always count as changed.
					Date ov = (Date)oldValue;
					isValueChange =  nv.equals(ov) ? false : true ;
				}
				if(isValueChange) {
					// A later change to the same attribute replaces the earlier record in the map.
					getAttributesModifyRecords().put(attribute, new AttributeModifyRecord(attribute, oldValue, newValue));
				}
			}
		} catch (Exception e) {
			// Failures are logged and never rethrown, so callers see no error.
			LogFactory.getLog(getClass()).error(WfUtils.getExceptionStacktrace(e));
		}
	}

}
