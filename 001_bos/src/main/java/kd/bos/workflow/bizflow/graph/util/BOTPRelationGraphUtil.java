package kd.bos.workflow.bizflow.graph.util;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;
import kd.bos.workflow.bizflow.graph.provider.BusinessKeyEntryRelationGraphProvider;
import kd.bos.workflow.bizflow.graph.provider.BusinessKeyRelationGraphProvider;

/**
 * 单据关联关系图(BOTP)相关方法
 */
public class BOTPRelationGraphUtil {
    /**
     * Static helper only; never instantiated.
     */
    private BOTPRelationGraphUtil() {}

    /**
     * 获取单据关联关系
     * @param entityNumber 实体编码
     * @param businessKey 业务主键
     * @param tip 提示
     * @return 单据关联关系列表
     */
    public static List<BillRelation> getBillRelations(String entityNumber, String businessKey, StringBuilder tip) {
        // Defaults to not loading other relations, so only the core relation graph is returned.
        return getBillRelations(entityNumber, businessKey, tip, false);
    }

    /**
     * 获取单据关联关系
     * @param entityNumber 实体编码
     * @param businessKey 业务主键
     * @param tip 提示
     * @param loadOtherRelations 是否加载其他关联关系
     * @return 单据关联关系列表
     */
    public static List<BillRelation> getBillRelations(String entityNumber, String businessKey, StringBuilder tip, boolean loadOtherRelations) {
        // A new provider is created per call, so no state is shared between lookups; the caller's
        // tip builder may receive messages.
        return new BusinessKeyRelationGraphProvider(entityNumber, businessKey).getBillRelations(tip, loadOtherRelations);
    }

    /**
     * 按选中行数据获取单据关联关系
     * @param entityNumber 实体编码
     * @param rowData 选中行数据
     * @param tip 提示
     * @param loadOtherRelations 是否加载其他关联关系
     * @return 单据关联关系列表
     */
    public static List<BillRelation> getBillRelations(String entityNumber, SelectedRowData rowData, StringBuilder tip, boolean loadOtherRelations) {
        // Row-level lookup uses the entry-based provider, so relations are resolved from the
        // selected row data rather than a single business key.
        return new BusinessKeyEntryRelationGraphProvider(entityNumber, rowData).getBillRelations(tip, loadOtherRelations);
    }
}
