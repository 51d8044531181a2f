package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The message centre's counts of a user. The summary is kept as "wf_quantitysummary" rows
 * (userid, datatype, billtype, quantitysum); changes not yet summed up are compensation rows
 * ("wf_quantitycompensation": userid, entitynumber, type), each adding (QuantitySummary.PLUS) or
 * taking one to-do of the bill type.
 */
public class MessageQuantitySummaryServcie {

    private static final String TOHANDLE = "tohandle";

    /**
     * The user's summary, one count per kind of data and bill type.
     */
    public List<QuantitySummaryInfo> getMsgQuantitySummary(long userId) {
        List<QuantitySummaryInfo> infos = new ArrayList<>();
        // Rows come ordered by id, so counts keep the order they were stored in.
        DynamicObject[] rows = BusinessDataServiceHelper.load("wf_quantitysummary", "datatype,billtype,quantitysum",
                new QFilter[] { new QFilter("userid", "=", userId) }, "id");
        for (DynamicObject row : rows) {
            infos.add(new QuantitySummaryInfo(row.getString("datatype"), row.getString("billtype"),
                    row.getInt("quantitysum")));
        }
        return infos;
    }

    /**
     * What the user's compensation rows add to the to-do counts, per bill type.
     */
    public List<QuantitySummaryInfo> calculateCompensationData(long userId) {
        // LinkedHashMap keeps bill types in the order they are first met.
        Map<String, Integer> sums = new LinkedHashMap<>();
        DynamicObject[] rows = BusinessDataServiceHelper.load("wf_quantitycompensation", "entitynumber,type",
                new QFilter[] { new QFilter("userid", "=", userId) }, "id");
        for (DynamicObject row : rows) {
            // Any type other than PLUS, null included, takes one away.
            int change = QuantitySummary.PLUS.equals(row.getString("type")) ? 1 : -1;
            // For example, two PLUS rows and one other row for bill "a" give "a": 1. A bill type
            // can end below zero.
            sums.merge(row.getString("entitynumber"), change, Integer::sum);
        }
        List<QuantitySummaryInfo> infos = new ArrayList<>();
        for (Map.Entry<String, Integer> sum : sums.entrySet()) {
            infos.add(new QuantitySummaryInfo(TOHANDLE, sum.getKey(), sum.getValue()));
        }
        return infos;
    }

    /**
     * The count of the kind of data and bill type, or 0.
     */
    public int getQuantitySummaryCount(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType,
            String billType) {
        for (QuantitySummaryInfo info : quantitySummaryInfos) {
            // The first match wins. A null dataType or billType argument throws
            // NullPointerException.
            if (dataType.equals(info.getDataType()) && billType.equals(info.getBillType())) {
                return info.getQuantitysum();
            }
        }
        return 0;
    }
}
