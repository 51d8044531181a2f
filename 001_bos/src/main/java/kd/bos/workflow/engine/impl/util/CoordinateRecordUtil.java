package kd.bos.workflow.engine.impl.util;

import kd.bos.servicehelper.QueryServiceHelper;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalRecordCmd;

/**
 * The records of the users a task was coordinated with, and the attachments of approval records.
 * A coordinating user's comment is a "wf_hicomment" row of type "coordinate" ("autocoordinate"
 * when the node coordinated by itself) whose group ("groupid") is the coordinated task.
 */
public class CoordinateRecordUtil {

    /**
     * File types are lower-cased before being compared with these lists, so entries must stay
     * lower-case and carry no dot: "PNG" matches, ".png" does not.
     */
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
        // "coordinate" is always asked for; "autocoordinate" only when containAutoCoordinate is
        // set.
        List<String> types = new ArrayList<>();
        types.add("coordinate");
        if (containAutoCoordinate) {
            types.add("autocoordinate");
        }
        List<IApprovalRecordItem> records = new ArrayList<>();
        // The task id is compared with groupid as the text it was given.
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
        // Images need no preview page, so their download address is returned unchanged.
        if (isImage(fileType)) {
            return downloadUrl;
        }
        if (fileType != null && DOCUMENT_TYPES.contains(fileType.toLowerCase())) {
            // The download address is URL-encoded in UTF-8 as one parameter, e.g. "a b&c" becomes
            // "a+b%26c".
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
        // Example: "f?v=3&x=1" gives "f?x=1". "f?x=1&v=3" first gives "f?x=1&", then "f?x=1".
        // "f?v=3" gives "f". A parameter such as "nv=1" is kept, because v must directly follow ?
        // or &.
        return url == null ? null : url.replaceAll("([?&])v=[^&]*&?", "$1").replaceAll("[?&]$", "");
    }

    /**
     * Whether the user has a part of the type ("participant", "coordinate", ...) in the running
     * task.
     */
    public static boolean isParticipant(Long taskId, String userId, String type) {
        // userId must be numeric text; Long.valueOf throws NumberFormatException on anything else,
        // null included.
        return QueryServiceHelper.exists("wf_participant", new QFilter[] { new QFilter("taskid", "=", taskId),
            new QFilter("userid", "=", Long.valueOf(userId)), new QFilter("type", "=", type) });
    }

    /**
     * Whether the node coordinated by itself in the group (comments of type "autocoordinate").
     */
    public static boolean isCanShowAutoCoordinateRecored(String groupId) {
        // Only "autocoordinate" comments count here; plain "coordinate" replies do not.
        return QueryServiceHelper.exists("wf_hicomment", new QFilter[] { new QFilter("groupid", "=", groupId),
            new QFilter("type", "=", "autocoordinate") });
    }

