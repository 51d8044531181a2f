/*
 * Turns a display template such as "{name}|{position}" into a localized label for each non-null
 * participant, keyed by user id. getParticipantDisplayValue chooses the template.
 * parseParticipantDisplayValue collects the user ids and builds a per-user position and department
 * map, but only when the template names position or dpt. getExpress and getValue then substitute
 * each placeholder language by language. The position map is filled in stages: the command
 * context's position cache first, then job rows from the user service, then rows narrowed to the
 * bill's reference organization and its subordinates.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

/**
 * 审批人展示信息
 *
 */
public class ParticipantExpressionParsing {

    private static Log logger = LogFactory.getLog(ParticipantExpressionParsing.class);
    public static final String DEFULTFORMAT = "{name}|{position}";//默认配置格式
    public static final String POSTIONINFO = "postionInfo"; //职位所有信息
    public static final String POSITION = "position";//职位
    /**
     * Key of the job-row list inside each user info map returned by UserServiceHelper.get; each
     * row carries position, dpt and ispartjob.
     */
    public static final String ENTRYENTITY = "entryentity";

    public ParticipantExpressionParsing() {
        logger.debug("construction method");
    }


    /**
     * Returns the instance registered in TypesContainer under this class name; the class keeps no
     * instance fields, so one shared instance can serve every call.
     */
    public static ParticipantExpressionParsing getParticipantExpressionParsing() {
        return (ParticipantExpressionParsing) TypesContainer.getOrRegisterSingletonInstance("kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing");
    }

    /**
     * An empty displayInfo falls back to the configuration center's format when display setting is
     * on and a format is set, otherwise to DEFULTFORMAT. Only that last case sets isHandle, which
     * turns on removal of dangling "|" separators; a caller-supplied or configured template is
     * left exactly as substituted. Null elements are removed from the users collection in place.
     */
    public Map<Long, ILocaleString> getParticipantDisplayValue(final DynamicObjectCollection users, final VariableScope execution, ILocaleString displayInfo, final String entityNumber
            , final String businessKey) {
        logger.info("ParticipantExpressionParsing——————————start");
        logger.info(String.format("first,displayInfo is %s;displayInfo string is %s", displayInfo, WfUtils.isEmpty(displayInfo) ? null : displayInfo.toString()));
        //是否是系统默认展示样式，true代表系统默认，false代表使用的是卡片设置或配置中心中的值
        Boolean isHandle = Boolean.FALSE;
        if (WfUtils.isEmpty(displayInfo)) {
            logger.info("second displayInfo is null,The value can be the configuration center or the default value");
            logger.info(String.format("third, configuration center,isDisplaySetting is %s;  WfConfigurationUtil.getDisplayInfo() is %s", WfConfigurationUtil.isDisplaySetting(), WfConfigurationUtil.getDisplayInfo()));
            if (WfConfigurationUtil.isDisplaySetting() && WfUtils.isNotEmpty(WfConfigurationUtil.getDisplayInfo())) {
                logger.info("fourth,配置中心可用，使用配置中心");
                displayInfo = new LocaleString(WfConfigurationUtil.getDisplayInfo());
            } else {
                logger.info("fourth,The configuration center is unavailable. Use the default value");
                displayInfo = new LocaleString(ParticipantExpressionParsing.DEFULTFORMAT);
                isHandle = Boolean.TRUE;
            }
        }
        logger.info(String.format("fifth,displayInfo Final value is %s", displayInfo.toString()));
        return parseParticipantDisplayValue(users, displayInfo, execution, isHandle, entityNumber, businessKey);
    }

