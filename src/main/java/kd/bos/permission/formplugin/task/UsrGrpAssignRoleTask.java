/*
 * Saves a user group's role assignments per dimension as a background task, reading the rows from
 * a form page that is looked up by the pageId parameter. execute hands the page model to
 * checkSaveUsrGrpRoleDim, which checks each changed dimension row and builds perm_usrgrprole
 * objects. It then runs the write on a shared two-thread pool while polling it to report progress.
 * The pooled job snapshots the group's assignments, deletes and reinserts them in one transaction,
 * and snapshots them again. It then assigns licenses, clears caches and forms for the affected
 * users, and writes a compressed before/after diff to the permission log. Results reach the page
 * through progress feedback and custom data built by wrapFeedBack.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.plugin.UsrGrpAssignRolePlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * description: 用户组批量分配角色后台任务
 */
public class UsrGrpAssignRoleTask extends AbstractTask{

    private static final Log log = LogFactory.getLog(UsrGrpAssignRoleTask.class);
    /**
     * Static, so every task instance in the process shares these two worker threads for the save
     * step.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UsrGrpAssignRoleTask", 2);
    /**
     * Prefix of the cache key that busiAfterSaveDimRole clears, joined to the page id with an
     * underscore.
     */
    private static final String MAY_CHANGED_DIMID = "mayChangedDimId";
    /**
     * 记录已经加载过的orgId
     */
    public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";