    /**
     * Whether the user sees the coordination of the task: he takes part in the task and it was
     * coordinated (the coordinating users left comments in its group).
     */
    public static boolean isShowCoordinate(Long taskId, Long userId) {
        // Any part in the task qualifies the user. Only "coordinate" comments count, not
        // "autocoordinate" ones. groupid holds text, hence String.valueOf.
        return QueryServiceHelper.exists("wf_participant",
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId) })
                && QueryServiceHelper.exists("wf_hicomment", new QFilter[] {
                    new QFilter("groupid", "=", String.valueOf(taskId)), new QFilter("type", "=", "coordinate") });
    }

    /**
     * Whether the user has a part of one of the types in the running task; the bill's entity name
     * does not change it.
     */
    public static boolean isParticipant(Long taskId, String userId, String[] types, String entityName) {
        // All types go into one "in" filter, so matching any one type is enough. userId must be
        // numeric text.
        return QueryServiceHelper.exists("wf_participant", new QFilter[] { new QFilter("taskid", "=", taskId),
            new QFilter("userid", "=", Long.valueOf(userId)), new QFilter("type", "in", types) });
    }

    /**
     * Whether the user had a part of the type in the task, running or ended.
     */
    public static boolean isHiparticipant(Long taskId, String userId, String type) {
        // Reads the history table "wf_hiparticipant" instead of "wf_participant", so parts in
        // ended tasks count too.
        return QueryServiceHelper.exists("wf_hiparticipant", new QFilter[] { new QFilter("taskid", "=", taskId),
            new QFilter("userid", "=", Long.valueOf(userId)), new QFilter("type", "=", type) });
    }

    /**
     * Whether users are still asked to coordinate the task (it has "coordinate" parts).
     */
    public static boolean coordinateRecoredIsExist(Long taskId) {
        return QueryServiceHelper.exists("wf_participant",
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("type", "=", "coordinate") });
    }

    /**
     * As coordinateRecoredIsExist, for the task id as text.
     */
    public static boolean getIsExistUndoCoordinateRecord(String taskId) {
        // A non-numeric id throws NumberFormatException.
        return coordinateRecoredIsExist(Long.valueOf(taskId));
    }

    /**
     * Whether the user left a record of coordinating the task (his reply, a comment of type
     * "coordinate" in the task's group): what the user withdraws when he withdraws the task's
     * coordination.
     */
    public static boolean isCoordinateRecord(Long taskId, String userId) {
        return hasComment(taskId, userId, "coordinate");
    }

    /**
     * Whether the user handed the task on to another user.
     */
    public static boolean isTransfered(Long taskId, String userId) {
        // Only "transfer" rows count, and ownerid must be the user the hand-off started from.
        return QueryServiceHelper.exists("wf_taskhandlelog", new QFilter[] { new QFilter("taskid", "=", taskId),
            new QFilter("ownerid", "=", Long.valueOf(userId)), new QFilter("type", "=", "transfer") });
    }

    /**
     * The users who take part in the running task, with their part: "participant" (who handle
     * it, whatever else they do) or "coordinate" (asked to coordinate it, not yet replied).
     */
    public static Map<Long, String> getParticipantsByTaskId(Long taskId) {
        Map<Long, String> participants = new LinkedHashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("wf_participant", "userid,type",
                new QFilter[] { new QFilter("taskid", "=", taskId),
                    new QFilter("type", "in", new String[] { "participant", "coordinate" }) })) {
            Long userId = link.getLong("userid");
            // "participant" is never replaced, and a later "participant" row overrides
            // "coordinate". Example: rows (7, coordinate) then (7, participant) give
            // {7=participant}, and so does the reverse order. The map keeps users in the order
            // they first appear.
            if (!"participant".equals(participants.get(userId))) {
                participants.put(userId, link.getString("type"));
            }
        }
        return participants;
    }

    /**
     * What the user last wrote as a comment of the type (a coordination reply) on the task, or
     * null.
     */
    public static String getCoordinateMsg(String taskId, String userId, String type) {
        DynamicObject[] comments = BusinessDataServiceHelper.load("wf_hicomment", "message,time",
                new QFilter[] { new QFilter("groupid", "=", taskId), new QFilter("userid", "=", Long.valueOf(userId)),
                    new QFilter("type", "=", type) }, "time desc");
        // The rows are sorted newest first, so the first row is the latest reply.
        return comments.length == 0 ? null : WfUtils.getLocaleValue(comments[0].getLocaleString("message"));
    }

    /**
     * The ids of the stored attachments ("bd_attachment") of the user's coordination reply to the
     * task, as an attachment field takes them; null when the reply has none.
     */
    public static Object[] getCoordinateAttachments(String taskId, String userId) {
        DynamicObject[] attachments = getCoordinateAttachmentDynamicObjects(taskId, userId);
        // No attachments give null, not an empty array, so callers must check for null.
        if (attachments.length == 0) {
            return null;
        }
        Object[] ids = new Object[attachments.length];
        for (int i = 0; i < attachments.length; i++) {
            // Each row's "urlid" is the value an attachment field takes.
            ids[i] = attachments[i].get("urlid");
        }
        return ids;
    }

    /**
     * Whether the user left a comment of the type (a coordination reply) on the task.
     */
    public static boolean hasComment(Long taskId, String userId, String type) {
        // groupid is stored as text, so the Long task id is turned into text before comparing.
        return QueryServiceHelper.exists("wf_hicomment", new QFilter[] {
            new QFilter("groupid", "=", String.valueOf(taskId)), new QFilter("userid", "=", Long.valueOf(userId)),
            new QFilter("type", "=", type) });
    }

    /**
     * The attachments of the user's coordination replies to the task, as rows of "urlid" and
     * "name".
     */
    public static DynamicObject[] getCoordinateAttachmentDynamicObjects(String taskId, String userId) {
        // Sorted oldest first by "createdate". Both ids must be numeric text, or Long.valueOf
        // throws.
        return BusinessDataServiceHelper.load("wf_hiattachment", "urlid,name,createdate", new QFilter[] {
            new QFilter("taskid", "=", Long.valueOf(taskId)), new QFilter("userid", "=", Long.valueOf(userId)) },
                "createdate");
    }
}