    private Map<Long, ILocaleString> parseParticipantDisplayValue(DynamicObjectCollection users, ILocaleString express, VariableScope execution, Boolean isHandle, final String entityNumber,
                                                                  final String businessKey) {
        // Users sharing an id share one entry; the label built last for that id wins.
        Map<Long, ILocaleString> resultMap = new HashMap<Long, ILocaleString>();
        // getUserIds must run before the loop below because it removes null elements from users
        // through the iterator; without it user.getLong would fail on them. No ids means an empty
        // map is returned and the template is never parsed.
        List<Long> userIds = getUserIds(users);
        if (userIds.isEmpty()) {
            return resultMap;
        }
        // Keys are taken from the template's locale value only; every other language item is
        // substituted for these same keys.
        List<String> keys = ExpressionCalculatorUtil.getKeywords(express.getLocaleValue());
        //职位部门集合(当keys中不包含position与dpt时不查询)
        Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap = new HashMap<>();
        // The position lookup reads the command context cache, the user service and the bill's
        // reference organization, so it is skipped when the template needs neither position nor
        // dpt; the map then stays empty.
        if (keys.contains(POSITION) || keys.contains("dpt")) {
            usersPositionAndDptMap = getPostion(userIds, entityNumber, businessKey);
        }
        // Iterates the collection rather than userIds, because userIds has been shortened by the
        // cache lookup while every non-null user still needs a label.
        for (final DynamicObject user : users) {
            final Long userId = user.getLong("id");
            ILocaleString expressForUser = getExpress(express, execution, isHandle, usersPositionAndDptMap, keys, user, userId);
            //将解析后的字符串放入GLang
            expressForUser.put("GLang", expressForUser.toString());
            resultMap.put(userId, expressForUser);
        }
        return resultMap;
    }

    /**
     * Builds one user's label: a per-language copy of the template, then for each keyword "{key}"
     * is replaced in every language with the value's matching item, falling back to its toString.
     * Example with the default template, name "Alice" and an empty position: "{name}|{position}"
     * becomes "Alice|{position}", then "Alice|", which removeUselessLine trims to "Alice".
     */
    private ILocaleString getExpress(ILocaleString express, VariableScope execution, Boolean isHandle, Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap, List<String> keys, DynamicObject user, Long userId) {
        ILocaleString expressForUser = new LocaleString();
        // Languages whose template item is empty start from the template's toString, so every
        // supported language has a string to substitute into.
        for (Lang lang : WfUtils.getSupportLangs()) {
            expressForUser.put(lang.toString(), WfUtils.isEmpty(express.getItem(lang.toString())) ? express.toString() : express.getItem(lang.toString()));
        }
        for (String key : keys) {
            if (WfUtils.isEmpty(key)) {
                continue;
            }
            // Null for users with no collected position data; getValue only dereferences it for
            // position and dpt, and the resulting exception is handled below.
            Map<String, ILocaleString> positionAndDptMap = usersPositionAndDptMap.get(userId);
            try {
                ILocaleString value = getValue(execution, positionAndDptMap, key, user, userId);
                //多语入参时,原有表达式包含其他语言时
                for (Lang lang : WfUtils.getSupportLangs()) {
                    String langValue = WfUtils.isEmpty(value.getItem(lang.toString())) ? value.toString() : value.getItem(lang.toString());
                    String expressLangValue = expressForUser.getItem(lang.toString());
                    if (WfUtils.isEmpty(expressLangValue) || WfUtils.isEmpty(expressLangValue)) {
                        continue;
                    }
                    // An empty value deletes the placeholder instead of leaving "{key}" visible.
                    expressLangValue = WfUtils.isEmpty(langValue) ? expressLangValue.replace("{" + key + "}", "") : expressLangValue.replace("{" + key + "}", langValue);
                    expressForUser.put(lang.toString(), expressLangValue);
                }
            } catch (Exception e) {
                // Any failure while resolving a key, including a null value or a missing position
                // map, blanks that key's placeholder in every language so raw braces never remain;
                // the error is logged and the remaining keys still run.
                for (Lang lang : WfUtils.getSupportLangs()) {
                    if (WfUtils.isEmpty(expressForUser.getItem(lang.toString()))) {
                        continue;
                    }
                    //解析出错的key,置为空(不然无法去除)
                    expressForUser.put(lang.toString(), expressForUser.getItem(lang.toString()).replace("{" + key + "}", ""));
                }
                logger.error("subjectParser key[" + key + "] error:" + WfUtils.getExceptionStacktrace(e));
            }
            //去除无用的分隔线,
            for (Lang lang : WfUtils.getSupportLangs()) {
                // Cleanup runs after every key, not once at the end; it changes nothing unless the
                // default template is in use.
                String expressString = expressForUser.getItem(lang.toString());
                if (WfUtils.isEmpty(expressString)){
                    continue;
                }
                expressString = removeUselessLine(expressString, isHandle);
                expressForUser.put(lang.toString(), expressString);
            }

        }
        return expressForUser;
    }


