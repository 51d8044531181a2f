package kd.bos.workflow.engine.impl.util;

import kd.bos.servicehelper.QueryServiceHelper;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalRecordCmd;

/**
 * The records of the users a task was coordinated with, and the attachments of approval records.
 * A coordinating user's comment is a "wf_hicomment" row of type "coordinate" ("autocoordinate"
 * when the node coordinated by itself) whose group ("groupid") is the coordinated task.
 */
public class CoordinateRecordUtil {

    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> DOCUMENT_TYPES = Arrays.asList("pdf", "txt", "doc", "docx", "xls", "xlsx",
            "ppt", "pptx");

    private CoordinateRecordUtil() {
    }

    /**
     * The records of the users the task was coordinated with, oldest first; with
     * containAutoCoordinate, those the node coordinated by itself too.
     */
    public static List<IApprovalRecordItem> getCoordinateRecords(String taskId, boolean containAutoCoordinate) {
        List<String> types = new ArrayList<>();
        types.add("coordinate");
        if (containAutoCoordinate) {
            types.add("autocoordinate");
        }
        List<IApprovalRecordItem> records = new ArrayList<>();
        for (DynamicObject comment : BusinessDataServiceHelper.load("wf_hicomment",
                "activityname,taskid,userid,result,decisiontype,message,time",
                new QFilter[] { new QFilter("groupid", "=", taskId), new QFilter("type", "in", types) }, "time")) {
            records.add(GetApprovalRecordCmd.commentRecord(comment));
        }
        return records;
    }

    /**
     * Where a file of the type is previewed: an image at its download address, a document in the
     * preview page; null when the type cannot be previewed.
     */
    public static Object getPreviewUrl(String downloadUrl, String fileType) {
        if (isImage(fileType)) {
            return downloadUrl;
        }
        if (fileType != null && DOCUMENT_TYPES.contains(fileType.toLowerCase())) {
            return UrlService.getDomainContextUrl() + "attachment/preview.do?url="
                    + URLEncoder.encode(downloadUrl, StandardCharsets.UTF_8);
        }
        return null;
    }

    public static boolean isImage(String fileType) {
        return fileType != null && IMAGE_TYPES.contains(fileType.toLowerCase());
    }

    /**
     * The address without its version parameter ("v").
     */
    public static String removeUrlVersion(String url) {
        return url == null ? null : url.replaceAll("([?&])v=[^&]*&?", "$1").replaceAll("[?&]$", "");
    }

    /**
     * Whether the user has a part of the type ("participant", "coordinate", ...) in the running
     * task.
     */
    public static boolean isParticipant(Long taskId, String userId, String type) {
        return QueryServiceHelper.exists("wf_participant", new QFilter[] { new QFilter("taskid", "=", taskId),
            new QFilter("userid", "=", Long.valueOf(userId)), new QFilter("type", "=", type) });
    }

    /**
     * Whether the node coordinated by itself in the group (comments of type "autocoordinate").
     */
    public static boolean isCanShowAutoCoordinateRecored(String groupId) {
        return QueryServiceHelper.exists("wf_hicomment", new QFilter[] { new QFilter("groupid", "=", groupId),
            new QFilter("type", "=", "autocoordinate") });
    }

    /**
     * Whether the user sees the coordination of the task: he takes part in the task and it was
     * coordinated (the coordinating users left comments in its group).
     */
    public static boolean isShowCoordinate(Long taskId, Long userId) {
        return QueryServiceHelper.exists("wf_participant",
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId) })
                && QueryServiceHelper.exists("wf_hicomment", new QFilter[] {
                    new QFilter("groupid", "=", String.valueOf(taskId)), new QFilter("type", "=", "coordinate") });
    }
}
