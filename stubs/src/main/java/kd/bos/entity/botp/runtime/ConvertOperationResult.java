// Stand-in for the host platform's result of a push: the target entity, the target bills made
// (not yet saved) and, when none could be made, why.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final String targetEntityNumber;
    private final List<DynamicObject> targets;
    private final String message;

    public ConvertOperationResult(String targetEntityNumber, List<DynamicObject> targets, String message) {
        this.targetEntityNumber = targetEntityNumber;
        this.targets = targets;
        this.message = message;
    }

    public boolean isSuccess() {
        return !targets.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    /** The target bills, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType,
            boolean includeRefence) {
        Object[] objs = targets.toArray();
        if (includeRefence && provider != null) {
            provider.fillReferenceData(objs, targetType);
        }
        return new ArrayList<>(targets);
    }
}