    /**
     * Collects user ids in collection order while deleting null elements from users itself; a null
     * or empty collection yields an empty list. The returned list is later shortened by
     * getUserPresentJobFormCache.
     */
    private List<Long> getUserIds(DynamicObjectCollection users) {
        List<Long> userIds = new ArrayList<>();
        if (users != null && !users.isEmpty()) {
            //如果user为null,删除不处理
            Iterator<DynamicObject> userIterator = users.iterator();
            while (userIterator.hasNext()) {
                DynamicObject user = userIterator.next();
                if (user == null) {
                    logger.info(String.format("user is null,it's value:%s", user));
                    userIterator.remove();
                    continue;
                }
                userIds.add(user.getLong("id"));
            }
        }
        return userIds;
    }

    /**
     * Any key containing "mc" is evaluated as "${model.key}" against the user and execution, with
     * null giving an empty value. name uses WfUtils.findUserName, nameWithoutNumber the user's own
     * name (empty when missing), position the collected map. dpt uses the collected map, or the
     * user's main organization when that map has no dpt. Any other key reads the user property of
     * that name as a plain string.
     */
    private ILocaleString getValue(VariableScope execution, Map<String, ILocaleString> positionAndDptMap, String key, DynamicObject user, Long userId) {
        ILocaleString value = new LocaleString();
        boolean isModelProp = key.contains("mc");
        if (isModelProp) {
            String expressKey = "${model." + key.trim() + "}";
            Object val = ExpressionCalculatorUtil.parseValue(user, execution, expressKey, null, false);
            value = val == null ? new LocaleString() : new LocaleString(val.toString());
        } else {
            switch (key) {
                case "name":
                    value = WfUtils.findUserName(userId);
                    break;
                case "nameWithoutNumber":
                    if (user != null && WfUtils.isNotEmpty(user.getLocaleString("name"))) {
                        value = user.getLocaleString("name");
                    }
                    break;
                case POSITION:
                    value = positionAndDptMap.get(POSITION);
                    break;
                case "dpt":
                    // With no collected map for the user, the get call throws, so getExpress
                    // blanks dpt instead of falling back to getMainDpt.
                    value = positionAndDptMap.get("dpt") == null ? getMainDpt(userId) : positionAndDptMap.get("dpt");
                    break;
                default:
                    value = new LocaleString(user.getString(key));
                    break;
            }
        }
        return value;
    }

