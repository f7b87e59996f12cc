/*
 * Saves a role's assignments between users and one control dimension (the dimension's entity type
 * comes in as curCtrlTypeEntNum), using the form data model found through the task's pageId.
 * execute picks one of two mirror paths from dimObjInLeft: saveDimUser walks dimension rows that
 * each hold users, and saveUserDim walks user rows that each hold dimension rows. Both paths check
 * and build rows only for ids the page plugin marked as possibly changed. They then hand one job
 * to a shared single-thread pool, which snapshots the assignments, deletes and re-saves them in
 * one transaction, snapshots again and diffs the two. busiAfterSave then clears caches, grants
 * licenses, writes the permission log and sends the success message, while progress runs from 0 to
 * 98 through feedbackProgress.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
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
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.RoleAssignUserPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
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

/**
 * Scheduled task. Every result the page sees, success or failure, is sent as custom data through
 * wrapFeedBack; execute never throws a failure back to the scheduler.
 */
public class RoleAssignUserTask extends AbstractTask{

    private static final Log log =  LogFactory.getLog(RoleAssignUserTask.class);
    
    /**
     * Static pool with one thread, shared by every instance of this task, so save jobs from
     * concurrent runs wait in the pool's queue and run one at a time.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("RoleAssignUserTask",1);
    
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "PROCESS_START", "bos-permission-formplugin");
        feedbackProgress(0, desc, null);
        try {
            String pageId = (String)params.get("pageId");
            // The view is looked up in the current session without its plugins, so only its data
            // model is used here.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            DynamicObject role = (DynamicObject)dataModel.getValue("role_number");
            // With no role chosen the task reports an error and ends normally, without throwing.
            if(null == role) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择角色", "RoleAssignUserPlugin_16", "bos-permission-formplugin"), null);
                return;
            }
            String roleId = (String)role.getPkValue();
            // The existing assignment count lets an empty entry list pass the save paths'
            // emptiness check when the role already has assignments. For example, a role with 12
            // stored rows and an emptied page goes on to save.
            Long urCount = PermRoleHelper.getCountByRoleId(roleId);
            // Any of these ids found among the changed rows stops the whole save before anything
            // is written.
            List<Long> robotIds = PermCommonUtil.getRobotIds();
            
            desc = ResManager.loadKDString("涉及数据准备完毕，开始获取界面数据。。。", "PROCESS_DATA_READY", "bos-permission-formplugin");
            int progress = 5;
            feedbackProgress(progress, desc, null);
            
            // Unboxed directly, so a missing flag throws a NullPointerException, which the catch
            // below reports as a failed save.
            boolean dimObjInLeft = (Boolean)params.get("dimObjInLeft");
            if(dimObjInLeft) {//左侧为维度
                saveDimUser(robotIds, urCount, dataModel, params);
            }else {//左侧为用户
                saveUserDim(robotIds, urCount, dataModel, params);
            }
            
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。。。", "PROCESS_OPER_FINISH", "bos-permission-formplugin");
            progress = 98;
            feedbackProgress(progress, desc, null);
            
        }catch(Exception e) {
            log.error("RoleAssignUserTask.execute error", e);
            wrapFeedBack(false, "errorNotice", ResManager.loadKDString("保存失败或终止操作:", "FAILSAVE_OR_STOPOPER", "bos-permission-formplugin")+e.getMessage(), null);
        }
    }
    
    /**
     * 保存，基准维度为用户
     * */
    private void saveUserDim(List<Long> robotIds, Long urCount, IDataModel dataModel, Map<String, Object> params) {
        String systemTypeFormplugin = "bos-permission-formplugin";
        try {
            DynamicObjectCollection userCollection = dataModel.getEntryEntity("userlist");
            int userColSize = userCollection.size();
            // An empty user list is rejected only when the role has no stored assignments at all.
            // With 0 rows and urCount 0 the user is told to add users; with 0 rows and urCount 5
            // the save continues.
            if (0 == userColSize && 0L == urCount.longValue()) {
                wrapFeedBack(false, "errorNotice",
                ResManager.loadKDString("请先添加“用户”。", "RoleAssignUserPlugin_21", systemTypeFormplugin), null);
                return;
            }
            String desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析。。。", "PROCESS_PAGEDATA_GETED", "bos-permission-formplugin");
            int progress = 10;
            feedbackProgress(progress, desc, null);
            DynamicObject role = (DynamicObject)dataModel.getValue("role_number");
            String roleId = (String)role.getPkValue();
            String ctrlTypeName = (String)params.get("ctrlTypeName");
            // Collects only enabled users that end up with at least one saved row; busiAfterSave
            // grants them licenses.
            Set<Long> lisenceUserIds = new HashSet<>(userColSize);
            String pageId = (String)params.get("pageId");
            // If nothing was marked as changed, nothing is read or written. busiAfterSave still
            // runs with a null diff, so caches are cleared and success is reported, with no
            // permission log entry.
            Set<String> mayChangedUserIdSet = RoleAssignUserPlugin.getMayChangedUserId(pageId);
            if(CollectionUtils.isEmpty(mayChangedUserIdSet)) {
                busiAfterSave(roleId, lisenceUserIds, null, params);
                return;
            }
            // The "null" entry is dropped before Long.valueOf, which would throw on it. The same
            // set later forms the SQL delete list, so every remaining element has already parsed
            // as a number.
            mayChangedUserIdSet.remove("null");
            List<Long> mayChangedUserIdList =
                mayChangedUserIdSet.stream().map(Long::valueOf).collect(Collectors.toList());
            
            // Holds one key per role, dimension type, dimension id and user within this save. For
            // example, role R1, type T, dimension 100 and user 5 give "R1T1005", and a second row
            // with the same key is rejected.
            Set<Object> checkDuplicRoleDimUser = new HashSet<>(userColSize);
            String curCtrlTypeEntNum = (String)params.get("curCtrlTypeEntNum");
            String dimFieldKey = (String)params.get("dimFieldKey");
            // When validity time is off, startTime and endTime are never assigned and stay null,
            // so every row is saved without a validity period.
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            List<DynamicObject> saveList = new ArrayList<>(userColSize);
            
            DynamicObject dimObj = null;
            DynamicObject userObj = null;
            DynamicObject user = null;
            Long dimObjId = null;
            String dimObjName = null;
            Long userId = null;
            String userName = null;
            Date startTime = null;
            Date endTime = null;
            Boolean includeSubOrg = Boolean.FALSE;
            for(int i = 0; i < userColSize; i++) {
                userObj = userCollection.get(i);
                user = userObj.getDynamicObject("user");
                if(user != null) {
                    userId = user.getLong("id");
                    // Rows for users not marked as changed are skipped entirely. Their stored
                    // assignments stay as they are, because the delete only targets changed user
                    // ids.
                    if(mayChangedUserIdList.contains(userId)) {//只操作可能有变化的用户
                        userName = user.getString("name");
                        if(robotIds.contains(userId)) {//机器人专员
                            wrapFeedBack(false, "confirmRobotUser", null, null);
                            return;
                        }
                        // A changed user missing from the page gets no rows here, yet still
                        // appears in the delete list, so all of that user's rows for this role and
                        // dimension type are removed. A changed user still on the page must keep
                        // at least one dimension row.
                        DynamicObjectCollection dimObjs = userObj.getDynamicObjectCollection("orglist");
                        int dimObjsSize = dimObjs.size();
                        if(0 == dimObjsSize) {
                            wrapFeedBack(false, "errorNotice",
                            String.format(ResManager.loadKDString("“%s” 未选择", "RoleAssignUserPlugin_40", systemTypeFormplugin), userName)+ctrlTypeName+"。",
                                null);
                            return;
                        }
                        for(int j = 0; j < dimObjsSize; j++) {
                            dimObj = dimObjs.get(j);
                            dimObjId = dimObj.getLong(dimFieldKey + "_id");
                            // Dimension rows without a selected value are skipped instead of
                            // rejected.
                            if(null == dimObjId || 0 == dimObjId) {
                                continue;
                            }
                            includeSubOrg = dimObj.getBoolean("org_includesuborg");
                            if(enableValidateTime) {
                                startTime = (Date)dimObj.get("starttime");
                                endTime = (Date)dimObj.get("endtime");
                                // Only a pair where both dates are set is compared. A row with one
                                // open end, or with a start equal to its end, is accepted.
                                if(startTime != null && endTime != null && startTime.after(endTime)) {
                                    // 存在不合法的权限有效期:开始日期大于结束日期。
                                    wrapFeedBack(false, "errorNotice", ResManager.loadKDString("存在不合法的权限分配有效期。", "RoleAssignUserPlugin_28", systemTypeFormplugin), null);
                                    return;
                                }
                            }
                            // Set.add returns false when the key is already present, which marks a
                            // second row for the same user and dimension.
                            if(!checkDuplicRoleDimUser.add(roleId+curCtrlTypeEntNum+dimObjId+userId)) {
                                dimObjName = dimObj.getString(dimFieldKey+".name");
                                String roleName = role.getString("name");
                                wrapFeedBack(false, "errorNotice",
                                    String.format(ResManager.loadKDString("存在重复的角色-用户-%s，角色：%s，用户：%s，%s：%s。",
                                        "EXISTS_DUPLIC_ROLEUSERDIM", systemTypeFormplugin),
                                        ctrlTypeName, roleName,userName, ctrlTypeName,dimObjName)
                                        , null);
                                return;
                            }
                            
                            // A null flag counts as not including sub-organizations, so the stored
                            // value is "0".
                            String fisincludesuborg = (null != includeSubOrg) && includeSubOrg ? "1" : "0";
                            // One perm_userrole_multype object is built per kept user and
                            // dimension pair. All of them are saved together after the delete in
                            // saveUserDim2DB, with source fixed to "2".
                            DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
                            saveObj.set("itemclasstypefield",curCtrlTypeEntNum);
                            saveObj.set("itemclass",dimObjId);
                            saveObj.set("includesuborg",fisincludesuborg);
                            saveObj.set("user",userId);
                            saveObj.set("role",roleId);
                            saveObj.set("source","2");
                            saveObj.set("starttime",startTime);
                            saveObj.set("endtime",endTime);
                            saveList.add(saveObj);
                            if(user.getBoolean("enable")) {
                                lisenceUserIds.add(userId);
                            }
                            desc = ResManager.loadKDString("界面信息解析中。。。", "PROCESS_PAGEDATA_ANALYING", "bos-permission-formplugin");
                            // Progress during parsing rises with the user index through integer
                            // division and stays between 10 and 19. For example, user index 3 of
                            // 10 gives 10 + 30/10 = 13.
                            progress = 10 + 10*i/userColSize;
                            feedbackProgress(progress, desc, null);
                        }
                    }
                }
            }
            
            desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储。。。", "PROCESS_PAGEDATA_ANALYED", "bos-permission-formplugin");
            progress = 20;
            feedbackProgress(progress, desc, null);
            // The stop request is checked only here, after parsing and before the job is
            // submitted. A save already handed to the pool is not checked again.
            if(isStop()) {
                this.stop();
            }
            
            Future<Object> future =  pool.submit(new Callable<Object>(){

                @Override
                public Object call() throws Exception {
                    
                    // The snapshot before the save and the one after it are filtered by the same
                    // role, users and dimension type. The diff between them therefore holds this
                    // save's deletions and additions, which busiAfterSave uses for cache clearing
                    // and the log.
                    List<PermUserRole> preList = OrgUserHelper.getByRoleAndDim(roleId, null, mayChangedUserIdList, null, curCtrlTypeEntNum);                
                    saveUserDim2DB(roleId, mayChangedUserIdSet, saveList, curCtrlTypeEntNum);
                    List<PermUserRole> afterList = OrgUserHelper.getByRoleAndDim(roleId, null, mayChangedUserIdList, null, curCtrlTypeEntNum);
                    Map<String, Object> diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
                    // In this path busiAfterSave runs on the pool thread, while the early return
                    // above calls it on the task thread.
                    busiAfterSave(roleId, lisenceUserIds, diffMap, params);
                    return 1;
                }
            });
            Object futureResult = null;
            int target = 98;
            // The loop ends once progress reaches 98, either because the save returned or because
            // every half-second timeout has added one point. Starting from 20, that allows at most
            // 78 polls, about 39 seconds; the get after the loop then waits for the save, so its
            // failure still reaches the catch below.
            while(progress < target) {
                try {
                    futureResult = future.get(500L, TimeUnit.MILLISECONDS);
                    // The job returns 1 only after busiAfterSave has finished, so progress jumps
                    // to 98 only once success has been reported.
                    if(1 == (Integer)futureResult) {
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = dataSavingProgress(progress, target);
                }
            }
            future.get();
    
        }catch(Exception e) {
            log.error("RoleAssignUserTask.saveUserDim error", e);
            // The original exception is kept only as its message in the error code passed upward.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
        
    }
    
    /**
     * 保存，基准维度为控制维度
     * */
    private void saveDimUser(List<Long> robotIds, Long urCount, IDataModel dataModel, Map<String, Object> params){
        String systemTypeFormplugin = "bos-permission-formplugin";
        try {
            String ctrlTypeName = (String)params.get("ctrlTypeName");
            DynamicObjectCollection dimObjs = dataModel.getEntryEntity("orglist");
            int dimObjsSize = dimObjs.size();
            // The same rule as the user path: an empty dimension list passes only when the role
            // already has stored assignments, and otherwise the message names the control type.
            if (0 == dimObjsSize && 0L == urCount.longValue()) {
                wrapFeedBack(false, "errorNotice",
                ResManager.loadResFormat("请先选择“%1”。", "PLEASE_CHOOSE", systemTypeFormplugin, ctrlTypeName), null);
                return;
            }
            String desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析。。。", "PROCESS_PAGEDATA_GETED", "bos-permission-formplugin");
            int progress = 10;
            feedbackProgress(progress, desc, null);
            DynamicObject role = (DynamicObject)dataModel.getValue("role_number");
            String roleId = (String)role.getPkValue();
            Set<Long> lisenceUserIds = new HashSet<>(dimObjsSize);
            String pageId = (String)params.get("pageId");
            // These are the dimension ids the page plugin recorded as possibly changed. A changed
            // dimension missing from the page loses all its user rows for this role through the
            // delete and gets none back.
            Set<String> mayChangedDimIdSet = RoleAssignUserPlugin.getMayChangedDimId(pageId);
            if(CollectionUtils.isEmpty(mayChangedDimIdSet)) {
                busiAfterSave(roleId, lisenceUserIds, null, params);
                return;
            }
            mayChangedDimIdSet.remove("null");
            List<Long> mayChangedDimIdList = 
                    mayChangedDimIdSet.stream().map(Long::valueOf).collect(Collectors.toList());
            Set<Object> checkDuplicRoleDimUser = new HashSet<Object>(dimObjsSize);
            String curCtrlTypeEntNum = (String)params.get("curCtrlTypeEntNum");
            String curCtrlType = (String)params.get("curCtrlType");
            String dimFieldKey = (String)params.get("dimFieldKey");
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            // For a single-organization control type, a changed dimension may have an empty user
            // list, which simply clears its assignments. For other types an empty list is an
            // error.
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            // The display name is read from the dimension field's name for organization dimensions
            // and from dim_name otherwise. It is used only in messages.
            boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
            List<DynamicObject> saveList = new ArrayList<>(dimObjsSize);
            
            DynamicObject dimObj = null;
            DynamicObject user = null;
            Long userId = null;
            String userName = null;
            Date starttime = null;
            Date endtime = null;
            Object dimObjId = null;
            String dimObjName = null;
            Boolean includeSubOrg = Boolean.FALSE;
            for(int i = 0; i < dimObjsSize; i++) {
                dimObj = dimObjs.get(i);
                dimObjId = dimObj.get(dimFieldKey+"_id");
                if(mayChangedDimIdList.contains(dimObjId)) {//只操作可能有变化的维度
                    dimObjName = checkOrgDim?dimObj.getString(dimFieldKey + ".name"): dimObj.getString("dim_name");
                    DynamicObjectCollection userCollection = dimObj.getDynamicObjectCollection("userlist");
                    int userColSize = userCollection.size();
                    if(0 == userColSize && !isSingleOrg) {
                        wrapFeedBack(false, "errorNotice",
                        String.format(ResManager.loadKDString("“%s”未添加用户。","RoleAssignUserPlugin_36",systemTypeFormplugin), dimObjName),
                            null);
                        return;
                    }
                    for(int j = 0; j < userColSize; j++) {
                        DynamicObject row = userCollection.get(j);
                        user = (DynamicObject)row.get("user");
                        // User rows without a user are skipped instead of rejected.
                        if(null == user) continue;
                        userId = user.getLong("id");
                        userName = user.getString("name");
                        if(robotIds.contains(userId)) {//机器人专员
                            wrapFeedBack(false, "confirmRobotUser", null, null);
                            return;
                        }
                        if(enableValidateTime) {
                            starttime = (Date)row.get("starttime");
                            endtime = (Date)row.get("endtime");
                            if(starttime != null && endtime != null && starttime.after(endtime)) {
                                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("存在不合法的权限分配有效期。", "RoleAssignUserPlugin_28", systemTypeFormplugin), null);
                                return;
                            }
                        }
                        // Here the sub-organization flag sits on each user row (includesub). In
                        // the user path it sits on each dimension row (org_includesuborg).
                        includeSubOrg = row.getBoolean("includesub");
                        if(!checkDuplicRoleDimUser.add(roleId+curCtrlTypeEntNum+dimObjId+userId)) {
                            String roleName = role.getString("name");
                            wrapFeedBack(false, "errorNotice",
                                String.format(ResManager.loadKDString("存在重复的角色-%s-用户，角色：%s，%s：%s，用户：%s。",
                                    "EXISTS_DUPLIC_ROLEDIMUSER", systemTypeFormplugin), ctrlTypeName, roleName,ctrlTypeName,dimObjName,userName), null);
                            return;
                        }
                        
                        String fisincludesuborg = (null != includeSubOrg) && includeSubOrg ? "1" : "0";
                        DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
                        saveObj.set("itemclasstypefield",curCtrlTypeEntNum);
                        saveObj.set("itemclass",dimObjId);
                        saveObj.set("includesuborg",fisincludesuborg);
                        saveObj.set("user",userId);
                        saveObj.set("role",roleId);
                        saveObj.set("source","2");
                        saveObj.set("starttime",starttime);
                        saveObj.set("endtime",endtime);
                        saveList.add(saveObj);
                        if(user.getBoolean("enable")) {
                            lisenceUserIds.add(userId);
                        }
                        
                        desc = ResManager.loadKDString("界面信息解析中。。。", "PROCESS_PAGEDATA_ANALYING", "bos-permission-formplugin");
                        // Parsing progress follows the dimension index, not the user index, so all
                        // users of one dimension report the same value. For example, dimension
                        // index 4 of 8 gives 10 + 40/8 = 15.
                        progress = 10 + 10*i/dimObjsSize;
                        feedbackProgress(progress, desc, null);
                    }
                }
            }
            desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储。。。", "PROCESS_PAGEDATA_ANALYED", "bos-permission-formplugin");
            progress = 20;
            feedbackProgress(progress, desc, null);
            if(isStop()) {
                this.stop();
            }
            
            Future<Object> future =  pool.submit(new Callable<Object>(){

                @Override
                public Object call() throws Exception {
                    
                    // Both snapshots filter by the changed dimension ids and pass null for users,
                    // the reverse of the user path.
                    List<PermUserRole> preList = OrgUserHelper.getByRoleAndDim(roleId, null, null, mayChangedDimIdList, curCtrlTypeEntNum);                
                    saveDimUser2DB(roleId, mayChangedDimIdSet, saveList, curCtrlTypeEntNum);
                    List<PermUserRole> afterList = OrgUserHelper.getByRoleAndDim(roleId, null, null, mayChangedDimIdList, curCtrlTypeEntNum);
                    Map<String, Object> diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
                    
                    busiAfterSave(roleId, lisenceUserIds, diffMap, params);
                    return 1;
                }
            });
            Object futureResult = null;
            int target = 98;
            // Interruption and timeout are handled the same way: neither ends the wait, and each
            // only advances progress by one point.
            while(progress < target) {
                try {
                    futureResult = future.get(500L, TimeUnit.MILLISECONDS);
                    if(1 == (Integer)futureResult) {
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = dataSavingProgress(progress, target);
                }
            }
            future.get();

        }catch(Exception e) {
            log.error("RoleAssignUserTask.saveDimUser error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
    
    /**
     * Adds one point while progress is below the target and reports it, so repeated timeouts climb
     * 20, 21, 22 and stop at 98.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后。。。", "PROCESS_DATA_SAVING", "bos-permission-formplugin");
        if(progress < target) {
            progress = progress + 1;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }
    
    /**
     * Builds the map the page reads: success, msgType (errorNotice, confirmRobotUser or
     * successNotice in this file) and msg. showTime is added only when given, which here is only
     * the success message.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if(null != showTime) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }

    /**
     * Writes one permission log record for a save, built from the page parameters and the
     * compressed diff. Any exception, such as a missing oper_id, is logged with the role number
     * and swallowed, so a log failure never turns a completed save into an error.
     */
    private static void commRoleAssignOrgUser2PermLog(String op, String opbtn, String diffContent, Map<String, Object> params) {
        String opItemNumber = (String)params.get("roleNumber");
        try {
            String opItemId = (String)params.get("roleId");
            String opItemName = (String)params.get("roleName");
            String appId = (String)params.get("appId");
            String formNum = (String)params.get("formNum");
            // The cloud id comes from the metadata of the app passed in appId, while app_id below
            // is looked up from the form number. The two can refer to different sources.
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            boolean dimObjInLeft = (Boolean)params.get("dimObjInLeft");
            
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));
            // The business type records which layout the save came from: dimension-to-user when
            // dimensions were on the left, user-to-dimension otherwise.
            map.put("busi_type", dimObjInLeft ? EnumPermBusiType.COMMON_ROLE_ASSIGNORGUSER.getBusiType() : EnumPermBusiType.COMMON_ROLE_ASSIGNUSERORG.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.RoleAssignUserTask.commRoleAssignOrgUser2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            // Operator ids are read through toString and parsed, so a missing value throws here
            // and no record is written.
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        }catch(Exception e) {
            log.error("RoleAssignUserTask.commRoleAssignOrgUser2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    
    /**
     * Runs after each save and on the nothing-changed path, where diffMap is null. It reports
     * success only after caches, licenses and the page's changed-id cache are handled, so any
     * exception here ends the task with an error notice instead.
     */
    private void busiAfterSave(String roleId, Set<Long> lisenceUserIds, Map<String, Object> diffMap, Map<String, Object> params) throws Exception{
        Set<Long> changedUserIdSet = new HashSet<>(1);
        List<PermUserRole> delList = new LinkedList<>();
        List<PermUserRole> addList = new LinkedList<>();
        // Changed users are the union of user ids from the diff's deleted and added rows. For
        // example, del for users {5, 7} and add for users {7, 9} give {5, 7, 9}.
        if(!CollectionUtils.isEmpty(diffMap)) {
            delList = (List<PermUserRole>) diffMap.get("del");
            addList = (List<PermUserRole>) diffMap.get("add");
            Set<Long> delUserIdSet = delList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            changedUserIdSet.addAll(delUserIdSet);
            Set<Long> addUserIdSet = addList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            changedUserIdSet.addAll(addUserIdSet);
        }
        // Per-user cleanup runs only when the diff found changes. The new data rules for the role,
        // in the request's language, are passed with those users to PermCommonUtil.cancelShowForm.
        if(!CollectionUtils.isEmpty(changedUserIdSet)) {
            //清缓存
            UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdSet);
            LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, RequestContext.get().getLang().toString());
            List<Map<String, String>> newDRAppEntityList = newDataRule.getNewDRAppEntityList();
            PermCommonUtil.cancelShowForm(new ArrayList<>(changedUserIdSet), newDRAppEntityList, false);
        }
        //缓存清理
        PermissionServiceHelper.clearAllCache();
        
        Set<String> roleIds = new HashSet<>();
        roleIds.add(roleId);
        
        //分配用户许可
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        // Licenses are granted only to enabled users with saved rows, limited to the apps and
        // entities linked to this role. On the nothing-changed path the user list is empty.
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIds), appEntity);
        String pageId = (String)params.get("pageId");
        boolean dimObjInLeft = (Boolean)params.get("dimObjInLeft");
        // Clearing the page's record of possibly changed ids means the next save starts from a
        // fresh set. The layout flag picks whether the user set or the dimension set is cleared.
        RoleAssignUserPlugin.clearMayChangedDimOrUserIdSetPageCache(pageId, dimObjInLeft);
        
        // A log entry is written only when logging is enabled and the diff holds at least one
        // deleted or added row. The language name is added to the diff before it is serialized to
        // JSON and compressed.
        if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffMap)) {
            if (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList)) {
                String opbtn = ConstantsHelper.getSave();
                diffMap.put("langStr", RequestContext.get().getLang().name());
                commRoleAssignOrgUser2PermLog("bar_save", opbtn,
                    StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
            }
        }
        // The success message carries a show time of 3000. This is the only wrapFeedBack call in
        // the file that passes one.
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "RoleAssignUserPlugin_37", "bos-permission-formplugin"), 3000);
    }
    
    /**
     * Replaces the role's user rows for the changed dimensions in one transaction: the old rows go
     * first, then the new objects are saved. If both inputs are empty it does nothing.
     */
    private void saveDimUser2DB(String roleId, Set<String> mayChangedDimIdSet, List<DynamicObject> saveList, String curCtrlTypeEntNum) {
        if(CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedDimIdSet)) {
            return ;
        }
        
        try (TXHandle txHandle = TX.required()) {
            try {
                // The delete covers this role and dimension type, rows with either
                // sub-organization flag, and rows with a positive user id, for the given dimension
                // ids only. For example, {"100","200"} adds "forgid in (100,200)".
                if(!CollectionUtils.isEmpty(mayChangedDimIdSet)) {
                    StringBuilder delSb = new StringBuilder();
                    delSb.append("delete from t_perm_userrole where froleid = ?"); 
                    delSb.append(" and fdimtype = ? and fisincludesuborg in ('0','1')"); 
                    delSb.append(" and fuserid > 0"); 
                    String mayChangedDimIdStr = String.join(",", mayChangedDimIdSet);
                    
                    delSb.append(" and forgid in (").append(mayChangedDimIdStr).append(")");
                    // The role id and dimension type are bound parameters, while the id list is
                    // joined into the SQL text. The caller has already parsed every one of those
                    // ids as a Long.
                    DB.execute(DBRoute.base, delSb.toString(), new Object[] {roleId, curCtrlTypeEntNum});
                }
                
                if(!CollectionUtils.isEmpty(saveList)) {
                    
                    // Saved after the delete within the same transaction, so a re-selected pair is
                    // removed and inserted again instead of colliding with its old row.
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[] {}));
                }
            }catch(Exception e) {
                // Marking rollback undoes both the delete and any partial save. Rethrowing makes
                // the pool job fail, which surfaces through future.get() in the caller.
                txHandle.markRollback();
                log.error("RoleAssignUserTask.saveDimUser2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }
    
    
    /**
     * The user-keyed form of saveDimUser2DB. It deletes this role's rows for the changed users
     * under the current dimension type, then saves the rebuilt rows, all in one transaction.
     */
    private void saveUserDim2DB(String roleId, Set<String> mayChangedUserIdSet, List<DynamicObject> saveList, String curCtrlTypeEntNum) {
        if(CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedUserIdSet)) {
            return ;
        }
        String mayChangedUserIdStr = String.join(",", mayChangedUserIdSet);
        
        try (TXHandle txHandle = TX.required()) {
            try {
                if(!CollectionUtils.isEmpty(mayChangedUserIdSet)) {

                    StringBuilder delSb = new StringBuilder();
                    delSb.append("delete from t_perm_userrole where froleid = ?"); 
                    delSb.append(" and fdimtype = ? and fisincludesuborg in ('0','1')"); 
                    // Unlike the dimension path, this delete has no positive-user-id condition;
                    // the changed user ids alone bound it.
                    delSb.append(" and fuserid in (").append(mayChangedUserIdStr).append(")");
                    DB.execute(DBRoute.base, delSb.toString(), new Object[] {roleId, curCtrlTypeEntNum});
                }
                
                if(!CollectionUtils.isEmpty(saveList)) {
                    
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[] {}));
                }
            }catch(Exception e) {
                txHandle.markRollback();
                log.error("RoleAssignUserTask.saveUserDim2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }
}