    /**
     * Entry point: reports progress 0, runs the check and save, then reports 98. Validation
     * failures return normally rather than throwing, so the 98 update is still sent after their
     * error notice. Any exception is logged and reported as an errorNotice whose text is the
     * load-failure prefix plus the exception message.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {

        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "PROCESS_START", "bos-permission-formplugin");
        int progress = 0;
        feedbackProgress(progress, desc, null);
        try {
            String pageId = (String) params.get("pageId");
            // The view is fetched without plugins only to reach its data model. The rows it holds
            // are the ones the user edited on the page identified by pageId.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            checkSaveUsrGrpRoleDim(dataModel, params);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。。。", "PROCESS_OPER_FINISH", "bos-permission-formplugin");
            progress = 98;
            feedbackProgress(progress, desc, null);

        } catch (Exception e) {
            log.error("UsrGrpAssignRoleTask.execute error", e);
            wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "FAILSAVE_OR_STOPOPER", "bos-permission-formplugin") + e.getMessage(), null);
        }
    }

    /**
     * 保存到日志
     */
    private void ugAssignRoleSave2PermLog(final String op, final String opbtn,
                                          final String opItemId, final String opItemNumber, final String opItemName, final String diffContent, Map<String, Object> params) {
        // The whole body is guarded, so a failure to build or write the log record is only logged
        // and never fails the save that came before it.
        try {
            String appId = (String) params.get("appId");
            // The cloud id comes from the appId parameter, while app_id below is resolved from the
            // form number, so the two may refer to different apps.
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = (String) params.get("formNum");

            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            EnumPermBusiType enumPermBusiType = EnumPermBusiType.USERGROUP_ASSIGNCOMMROLE;
            map.put("busi_from", enumPermBusiType.getBusiTypeDesc());
            map.put("busi_type", enumPermBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.UsrGrpAssignRoleTask.ugAssignRoleSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            // oper_id and oper_org_id are read through toString and parsed, so the params may
            // carry them as strings or numbers. A missing key or non-numeric text throws and ends
            // in the catch below.
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The record is wrapped as a single-element list and sent as a permission-type
            // basic-data log.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.error("UsrGrpAssignRoleTask.ugAssignRoleSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * 清理变化的domain缓存信息
     */
    private void clearDomainCache(Long ugId, Map<String, Object> diffMap) {
        // key为appid，value为entityid
        List<Map<String, String>> appEntityAllList = new ArrayList<>(16);
        // With no diff there is nothing to clear, so no users are looked up and no forms are
        // cancelled.
        if (null == diffMap || diffMap.isEmpty()) {
            return;
        }

        // When diffMap is non-empty, both the del and add lists must be present, because the loops
        // below iterate them directly.
        List<UgRoleDim> delList = (List<UgRoleDim>) diffMap.get("del");
        List<UgRoleDim> addList = (List<UgRoleDim>) diffMap.get("add");

        Set<String> roleIds = new HashSet<>(8);
        Set<Long> ugIdSet = new HashSet<>(8);
        // Role ids and user-group ids are gathered from removed and added rows alike, because
        // losing a role and gaining one both change what the users can see.
        for (UgRoleDim ugRoleDim : delList) {
            roleIds.add(ugRoleDim.getRoleId());
            ugIdSet.add(ugRoleDim.getUsrGrpId());
        }
        for (UgRoleDim ugRoleDim : addList) {
            roleIds.add(ugRoleDim.getRoleId());
            ugIdSet.add(ugRoleDim.getUsrGrpId());
        }
        String langStr = RequestContext.get().getLang().name();
        if (!CollectionUtils.isEmpty(roleIds)) {

            Set<String> appEntityAllSet = new HashSet<>(16);
            // Which rule source is read depends on whether the old data-rule mode is enabled. Both
            // paths produce "appId|entityId" strings in one set, so duplicates across roles
            // collapse.
            if (PermCommonUtil.hasEnableOldDataRule()) {
                for (String roleId : roleIds) {
                    List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
                    for (LogOldDataRule oldDataRule : oldDataRuleList) {
                        appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
                    }
                }
            } else {
                for (String roleId : roleIds) {
                    LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
                    appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
                }
            }
            if (!CollectionUtils.isEmpty(appEntityAllSet)) {

                appEntityAllList = appEntityAllSet.stream().map(x -> {
                    // The split limit of 2 cuts only at the first bar. For example, "app1|ent|x"
                    // gives the single-entry map {app1=ent|x}.
                    String[] split = x.split("\\|", 2);
                    Map<String, String> map = new HashMap<>(2);
                    map.put(split[0], split[1]);
                    return map;
                }).collect(Collectors.toList());
            }
        }

        // This runs even when no app/entity pairs were found. In that case cancelShowForm receives
        // the users with an empty list.
        Set<Long> userIds = UserGroupHelper.getUserListBySet(ugIdSet);
        PermCommonUtil.cancelShowForm(new ArrayList<>(userIds), appEntityAllList, false);
    }

    /**
     * Clears every permission cache plus the old-admin flag, not only the entries of one user.
     */
    protected void reloadCache(Long userId) {
        CacheMrg.clearAllCache();
        CacheMrg.clearHasEnableOldAdmin();
    }

    /**
     * Removes the cached function-permission tree of each given org. Keys have the form
     * tree_disfunperm$<entityNum>$<orgId>, for example tree_disfunperm$E$101, and null or zero ids
     * are skipped.
     */
    private void clearOrgPageCache(List<Long> forDelOrgIds, PermPageCacheUtil permPageCacheUtil, String curCtrlTypeEntityNum) {
        for (int i = 0; i < forDelOrgIds.size(); i++) {
            Long delOrgId = forDelOrgIds.get(i);
            if (delOrgId == null || delOrgId == 0L) {
                continue;
            }
            String cacheKeyFuncPerm = new StringBuilder("tree_disfunperm").append('$').append(curCtrlTypeEntityNum)
                    .append('$').append(delOrgId)
                    .toString();
            permPageCacheUtil.remove(cacheKeyFuncPerm);
        }
    }

    /**
     * Returns the node id-to-name map stored as JSON in the page cache. When the entry is absent
     * or empty, an empty map is stored first and a fresh empty map is returned.
     */
    private final Map<String, String> getNodeIdAndNameMap(PermPageCacheUtil permPageCacheUtil) {
        Map<String, String> map = null;
        String nodeIdAndNameJson = permPageCacheUtil.get("nodeIdAndNameMap");
        if (StringUtils.isEmpty(nodeIdAndNameJson)) {
            map = new HashMap<>();
            permPageCacheUtil.put("nodeIdAndNameMap", SerializationUtils.toJsonString(map));
        } else {
            map = SerializationUtils.fromJsonString(nodeIdAndNameJson, Map.class);
        }
        return map;
    }

    /**
     * The cached set holds org ids as strings, so each one is converted to Long before comparing.
     * The scan stops at the first match.
     */
    private boolean ifLoadedOrgId(Long pOrgId, PermPageCacheUtil permPageCacheUtil) {
        Set<String> hasLoadedOrgIds = SerializationUtils.fromJsonString(permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS), Set.class);
        boolean hasLoaded = false;
        for (String hasLoadedOrgId : hasLoadedOrgIds) {
            if (pOrgId.equals(Long.valueOf(hasLoadedOrgId))) {
                hasLoaded = true;
                break;
            }
        }
        return hasLoaded;
    }

    /**
     * 用户组维度角色分配的界面，点击保存按钮，检验页面，并保存数据
     */
    private void checkSaveUsrGrpRoleDim(IDataModel dataModel, Map<String, Object> params) {
        String systemTypeFormplugin = "bos-permission-formplugin";

        try {
            DynamicObject ug = (DynamicObject) dataModel.getValue("usrgrp");
            Long ugId = (Long) ug.getPkValue();
            String usrGrpName = ug.getString("name");

            DynamicObjectCollection dimObjs = dataModel.getEntryEntity("list_org");
            int dimObjsSize = dimObjs.size();
            String curCtrlTypeEntityNum = (String) params.get("curCtrlTypeEntityNum");
            String curCtrlTypeName = (String) params.get("curCtrlTypeName");
            // 查该用户组已添加的数目
            Long ugrCount = UserGroupHelper.getCountByUgId(ugId, curCtrlTypeEntityNum);
            // Reports an error only when the page has no rows and the group has nothing stored for
            // this dimension type. An empty page with stored rows goes on, so that those rows can
            // be removed.
            if (0 == dimObjsSize && 0 == ugrCount) {
                wrapFeedBack(false, "errorNotice", ResManager.loadResFormat("请先选择“%1”。",
                        "PLEASE_CHOOSE", systemTypeFormplugin, curCtrlTypeName), null);
                return;
            }

            String desc = ResManager.loadKDString("通用角色界面数据获取完毕，准备进行解析。。。", "PROCESS_COMMONROLE_PAGEDATA_GETED", "bos-permission-formplugin");
            int progress = 10;
            feedbackProgress(progress, desc, null);
            Set<String> roleIdSet = new HashSet<>(8);
            String pageId = (String) params.get("pageId");
            // When no dimension was marked as changed, nothing is written. Only the follow-up step
            // runs, with an empty role set, which still sends the success notice.
            Set<String> mayChangedDimIdSet = UsrGrpAssignRolePlugin.getMayChangedDimId(pageId);
            if (CollectionUtils.isEmpty(mayChangedDimIdSet)) {
                busiAfterSaveDimRole(ugId, roleIdSet, pageId);
                return;
            }
            // 去除为null的数据
            mayChangedDimIdSet.remove("null");
            Set<Long> mayChangedDimIdSetL = mayChangedDimIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());

            Set<Object> checkDuplicRoleDimUsrGrp = new HashSet<>(dimObjsSize);
            DynamicObject dimObj = null;
            String roleId = null;
            String roleName = null;
            Object dimObjId = null;
            String dimObjName = "";
            Boolean includeSubOrg = Boolean.FALSE; // 是否包含子节点
            String curCtrlType = (String) params.get("curCtrlType");
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);// 是否是按单组织策略
            boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);// 组织维度标识
            String dimObjFieldKey = "";
            boolean isOrgDimType = (boolean) params.get("isOrgDimType");
            // The id and name columns are read under one of two field prefixes, giving for example
            // org_number_id or dim_num_id.
            if (isOrgDimType) {
                dimObjFieldKey = "org_number";
            } else {
                dimObjFieldKey = "dim_num";
            }

            // 保存分录数值
            List<DynamicObject> saveList = new ArrayList<>(dimObjsSize);
            for (int i = 0; i < dimObjsSize; i++) {
                // 设置当前要操作的行
                dataModel.setEntryCurrentRowIndex("list_org", i);
                // 维度实体行
                dimObj = dimObjs.get(i);
                dimObjId = dimObj.getLong(dimObjFieldKey + "_id");// 维度id
                // dimObjId holds a boxed Long from getLong, so the lookup in the Long set matches
                // by value.
                if (!mayChangedDimIdSetL.contains(dimObjId)) {
                    // 只处理可能发生变化的维度
                    continue;
                }
                // 获取维度名称
                dimObjName = checkOrgDim ? dimObj.getString(dimObjFieldKey + ".name") : dimObj.getString("dim_name");
                DynamicObjectCollection roleCollection = dimObj.getDynamicObjectCollection("list_role");
                int roleColSize = roleCollection.size();
                // Outside the single-org strategy every changed row needs at least one role. Under
                // single-org an empty row is allowed, and its stored assignments are deleted with
                // nothing added back.
                if (0 == roleColSize && !isSingleOrg) {
                    String info = ResManager.loadResFormat("第%1行的“%2”未选择通用角色。", "UserAssignRolePlugin_9", systemTypeFormplugin, String.valueOf(i + 1), dimObjName);
                    wrapFeedBack(false, "errorNotice", info, null);
                    return;
                }
                for (int j = 0; j < roleColSize; j++) {
                    DynamicObject roleEntry = roleCollection.get(j);
                    if (null == roleEntry) {
                        continue;
                    }
                    DynamicObject role = roleEntry.getDynamicObject("role_number");
                    if (null == role) {
                        continue;
                    }
                    roleId = role.getString("id");
                    roleName = role.getString("name");
                    // 数据校验，用户组-数据维度-通用角色唯一
                    if (!checkDuplicRoleDimUsrGrp.add(roleId + curCtrlTypeEntityNum + dimObjId + ugId)) {
                        wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString(
                                "存在重复的用户组-%s-角色，用户组：%s，%s：%s，角色：%s。", "EXISTS_DUPLIC_USRGRPDIMROLE", systemTypeFormplugin), curCtrlTypeName, usrGrpName, curCtrlTypeName, dimObjName, roleName),
                                null);
                        return;
                    }
                    includeSubOrg = roleEntry.getBoolean("includesub");// 是否包含子节点
                    // A null or false checkbox is stored as "0", and true as "1".
                    String fisincludesuborg = null != includeSubOrg && includeSubOrg ? "1" : "0";

                    DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_usrgrprole");
                    saveObj.set("dimtype", curCtrlTypeEntityNum);
                    saveObj.set("dimid", dimObjId);
                    saveObj.set("includesub", fisincludesuborg);
                    saveObj.set("usrgrpid", ugId);
                    saveObj.set("role", roleId);
                    saveList.add(saveObj);
                    roleIdSet.add(roleId);
                    desc = ResManager.loadKDString("通用角色界面信息解析中。。。", "PROCESS_COMMONROLE_PAGEDATA_ANALYING", "bos-permission-formplugin");
                    // Integer division: with 4 rows 10/4 is 2, so row i reports 10+2i. With more
                    // than 10 rows 10/dimObjsSize is 0, and progress stays at 10.
                    progress = 10 + 10 / dimObjsSize * i;
                    feedbackProgress(progress, desc, null);
                }
            }

            desc = ResManager.loadKDString("通用角色界面信息解析完毕，进行数据存储。。。", "PROCESS_COMMONROLE_PAGEDATA_ANALYED", "bos-permission-formplugin");
            progress = 20;
            feedbackProgress(progress, desc, null);
            // The stop request is checked once, after parsing and before anything is written.
            if (isStop()) {
                stop();
            }

            // 保存数据。
            Future<Object> future = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The before and after snapshots are limited to this group, the changed
                    // dimension ids and the current dimension type, so the diff covers exactly the
                    // rows the delete and insert can touch.
                    Set<Long> usrGrpIdSet = Collections.singleton(ugId);
                    List<UgRoleDim> preList = UserGroupHelper.getUsrGrpRoleList(null, null, usrGrpIdSet, mayChangedDimIdSetL, curCtrlTypeEntityNum);
                    saveDimRole2DB(ugId, mayChangedDimIdSet, saveList, params);
                    List<UgRoleDim> afterList = UserGroupHelper.getUsrGrpRoleList(null, null, usrGrpIdSet, mayChangedDimIdSetL, curCtrlTypeEntityNum);
                    // The success notice is sent here, before the diff is computed and logged.
                    busiAfterSaveDimRole(ugId, roleIdSet, pageId);
                    Map<String, Object> diffMap = UgRoleDim.logCompareMutiThread(preList, afterList);
                    reloadCache(ugId);
                    // 清理domain信息
                    clearDomainCache(ugId, diffMap);

                    // An empty diff still returns 1, so the polling loop ends normally without
                    // writing a log entry.
                    if (null == diffMap || diffMap.isEmpty()) {
                        return 1;
                    }
                    List<UgRoleDim> delList = (List<UgRoleDim>) diffMap.get("del");
                    List<UgRoleDim> addList = (List<UgRoleDim>) diffMap.get("add");
                    // 保存日志
                    if (PermCommonUtil.isEnablePermLog()
                            && !(CollectionUtils.isEmpty(delList) && CollectionUtils.isEmpty(addList))) {
                        String opbtn = ConstantsHelper.getSave();
                        diffMap.put("langStr", RequestContext.get().getLang().name());
                        String usrGrpNumber = ug.getString("number");
                        ugAssignRoleSave2PermLog("baritem_save",
                                opbtn, String.valueOf(ugId), usrGrpNumber, usrGrpName,
                                StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
                    }
                    return 1;
                }
            });
            Object futureResult = null;
            int target = 98;
            // Polls the save every 500 ms, and each timeout raises progress by one. From 20 the
            // loop ends on a result of 1, or after 78 timeouts (about 39 s), and the get after it
            // waits for the save. An ExecutionException from the save goes to the outer catch.
            while (progress < target) {
                try {
                    futureResult = future.get(500, TimeUnit.MILLISECONDS);
                    // The job returns only the Integer 1, so any completed result moves progress
                    // straight to the target.
                    if (1 == ((Integer) futureResult).intValue()) {
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = dataSavingProgress(progress, target);
                }
            }
            future.get();
        } catch (Exception e) {
            // Every failure, including an ExecutionException from the pooled save, is rethrown as
            // a business exception with code "0". execute then reports it as an errorNotice.
            log.error("UsrGrpAssignRoleTask.saveDimUsrGrp error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Adds one to progress only while it is below the target, then reports the saving message with
     * the resulting value.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc;
        desc = ResManager.loadKDString("数据存储进行中，请稍后。。。", "PROCESS_DATA_SAVING", "bos-permission-formplugin");
        if (progress < target) {
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    private void saveDimRole2DB(Long ugId, Set<String> mayChangedDimIdSet, List<DynamicObject> saveList, Map<String, Object> params) {
        // The method returns early only when there are no rows to insert and no changed
        // dimensions. Otherwise a delete runs even when saveList is empty.
        if (CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedDimIdSet)) {
            return;
        }
        String mayChangedDimIdStr = String.join(",", mayChangedDimIdSet);
        // The delete and the insert share one required transaction, so the old rows are removed
        // only if the new ones are saved.
        try (TXHandle txHandle = TX.required()) {
            try {
                String curCtrlTypeEntityNum = (String) params.get("curCtrlTypeEntityNum");
                // 删除用户组原有的维度-角色配置
                StringBuilder delSb = new StringBuilder();
                // Only rows with a non-blank role, includesub of '0' or '1', the given dimension
                // type and this group are deleted. The type is bound as a parameter, and the group
                // id is appended as a Long.
                delSb.append("delete from t_perm_usrgrprole where froleid > ' ' ");
                delSb.append(" and fdimtype = ? and fincludesub in ('0','1')");
                delSb.append(" and fusrgrpid = ").append(ugId);
                // The dimension ids are joined into the SQL text, e.g. {"101","102"} gives "fdimid
                // in (101,102)". Each id was already parsed as a Long in checkSaveUsrGrpRoleDim.
                delSb.append(" and fdimid in (").append(mayChangedDimIdStr).append(")");
                DB.execute(DBRoute.base, delSb.toString(), new Object[]{curCtrlTypeEntityNum});
                // 新增
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // 标记回滚
                txHandle.markRollback();
                log.error("UsrGrpAssignRoleTask.saveDimRole2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * 用户组分配完成后，其他后续操作。如分配license，清理缓存等
     */
    private void busiAfterSaveDimRole(Long ugId, Set<String> roleIdSet, String pageId) {
        // The roles are mapped to their apps and entities, and the group's users receive licenses
        // for those, grouped by app and business object. The role set is empty when nothing
        // changed.
        Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIdSet);
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(UserGroupHelper.getUserListBySet(Collections.singleton(ugId))), appEntityMap);
        String type = CacheMrg.getType4UserRoleDim();
        // Clears the per-page cache entry in the user-role-dimension cache, keyed by the constant
        // prefix and this page id.
        String key = MAY_CHANGED_DIMID + "_" + pageId;
        CacheMrg.clearCache(type, key);
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。",
                "RoleAssignUserPlugin_37", "bos-permission-formplugin"), 3000);
    }

    /**
     * Sends the result to the page as custom data. showTime is included only when given, and the
     * success path passes 3000.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }
}