    /**
     * 获取主任职部门
     *
     * @return
     */
    private ILocaleString getMainDpt(Long userId) {
        // Looks up the user's main organization id through UserServiceHelper and loads only its
        // name from bos_org; an unknown organization or an empty name gives an empty LocaleString
        // rather than null.
        ILocaleString expressOfBill = new LocaleString();
        long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);
        QFilter qFilter = new QFilter("id", "=", mainOrgId);
        QFilter[] filters = {qFilter};
        DynamicObject mainOrg = BusinessDataServiceHelper.loadSingle("bos_org", "name", filters);
        if(mainOrg != null && WfUtils.isNotEmpty(mainOrg.getLocaleString("name"))) {
            expressOfBill = mainOrg.getLocaleString("name");
        }
        return expressOfBill;
    }

    //默认格式时,去除值为空留下的多余分割条,只保留前两段
    private String removeUselessLine(String express, Boolean isHandle) {
        // Only for the default template: splits on "|" and keeps at most two segments, dropping an
        // empty first one. "Alice|" splits to ["Alice"] and returns "Alice"; "|Manager" returns
        // "Manager"; "A|B|C" returns "A|B". When every segment is empty, as in "|", split yields
        // no elements and the string comes back unchanged.
        if (!isHandle || WfUtils.isEmpty(express)) {
            return express;
        }
        String[] expressArray = express.split("\\|");
        if (expressArray == null) {
            return express;
        }
        if (expressArray.length == 1) {
            express = expressArray[0];
        } else if (expressArray.length > 1) {
            express = WfUtils.isEmpty(expressArray[0]) ? expressArray[1] : expressArray[0] + "|" + expressArray[1];
        }
        return express;
    }

    /**
     * 获取userID与职位、部门信息的map
     *
     * @param userIds
     * @param entityNumber
     * @param businessKey
     * @return
     */
    private Map<Long, Map<String, ILocaleString>> getPostion(List<Long> userIds, final String entityNumber
            , final String businessKey) {
        // The command context may be null; getUserPresentJobFormCache checks for that before
        // reading its cache.
        CommandContext commandContext = Context.getCommandContext();
        return getUserPresentJob(userIds, entityNumber, commandContext, businessKey);
    }

    /**
     * 获取人员所任职位信息
     * 优先获取主职位信息
     *
     * @param userIds
     * @param commandContext
     * @return
     */
    private Map<Long, Map<String, ILocaleString>> getUserPresentJob(List<Long> userIds, String entityNumber, CommandContext commandContext, final String businessKey) {
        // 尝试在commandcontext中获取职位id
        Map<Long, Map<String, ILocaleString>> usersPresentJobMap = getUserPresentJobFormCache(userIds, commandContext);
        //如果从commandContext中取不到,要根据单据流程属性参照组织(多个),主职位(多个),主职部门(多个),岗位(多个)解析（保留去除其他数据）
        if (!userIds.isEmpty()) {
            // Reached only for ids the cache could not resolve, since the cache step removed the
            // resolved ones from userIds. The user service returns, per user, an entryentity list
            // of job rows with position, department and part-time flag.
            logger.info("这从commandContext中取不到了，要根据单据流程属性解析");
            List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds, null, new String[]{POSITION, "dpt", "ispartjob"});
            Iterator<Map<String, Object>> userInfoIterator = userInfoList.iterator();
            while (userInfoIterator.hasNext()) {
                Map<String, Object> userInfo = userInfoIterator.next();
                if (userInfo == null) {
                    continue;
                }
                //如果用户没有部门
                List<Object> entryEntitys = userInfo.get(ENTRYENTITY) == null ? new ArrayList<>() : (List<Object>) userInfo.get(ENTRYENTITY);
                for (Object entryEntity : entryEntitys) {
                    Map<String, ILocaleString> userPositionAndDptMap = new HashMap<String, ILocaleString>(2);
                    Map<String, Object> entryentityMap = (Map<String, Object>) entryEntity;
                    // Part-time rows are skipped here; with several non-part-time rows each
                    // overwrites the previous entry, so the last one wins.
                    if (!(Boolean) entryentityMap.get("ispartjob")) {
                        ILocaleString position = (ILocaleString) entryentityMap.get(POSITION);
                        DynamicObject orgDynamicObject = (DynamicObject) entryentityMap.get("dpt");
                        ILocaleString dpt = orgDynamicObject.getLocaleString("name");
                        userPositionAndDptMap.put("dpt", dpt);
                        userPositionAndDptMap.put(POSITION, position);
                        logger.info(String.format("Major job; position is %s;dpt is %s", position.toString(), dpt.toString()));
                        usersPresentJobMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
                    }
                }
            }
            //主任职部门删除后(<> possiton为空)，通过单据内属性(事物组织)；,岗位(多个)特殊处理,放入usersPresentJobMap中
            usersPresentJobMap.putAll(getPositionByBillSubject(entityNumber, businessKey, userInfoList));
        }
        return usersPresentJobMap;
    }

    /**
     * 从commandContext缓存中获取任职信息,取到的用户从userIds中移除
     *
     * @param userIds
     * @param commandContext
     * @return
     */
    private Map<Long, Map<String, ILocaleString>> getUserPresentJobFormCache(List<Long> userIds, CommandContext commandContext) {
        // A user counts as found only when the cached position is non-empty; its dpt is stored
        // even if empty. Found ids are removed from userIds, so afterwards the caller's list holds
        // just the users still to be looked up.
        Map<Long, Map<String, ILocaleString>> usersPresentJobMap = new HashMap<>(userIds.size()); //任职信息map

        Iterator<Long> userIdsIterator = userIds.iterator();
        while (userIdsIterator.hasNext()) {
            Long userId = userIdsIterator.next();
            Map<String, ILocaleString> userPresentJobMap = new HashMap<String, ILocaleString>(2);
            ILocaleString position = new LocaleString();
            ILocaleString dpt = new LocaleString();
            if (commandContext != null && commandContext.getUserPosoitionCache(userId) != null) {
                ParticipantPositionEntity positionEntity = commandContext.getUserPosoitionCache(userId);
                position = WfUtils.isEmpty(positionEntity.getUserPosition()) ? new LocaleString() : positionEntity.getUserPosition();
                dpt = WfUtils.isEmpty(positionEntity.getDpt()) ? new LocaleString() : positionEntity.getDpt();
            }
            if (WfUtils.isNotEmpty(position)) {
                userPresentJobMap.put(POSITION, position);
                userPresentJobMap.put("dpt", dpt);
                usersPresentJobMap.put(userId, userPresentJobMap);
                userIdsIterator.remove();
            }
        }
        return usersPresentJobMap;
    }

    /**
     * 通过单据内属性(事物组织)；,岗位(多个)特殊处理,放入usersPresentJobMap中
     *
     * @param entityNumber
     * @param businessKey
     * @param userInfoList
     * @return
     */
    private Map<Long, Map<String, ILocaleString>> getPositionByBillSubject(String entityNumber, final String businessKey, List<Map<String, Object>> userInfoList) {
        // getUserPositionInfo also removes users with zero or one job row from userInfoList, so
        // the loop below sees only users with several rows.
        Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap = getUserPositionInfo(userInfoList);

        List<Long> referOrgAllSubordinateOrgs = getReferOrgAllSubordinateOrgs(entityNumber, businessKey);
        // Without reference organizations only the zero- and one-row users are returned; multi-row
        // users keep the entry written in getUserPresentJob.
        if (referOrgAllSubordinateOrgs == null || referOrgAllSubordinateOrgs.isEmpty()) {
            logger.info("referOrgAllSubordinateOrgs is null,get main");
            return usersPositionAndDptMap;
        }

        //referOrgAllSubordinateOrgs：事物组织及其下级组织Id集合
        for (Map<String, Object> userInfo : userInfoList) {
            Map<String, ILocaleString> userPositionAndDptMap = new HashMap<String, ILocaleString>(2);
            List<Map<String, Object>> entryentityRows = (List<Map<String, Object>>) userInfo.get(ENTRYENTITY);
            Iterator<Map<String, Object>> entryentityRowIterator = entryentityRows.iterator();
            List<Long> userDptIds = new ArrayList<>(entryentityRows.size());
            Map<Long, Map<String, Object>> dptIdAndValueMap = new HashMap<>(entryentityRows.size());
            while (entryentityRowIterator.hasNext()) {
                Map<String, Object> entryentityRow = entryentityRowIterator.next();
                DynamicObject dptDynamicObject = (DynamicObject) entryentityRow.get("dpt");
                Long userDptId = dptDynamicObject.getLong("id");
                //部门ID不在事物组织中，删除,不要只取一个
                if (!referOrgAllSubordinateOrgs.contains(userDptId)) {
                    continue;
                }
                userDptIds.add(userDptId);
                dptIdAndValueMap.put(userDptId, entryentityRow);
            }
            setUserPositionAndMap(usersPositionAndDptMap, userInfo, userPositionAndDptMap, userDptIds, dptIdAndValueMap);
        }
        return usersPositionAndDptMap;
    }

    /**
     * 设置岗位与部门信息
     *
     * @param usersPositionAndDptMap
     * @param userInfo
     * @param userPositionAndDptMap
     * @param userDptIds
     * @param dptIdAndValueMap
     */
    private void setUserPositionAndMap(Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap, Map<String, Object> userInfo, Map<String, ILocaleString> userPositionAndDptMap, List<Long> userDptIds, Map<Long, Map<String, Object>> dptIdAndValueMap) {
        // No matching department stores an empty map for the user; one match is used directly.
        // Several matches are reduced by getOrgIdList to the highest level, and an entry is stored
        // only if exactly one department remains there; otherwise nothing is stored for the user
        // here.
        if (userDptIds.isEmpty()) {
            usersPositionAndDptMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
            return;
        }
        //如果在这里userDptIds只有一个,就直接取出用了
        if (userDptIds.size() == 1) {
            ILocaleString position = (ILocaleString) dptIdAndValueMap.get(userDptIds.get(0)).get(POSITION);
            DynamicObject dptDynamicObject = (DynamicObject) dptIdAndValueMap.get(userDptIds.get(0)).get("dpt");
            ILocaleString dptName = dptDynamicObject.getLocaleString("name");
            userPositionAndDptMap.put(POSITION, position);
            userPositionAndDptMap.put("dpt", dptName);
            usersPositionAndDptMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
            logger.info(String.format("userDptIds only one,position is %s;dptName is %s", position.toString(), dptName.toString()));
            return;
        }

        List<Long> orgIdList = getOrgIdList(userDptIds);
        if (orgIdList.size() == 1) {
            ILocaleString position = (ILocaleString) dptIdAndValueMap.get(orgIdList.get(0)).get(POSITION);
            DynamicObject dptDynamicObject = (DynamicObject) dptIdAndValueMap.get(orgIdList.get(0)).get("dpt");
            ILocaleString dptName = dptDynamicObject.getLocaleString("name");
            userPositionAndDptMap.put(POSITION, position);
            userPositionAndDptMap.put("dpt", dptName);
            usersPositionAndDptMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
            logger.info(String.format("There's only one left after we cut out the tissue,position is %s;dptName is %s", position.toString(), dptName.toString()));
        }

    }

    /**
     * Pre-pass over the user service results. A user with no job rows gets an empty map; a user
     * with exactly one row gets that row's position and department name. Both kinds are removed
     * from userInfoList, while users with several rows stay in the list without an entry. Null
     * entries are skipped but not removed.
     */
    private Map<Long, Map<String, ILocaleString>> getUserPositionInfo(List<Map<String, Object>> userInfoList){
        Map<Long, Map<String, ILocaleString>> usersPositionAndDptMap = new HashMap<Long, Map<String, ILocaleString>>();
        //1.删掉主兼任职部门（如果只有一个，就算主兼任）
        // <>1.1只有兼任时也得放入usersPositionAndDptMap，防止后面流程属性中事物组织取不出来值时无值
        Iterator<Map<String, Object>> userInfoIterator = userInfoList.iterator();
        while (userInfoIterator.hasNext()) {
            Map<String, Object> userInfo = userInfoIterator.next();
            if (userInfo == null) {
                continue;
            }
            ILocaleString position = null;
            Map<String, ILocaleString> userPositionAndDptMap = new HashMap<String, ILocaleString>(2);
            List<Object> entryentity = (List<Object>) userInfo.get(ENTRYENTITY);
            if (entryentity == null || entryentity.isEmpty()) {
                logger.info("收集user职位信息时，发现职位和部门没有，返回个null");
                usersPositionAndDptMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
                userInfoIterator.remove();
                continue;
            }
            //1.2如果只有一个,就行岗位就是这个,删除,并放入usersPositionAndDptMap中
            if (entryentity.size() == 1) {
                Map<String, ILocaleString> entryentityMap = (Map<String, ILocaleString>) entryentity.get(0);
                position = (ILocaleString) entryentityMap.get(POSITION);
                DynamicObject orgDynamicObject = (DynamicObject) entryentityMap.get("dpt");
                ILocaleString dpt = orgDynamicObject.getLocaleString("name");
                userPositionAndDptMap.put("dpt", dpt);
                userPositionAndDptMap.put(POSITION, position);
                usersPositionAndDptMap.put((Long) userInfo.get("id"), userPositionAndDptMap);
                userInfoIterator.remove();
            }
        }
        return usersPositionAndDptMap;
    }

    /**
     * 多个任职部门时,按level取最上级的部门
     * @param userDptIds 某人任职部门ID集合
     * @return List
     */
    public List<Long> getOrgIdList(List<Long> userDptIds) {
        // Finds, among the given department ids, those highest in the administrative structure.
        // Loads structure rows with view 1, takes the first row's level, collects every org at
        // that level and stops at the first deeper row. Example: levels 2, 2, 3 return the two
        // level-2 orgs; no rows gives an empty list.
        List<Long> orgIdList = new ArrayList<>();
        logger.info("剔除掉和参照组织无关的人员任职部门后剩下多个，需要计算，部门值为："+userDptIds);
        //查询部门的组织结构层级
        QFilter filter1 = new QFilter("org", "in", userDptIds);
        //取主业务组织
        QFilter filter2 = new QFilter("view", "=", 1L);
        QFilter[] filters = {filter1, filter2};
        // Rows come back sorted by ascending level, which lets the loop below meet the top level
        // first.
        DynamicObject[] structureArray = BusinessDataServiceHelper.load("bos_adminorg_structure", "org,level,longnumber",
                filters, "level ASC");
        if(structureArray == null || structureArray.length < 1) {
            logger.info("根据剔除后的多个部门iD，按照level倒叙查，查出来为空,返回position值为：空");
            return orgIdList;
        }
        int level = 0;
        for(DynamicObject structureDynamicObject : structureArray) {
            int tmp = structureDynamicObject.getInt("level");
            Long orgId = structureDynamicObject.getLong("org.id");
            if(level == 0 ) {
                logger.info("第一次进入查找，组织id为"+orgId);
                level = tmp;
                orgIdList.add(orgId);
                continue;
            }else if(level == tmp){
                //有相等的情况
                logger.info("有相等的情况");
                orgIdList.add(orgId);
                continue;
            }else if(level < tmp){
                //找到下一级了，可以跳出了
                logger.info("找到下一级了，可以跳出了");
                // Sorting puts every later row at the same or a deeper level, so the first deeper
                // row ends the search.
                return orgIdList;
            }
        }
        return orgIdList;
    }

    //获取参照组织及其所有下级组织
    private List<Long> getReferOrgAllSubordinateOrgs(String entityNumber, final String businessKey) {
        // Reads the bill subject's reference-organization field and evaluates it on the bill
        // identified by entityNumber and businessKey. An evaluation error is logged and treated as
        // no value. A Long contributes one id, a List all its ids, and any other type is ignored.
        // The ids go to OrgUnitServiceHelper.getAllSubordinateOrgs, whose result filters job rows
        // in getPositionByBillSubject.
        CommandContext commandContext = Context.getCommandContext();
        BillSubjectModelEntity billSubjectByEntity = new FindBillSubjectByEntityNumberCmd(entityNumber).execute(commandContext);
        Object referOrganizationValue = null;
        if (billSubjectByEntity != null) {
            String referOrganization = billSubjectByEntity.getReferOrganization();
            try {
                referOrganizationValue = ExpressionCalculatorUtil.getFieldValue(entityNumber,businessKey, referOrganization);
            } catch (Exception e) {
                logger.info(String.format("ParticipantExpressionParsing.getReferOrgAllSubordinateOrgs:analysis referOrganization error:%s", WfUtils.getExceptionStacktrace(e)));
            }
            logger.info(String.format("单据流程属性中的参照组织不是空，拿到那个值,参照组织字段值为：%s；真实值为:%s", billSubjectByEntity, referOrganizationValue));
        }
        List<Long> orgIds = new ArrayList<>();
        if (null != referOrganizationValue) {
            logger.info("计算出来的单据流程属性中的参照组织不是空,参照组织值为："+referOrganizationValue);
            if (referOrganizationValue instanceof Long) {
                Long person = (Long) referOrganizationValue;
                if (WfUtils.isNotEmpty(person)) orgIds.add(person);
                logger.info(String.format("组织属于long,计算出来的参照组织为%s", orgIds));
            } else if (referOrganizationValue instanceof List) {
                orgIds.addAll((List<Long>) referOrganizationValue);
                logger.info(String.format("组织属于list,计算出来的参照组织为%s", orgIds));
            }
        }

        return OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
    }


}
