/*
 * Saves the direct disabled function permissions that a permission page holds for one user. It
 * runs as a background task that reports progress and messages through the task feedback. It reads
 * the page's data model by page id and checks the user and the rows. Then, on a shared two-thread
 * pool, it builds disable records for each row whose dimension id is in the page's set of possibly
 * changed dimensions. Once every row job has succeeded, one more pooled job deletes and reinserts
 * the user's records for those dimensions in one transaction. Snapshots taken before and after
 * that write drive cache resets and the permission log, and a cache entry keyed by the page id is
 * cleared when the save ends.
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
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectDisFunHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.plugin.UserAssignDisFunPlugin;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class UserAssignDisFunTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(UserAssignDisFunTask.class);

    /**
     * Static fixed pool of two threads shared by every instance of this task. Both the per-row
     * parse jobs and the final save job run on it. The save job is submitted only after all of
     * this task's row futures have been read, so those row jobs have already finished by then.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserAssignDisFunTask", 2);

    /**
     * Prefix of the cache key whose entry busiAfterSave clears; the full key is this prefix, an
     * underscore and the page id.
     */
    private static final String DISFUN_MAY_CHANGED_DIMID = "disfunMayChangedDimId";

    /**
     * The view is looked up without plugins by the page id in params, so the task reads the data
     * model the page shows. Any exception, including the KDBizException that saveDisablePerm wraps
     * failures in, is logged and turned into an errorNotice with the message appended, so the task
     * itself does not fail. Progress 98 is also reported after saveDisablePerm returns early on a
     * failed check.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String desc = ResManager
            .loadKDString("已经进入任务执行环节，开始执行任务", "PROCESS_START", "bos-permission-formplugin");
        feedbackProgress(0, desc, null);
        try {
            String pageId = (String) params.get("pageId");
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();

            saveDisablePerm(params, dataModel, view);

            desc = ResManager
                .loadKDString("操作处理完毕，请等待页面加载。。。", "PROCESS_OPER_FINISH", "bos-permission-formplugin");
            int progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            logger.error("UserAssignDisFunTask.execute error", e);
            this.wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "FAILSAVE_OR_STOPOPER", "bos-permission-formplugin") + e.getMessage(), null);
        }
    }

    /**
     * 保存数据
     *
     */
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    private void saveDisablePerm(Map<String, Object> params, IDataModel dataModel, IFormView view) {

        // Failed checks below send an errorNotice and return normally; only thrown exceptions
        // reach the catch at the end of this method.
        String systemTypeFormplugin = "bos-permission-formplugin";

        try {
            // 被授权的用户
            DynamicObject user = (DynamicObject)dataModel.getValue("user");
            Long uId = null == user ? null : (Long)user.getPkValue();
            // A missing user and a primary key of 0 are both treated as no user.
            if (null == uId || (uId.longValue() == 0)) {
                this.wrapFeedBack(false, "errorNotice", ResManager
                    .loadKDString("保存失败:当前用户不存在", "UserDirectAssignPermPlugin_21", systemTypeFormplugin), null);
                return;
            }
            // 当前登录管理员
            Long adminId = RequestContext.get().getCurrUserId();
            // Stops an administrator from saving for the user they are logged in as.
            if (adminId.equals(uId)) {
                this.wrapFeedBack(false, "errorNotice",
                    ResManager.loadKDString("不允许给自己授权。", "UserAssignRolePlugin_5", systemTypeFormplugin), null);
                return;
            }
            // 禁止授权给机器人用户
            List<Long> robotIds = PermCommonUtil.getRobotIds();
            DynamicObjectCollection dimObjs = dataModel.getEntryEntity("list_org");
            int dimObjsSize = dimObjs.size();
            // Robot users are rejected only when the page has at least one row; with zero rows the
            // check below decides.
            if (robotIds.contains(uId) && dimObjsSize > 0) {
                this.wrapFeedBack(false, "errorNotice",
                    ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权。", "RoleAssignUserPlugin_48", systemTypeFormplugin),
                    null);
                return;
            }
            String curCtrlTypeEntityNum = (String)params.get("curCtrlTypeEntityNum");
            String curCtrlTypeName = (String)params.get("curCtrlTypeName");

            Long urCount = DirectDisFunHelper.getCountByUserId(uId, curCtrlTypeEntityNum);
            // With no rows and no stored records for this user and control type there is nothing
            // to save or delete, so the user is asked to pick the type named by curCtrlTypeName.
            // With no rows but stored records the save goes on, so removing every row deletes the
            // stored records of the changed dimensions.
            if (0 == dimObjsSize && 0 == urCount.longValue()) {

                this.wrapFeedBack(false, "errorNotice", ResManager
                    .loadResFormat("请先选择“%1”。", "PLEASE_CHOOSE", systemTypeFormplugin, new Object[] {curCtrlTypeName}), null);
                return;
            }

            String desc = ResManager.loadKDString("直接禁权界面数据获取完毕，准备进行解析。。。",
                "PROCESS_DISFUN_PAGEDATA_GETED", "bos-permission-formplugin");
            int progress = 10;
            feedbackProgress(progress, desc, null);

            String pageId = (String)params.get("pageId");
            Set<String> disfunMayChangedDimIdStrSet = UserAssignDisFunPlugin.getMayChangedDimId(pageId);
            // An empty or missing changed set means nothing was edited: no pool work runs, and
            // busiAfterSave with null lists only clears the page's cache entry and reports
            // success.
            if (CollectionUtils.isEmpty(disfunMayChangedDimIdStrSet)) {
                busiAfterSave(null, null, params, user);
                return;
            }
            // The string "null" is dropped first because Long.valueOf would throw
            // NumberFormatException on it.
            disfunMayChangedDimIdStrSet.remove("null");
            Set<Long> disfunMayChangedDimIdSet =
                disfunMayChangedDimIdStrSet.stream().map(Long::valueOf).collect(Collectors.toSet());

            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
            String appNum = permPageCacheUtil.get("FormShowParam_appNum");

            List<Future> busiFutureList = new ArrayList<>(dimObjsSize);
            // The same map instance, read from or seeded into the page cache, is passed to every
            // row job.
            Map<String, String> nodeIdAndNameMap = getNodeIdAndNameMap(permPageCacheUtil);
            TreeView allFuncPermTreeView = (TreeView)view.getControl("tree_allperm");
            TreeView disablePermTreeView = (TreeView)view.getControl("tree_disfunperm");

            DynamicObject dimObj = null;
            String dimObjName = "";
            String dimObjFieldKey = "";
            boolean isOrgDimType = (Boolean)params.get("isOrgDimType");
            // Org rows keep their reference in org_number, other dimension types in dim_num; only
            // the name read from it is used, to label the row in messages.
            if (isOrgDimType) {
                dimObjFieldKey = "org_number";
            } else {
                dimObjFieldKey = "dim_num";
            }
            for (int i = 0; i < dimObjsSize; i++) {
                dimObj = dimObjs.get(i);
                Long curDimObjId = Long.parseLong(dimObj.getString("dim_identity"));
                // Rows outside the changed set get no job, so their stored records are touched by
                // neither the delete nor the insert.
                if (!disfunMayChangedDimIdSet.contains(curDimObjId)) {
                    continue;
                }
                DynamicObject dimFieldObj = dimObj.getDynamicObject(dimObjFieldKey);
                if (dimFieldObj == null) {
                    // A row without a reference is labelled with the text "null" in the
                    // no-permission message.
                    dimObjName = "null";
                } else {
                    dimObjName = dimFieldObj.getString("name");
                }
                Object includeSubOrg = dimObj.get("org_include_sub");
                // i is the table index, so messages name the row as the page shows it, even though
                // skipped rows create no job.
                busiFutureList.add(pool.submit(wrapParamCallable(uId, appNum, nodeIdAndNameMap, curDimObjId,
                    includeSubOrg, curCtrlTypeEntityNum, allFuncPermTreeView, disablePermTreeView, permPageCacheUtil,
                    disfunMayChangedDimIdSet, dimObjName, i)));
                desc = ResManager.loadKDString("禁用权限界面信息解析中。。。",
                    "PROCESS_DISFUN_PAGEDATA_ANALYING", "bos-permission-formplugin");
                // Integer division: with 3 rows, all in the changed set, 10/3 is 3, so progress
                // goes 10, 13, 19 for i = 0, 1, 2. With more than 10 rows the step is 0 and
                // progress stays at 10.
                progress += ((10 / dimObjsSize) * i);
                feedbackProgress(progress, desc, null);
            }
            desc = ResManager.loadKDString("禁用权限界面信息解析完毕，进行数据存储。。。",
                "PROCESS_DISFUN_PAGEDATA_ANALYED", "bos-permission-formplugin");
            progress = 20;
            feedbackProgress(progress, desc, null);
            List<DynamicObject> forSaveObjs = new ArrayList<>(dimObjsSize);
            // Futures are read in submission order, and get blocks until that row is done. A row
            // that threw surfaces here as an ExecutionException, which the outer catch rewraps.
            // The first non-empty check message is shown and the method returns before anything is
            // deleted or written.
            for (Future busiFuture : busiFutureList) {
                Map<String, Object> futureMap = (Map<String, Object>)busiFuture.get();
                List<DynamicObject> rowSaveObjs = (List<DynamicObject>)futureMap.get("forSaveObjs");
                String busiCheckMsg = (String)futureMap.get("busiCheckMsg");
                if (StringUtils.isNotEmpty(busiCheckMsg)) {
                    this.wrapFeedBack(false, "errorNotice", busiCheckMsg, null);
                    return;
                }
                forSaveObjs.addAll(rowSaveObjs);
            }

            // A stop request is checked only here, after parsing and before any database change.
            if (this.isStop()) {
                this.stop();
            }

            //// 禁用权限
            Future<Object> future = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The before and after snapshots cover only the changed dimensions and use the
                    // request language, so busiAfterSave diffs exactly what this write altered.
                    String langStr = RequestContext.get().getLang().name();
                    List<LogDimDis> preDimDisList = PermDirectLogHelper.getDimDisList(uId, disfunMayChangedDimIdSet, curCtrlTypeEntityNum, langStr);
                    saveDisFun2DB(disfunMayChangedDimIdSet, uId, curCtrlTypeEntityNum, forSaveObjs);
                    List<LogDimDis> afterDimDisList = PermDirectLogHelper.getDimDisList(uId, disfunMayChangedDimIdSet, curCtrlTypeEntityNum, langStr);
                    busiAfterSave(preDimDisList, afterDimDisList, params, user);
                    return 1;
                }
            });
            Object futureResult = null;
            int target = 98;
            // Progress stops at 98 either when the save returns 1 or after enough 500 ms timeouts.
            // Counting from 20, that is 78 timeouts, about 39 s; the last get then waits for the
            // save. A failure inside the save surfaces from get and reaches the outer catch.
            while (progress < target) {
                try {
                    futureResult = future.get(500, TimeUnit.MILLISECONDS);
                    if (1 == (int)futureResult) {
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is handled like a timeout: one progress step, then the wait
                    // continues.
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = dataSavingProgress(progress, target);
                }
            }
            future.get();
        } catch (Exception e) {
            logger.error(
                "UserAssignDisFunTask.saveDisablePerm error", e);
            // Any failure, from a row job or from the save job, becomes a KDBizException carrying
            // only the original message, which execute turns into error feedback.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }

    }

    /**
     * Called after the save job writes, or directly when nothing was edited. It first clears the
     * page's cache entry, and every path ends with the same successNotice and showTime 3000.
     */
    @SuppressWarnings("unchecked")
    private void busiAfterSave(List<LogDimDis> preList, List<LogDimDis> afterList, Map<String, Object> params, DynamicObject user) {
        String pageId = (String)params.get("pageId");
        this.clearDisFunMayChangedDimId(pageId);
        String saveOkMsg = ResManager.loadKDString("保存成功。", "SAVE_OK", "bos-permission-formplugin");
        // Two empty snapshots, as with the null arguments from saveDisablePerm, skip the diff
        // entirely.
        if (CollectionUtils.isEmpty(preList) && CollectionUtils.isEmpty(afterList)) {
            this.wrapFeedBack(true, "successNotice", saveOkMsg, 3000);
            return;
        }
        Map<String, Object> diffDimDisMap = LogDimDis.logCompareMutiThread(preList, afterList);
        // Caches are reset when the before and after lists differ; the log is written only when
        // permission logging is on.
        if (CollectionUtils.isEmpty(diffDimDisMap)) {
            this.wrapFeedBack(true, "successNotice", saveOkMsg, 3000);
            return;
        }
        // The diff map is read by its add and del keys; a map with both lists empty counts as no
        // change.
        List<LogDimDis> add = (List<LogDimDis>)diffDimDisMap.get("add");
        List<LogDimDis> del = (List<LogDimDis>)diffDimDisMap.get("del");
        if (CollectionUtils.isEmpty(add) && CollectionUtils.isEmpty(del)) {
            this.wrapFeedBack(true, "successNotice", saveOkMsg, 3000);
            return;
        }

        Long uId = (Long)user.getPkValue();
        // Caches are reset before the log is written, and save2PermLog catches its own errors, so
        // a logging failure cannot skip the reset or the success message.
        this.reloadCache(uId);
        PermCommonUtil.cancelShowForm(Collections.singletonList(uId), null, false);

        // The payload holds the request language and the diff; save2PermLog serializes it to JSON
        // and compresses it into diff_content.
        Map<String, Object> logMap = new HashMap<>(2);
        logMap.put("langStr", RequestContext.get().getLang().name());
        logMap.put("diffDimDisMap", CollectionUtils.isEmpty(diffDimDisMap) ? new HashMap<>(1) : diffDimDisMap);
        String userName = user.getString("name");
        String userNumber = user.getString("number");
        String opbtn = ConstantsHelper.getSave();
        if (PermCommonUtil.isEnablePermLog()) {
            this.save2PermLog("baritem_save", opbtn, String.valueOf(uId), userNumber, userName, logMap, params);
        }

        this.wrapFeedBack(true, "successNotice", saveOkMsg, 3000);

    }

    /**
     * 写入权限日志
     */
    private void save2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName,
        Map<String, Object> diffLogMap, Map<String, Object> params) {
        // Builds one permission log row that records this save against the user as the operated
        // item. The cloud id comes from the app named by params appId, and app_id is looked up
        // from the form number. Any exception is logged with the user number and swallowed, so
        // logging never fails a save that has already committed.
        try {
            String appId = (String)params.get("appId");
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = (String)params.get("formNum");
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getUserDirectDisFunSaveBusifrom());
            map.put("busi_type", EnumPermBusiType.USERDIRECT_DISFUN_SAVE.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method",
                "kd.bos.permission.formplugin.task.UserAssignDisFunTask.save2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffLogMap)));

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("UserAssignDisFunTask.save2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Builds the job for one table row. The tree util gets the full and disabled trees, only this
     * row's dimension id, the control type, and the shared page cache and node map. Each entry of
     * the list it returns becomes one perm_disfunperm object. The result map carries forSaveObjs
     * and busiCheckMsg, where an empty message means the row passed.
     */
    private Callable<Map<String, Object>> wrapParamCallable(Long userId, String appNum,
        Map<String, String> nodeIdAndNameMap, Long curDimObjId, Object includeSubOrg, String curCtrlTypeEntityNum,
        TreeView allFuncPermTreeView, TreeView disablePermTreeView, PermPageCacheUtil permPageCacheUtil,
        Set<Long> disfunMayChangedDimIdSet, String dimObjName, int i) {
        return new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                // Defaults of an empty list and an empty message mean a caller reading either key
                // never gets null.
                Map<String, Object> map = new HashMap<>(3);
                map.put("forSaveObjs", new ArrayList<>(1));
                map.put("busiCheckMsg", "");
                try {
                    Set<String> tempDimObjIds = new HashSet<>();
                    tempDimObjIds.add(curDimObjId.toString());

                    UserFuncPermTreeUtil util = new UserFuncPermTreeUtil(allFuncPermTreeView,
                        new TreeView[] {disablePermTreeView}, tempDimObjIds, appNum, curCtrlTypeEntityNum,
                        Long.valueOf(-1), true, new Object[] {permPageCacheUtil, nodeIdAndNameMap});
                    List<Map<String, String>> disPermInfoList = util.getCurPermData();

                    // A changed dimension with no disabled entries is reported as an error, not
                    // saved as an empty set. The message gives the 1-based row number, so index 2
                    // is reported as row 3, plus the row label.
                    if (CollectionUtils.isEmpty(disPermInfoList)) {
                        String info = ResManager.loadResFormat("第%s行的 %s 未设置禁用权限。", "DIM_HAVENOT_CHOOSE_DISFUN",
                            "bos-permission-formplugin", new Object[] {String.valueOf(i + 1), dimObjName});
                        map.put("busiCheckMsg", info);
                        return map;
                    }

                    int disSize = disPermInfoList.size();
                    List<DynamicObject> forSaveObjs = new ArrayList<>(disSize);
                    for (Map<String, String> data : disPermInfoList) {
                        // 只处理可能被调整的维度
                        if (!disfunMayChangedDimIdSet.contains(curDimObjId)) {
                            continue;
                        }

                        // Each entry's appId, entityNumber and permItemId fill one record for this
                        // user and dimension. source is fixed to "2", and includesuborg copies the
                        // row's flag unchanged.
                        DynamicObject disPermObj =
                            BusinessDataServiceHelper.newDynamicObject("perm_disfunperm");
                        disPermObj.set("user", userId);
                        disPermObj.set("org", curDimObjId);
                        disPermObj.set("bizapp", data.get("appId"));
                        disPermObj.set("entitytype", data.get("entityNumber"));
                        disPermObj.set("permitem", data.get("permItemId"));
                        disPermObj.set("dimtype", curCtrlTypeEntityNum);
                        disPermObj.set("source", "2");
                        disPermObj.set("includesuborg", includeSubOrg);
                        forSaveObjs.add(disPermObj);
                    }
                    map.put("forSaveObjs", forSaveObjs);
                    return map;
                } catch (Exception e) {
                    // The exception is rewrapped as KDBizException; the caller receives it inside
                    // an ExecutionException from get.
                    logger.error("UserAssignDisFunTask.wrapParamCallable error.", e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
            }
        };
    }

    /**
     * 保存禁用权限数据
     *
     */
    private void saveDisFun2DB(Set<Long> disfunMayChangedDimIdSet, Long userId, String curCtrlTypeEntityNum,
        List<DynamicObject> forSaveObjs) {
        // 更新前需要删除原先数据
        try (TXHandle txHandle = TX.required()) {
            // Delete and insert run inside one required transaction. On any error the handle is
            // marked for rollback and the failure is rethrown, so the save job fails before the
            // after snapshot and busiAfterSave.
            try {
                // Every stored record of this user and dimension type in the changed dimensions is
                // removed first, including dimensions with no row left on the page. The Long ids
                // are turned into strings and joined into the IN list.
                if (!CollectionUtils.isEmpty(disfunMayChangedDimIdSet)) {
                    List<String> disfunMayChangedDimIdList = disfunMayChangedDimIdSet.stream().map(String::valueOf)
                        .collect(Collectors.toList());
                    DB.execute(DBRoute.permission, "delete from t_perm_disfunperm where fuserid = ? and forgid in("
                        + String.join(",", disfunMayChangedDimIdList) + ") and fdimtype = ? ",
                        new Object[] {userId,  curCtrlTypeEntityNum});
                }
                if (!CollectionUtils.isEmpty(forSaveObjs)) {
                    int size = forSaveObjs.size();
                    List<Object[]> paramList = new ArrayList<>(size);

                    // One generated id per record, consumed in list order through index.
                    String[] ids = DB.genStringIds("t_perm_disfunperm", size);
                    int index = 0;
                    for (DynamicObject saveObj : forSaveObjs) {
                        // Parameter order follows the insert's column list: bizapp, permitem,
                        // entitytype, org, user, includesuborg, dimtype, source, then the
                        // generated id for fid.
                        paramList.add(new Object[] {saveObj.get("bizapp"), saveObj.get("permitem"), saveObj.get("entitytype"),
                            saveObj.get("org"), saveObj.get("user"), saveObj.get("includesuborg"), saveObj.get("dimtype"),
                            saveObj.get("source"), ids[index++]});
                    }
                    // fbizroleid and ffrom are fixed to 0 and fentryid to a single space; the nine
                    // placeholders take the values built above.
                    String sql =
                        "insert into t_perm_disfunperm(fbizroleid,fbizappid,fpermitemid,fentitytypeid,forgid,fuserid,fisincludesuborg,fdimtype,fsource,ffrom,fentryid,fid) values (0,?,?,?,?,?,?,?,?,0,' ',?)";
                    SqlUtil.syncInsert(paramList, sql, null, DBRoute.permission, true);
                }
            } catch (Exception ex) {
                logger.error("UserAssignDisFunTask.saveDisFun2DB tx error", ex);
                txHandle.markRollback();
                throw new KDBizException(new ErrorCode("0", ex.getMessage()));
            }
        }

    }

    /**
     * Drops this user's app, menu, login org and dimension caches. The field, data, rule and
     * operation rule caches, and the direct, common role and permission item cache types, are
     * cleared as a whole rather than for this user only.
     */
    protected void reloadCache(Long userId) {
        UserAppCache.removeCache(userId);
        UserMenuCache.removeCache(userId);
        // 清除当前用户的登录组织
        UserHasPermOrgCache.clearUserLoginOrgs(userId);
        // 清除当前用户的维度
        UserHasPermDimObjCache.removeCache(userId);

        //// 清除所有的字段、数据、规则的权限的适用新元数据的缓存
        FieldPermissionCache.removeAllCache();
        DataPermissionCache.removeAllCache();
        DataRuleCache.removeAllCache();
        OperationRuleObjCache.removeAllCache();
        //// 清除用户直接授权及通用角色权限缓存
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
        CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
        //// 清除用户维度上满足条件的权限项
        CacheMrg.clearCache(CacheMrg.getType4UserHasPermItems());
    }

    /**
     * Reads the node id to name map stored as JSON in the page cache. When the entry is null or
     * empty, an empty map is stored there as JSON and returned, so later readers of the page cache
     * find an entry.
     */
    @SuppressWarnings("unchecked")
    private final Map<String, String> getNodeIdAndNameMap(PermPageCacheUtil permPageCacheUtil) {
        Map<String, String> map = null;
        String nodeIdAndNameJson = permPageCacheUtil.get("nodeIdAndNameMap");
        if (StringUtils.isEmpty(nodeIdAndNameJson)) {
            map = new HashMap<>();
            permPageCacheUtil.put("nodeIdAndNameMap", SerializationUtils.toJsonString(map));
        } else {
            map = (Map<String, String>)SerializationUtils.fromJsonString(nodeIdAndNameJson, Map.class);
        }
        return map;
    }

    /**
     * Clears only this page's entry under the direct disable cache type, so other pages' entries
     * are kept.
     */
    private void clearDisFunMayChangedDimId(String pageId) {
        String type = CacheMrg.getType4UserDirectDisFunPerm();
        String key = DISFUN_MAY_CHANGED_DIMID + "_" + pageId;
        CacheMrg.clearCache(type, key);
    }

    /**
     * Called once per timeout or interrupt in the wait loop. It never raises progress past target
     * and reports the same text each time.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager
            .loadKDString("数据存储进行中，请稍后。。。", "PROCESS_DATA_SAVING", "bos-permission-formplugin");
        if (progress < target) {
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * Sends a result map through feedbackCustomdata with success, msgType and msg, and showTime
     * only when non-null. In this task errorNotice is sent without showTime and successNotice with
     * 3000.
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
