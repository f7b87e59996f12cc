/*
 * Runs as a background job that reads a user's role-by-dimension assignment page, checks it, and
 * replaces that user's stored assignments for the dimensions the page marked as changed. execute
 * locates the page model by pageId and hands it to checkSaveUserRoleDim. That method validates
 * each row, builds new perm_userrole_multype records, and submits the save to a shared pool. While
 * the save runs, the caller polls the Future and reports progress. The pooled work deletes the old
 * rows and inserts the new ones in a transaction, diffs before and after, clears permission
 * caches, and may write a permission log.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.plugin.UserAssignRolePlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.ConstantsHelper;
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

public class UserAssignRoleTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(UserAssignRoleTask.class);
	/**
	 * Static, so every instance of this task submits its save work to this one named pool of two
	 * threads.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserAssignRoleTask", 2);
	/**
	 * Joined with the page id to name the cache entry that busiAfterSaveDimRole clears once the
	 * save finishes.
	 */
	private static final String MAY_CHANGED_DIMID= "mayChangedDimId";
	public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";

	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
		// Progress starts at 0 here and ends at 98 after checkSaveUserRoleDim returns. That
		// includes an early return on a validation error, which has already sent its own
		// errorNotice.
		String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "PROCESS_START", "bos-permission-formplugin");
		int progress = 0;
		this.feedbackProgress(progress, desc, null);

		try {
			String pageId = (String) params.get("pageId");
			// The view is looked up without plugins only to reach its data model; that model holds
			// the user field and the list_org entry rows read later.
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
			IDataModel dataModel = view.getModel();
			checkSaveUserRoleDim(dataModel, params);
			desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。。。", "PROCESS_OPER_FINISH", "bos-permission-formplugin");
			progress = 98;
			feedbackProgress(progress, desc, null);
		} catch (Exception e) {
			log.error("UserAssignRoleTask.execute error", e);
			wrapFeedBack(false, "errorNotice",
					ResManager.loadKDString("保存失败或终止操作:", "FAILSAVE_OR_STOPOPER", "bos-permission-formplugin") + e.getMessage(),
					null);
		}

	}

	/**
	 * @param op 操作标志，如baritem_save、baritem_submit等
	 * @param opbtn 操作按钮，如“保存”、“提交”、“审批”等
	 */
	private void userAssignRoleSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber,
			String opItemName, String diffContent, Map<String, Object> params) {
		// Errors are only logged, so a failed log write never undoes or fails the save that has
		// already happened.
		try {
			String appId = (String) params.get("appId");
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			String formNum = (String)params.get("formNum");

			Map<String, Object> map = new HashMap<>(20);
			map.put("number", PermLogUtil.getPermLogFnumber());
			map.put("busi_from", ConstantsHelper.getUserAssignRoleSaveBusifrom());
			map.put("busi_type", EnumPermBusiType.USERASSIGNROLE_SAVE.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.task.UserAssignRoleTask.userAssignRoleSave2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("diff_content", diffContent);
			// oper_id and oper_org_id must be present and numeric; otherwise the exception lands
			// in the catch below and no log record is added.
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

		} catch (Exception e) {
			log.error("UserAssignRoleTask.userAssignRoleSave2PermLog error, opItemNumber:{}", opItemNumber, e);
		}

	}

	/**
	 * Gathers the roles that were added or removed for this user. It then finds the app/entity
	 * pairs their data rules touch and passes them to cancelShowForm for this one user.
	 */
	private void clearDomainCache(Long userId, Map<String, Object> diffPURMap) {
		List<Long> userIds = new ArrayList<>(10);
		userIds.add(userId);
		List<Map<String, String>> appEntityAllList = new ArrayList<>(16);
		// With an empty diff, it returns before cancelShowForm is ever called.
		if(CollectionUtils.isEmpty(diffPURMap)) {
			return;
		}
		// Expects the diff map to hold both "add" and "del" lists of PermUserRole, as produced by
		// logCompareMutiThread.
		List<PermUserRole> delList = (List<PermUserRole>) diffPURMap.get("del");
		List<PermUserRole> addList = (List<PermUserRole>) diffPURMap.get("add"); 
		Set<String> roleIds = delList.stream().map(PermUserRole::getFroleid).collect(Collectors.toSet());
		Set<String> addRoleIdSet = addList.stream().map(PermUserRole::getFroleid).collect(Collectors.toSet());
		roleIds.addAll(addRoleIdSet);
		String langStr = RequestContext.get().getLang().name();
		if (!CollectionUtils.isEmpty(roleIds)) {
			Set<String> appEntityAllSet = new HashSet<>(16);
			// Chooses between the old data-rule model and the new one to find which app/entity
			// pairs each role's rules cover.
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
					// Limit 2 keeps everything after the first bar as the entity id, e.g. "a1|e1"
					// becomes the map {a1=e1}. Each pair gets its own map, so one app can appear
					// with several entities.
					String[] split = x.split("\\|", 2);
					Map<String, String> map = new HashMap<>(2);
					map.put(split[0], split[1]);
					return map;
				}).collect(Collectors.toList());
			}
		}

		PermCommonUtil.cancelShowForm(userIds, appEntityAllList, false);

	}

	/**
	 * Per-user caches (apps, menus, login orgs, authorized dimension objects) are dropped for this
	 * user only. The field, data, data-rule and operation caches and the three CacheMrg types are
	 * cleared for everyone.
	 */
	protected void reloadCache(Long userId) {
		/**
		 * 角色变更后，相关用户的缓存清除：
		 * 清应用缓存
		 */
		UserAppCache.removeCache(userId);
		/**
		 * 清菜单缓存
		 */
		UserMenuCache.removeCache(userId);
		/**
		 * 清空userid登录缓存
		 */
		UserHasPermOrgCache.clearUserLoginOrgs(userId);
		/**
		 * 清空已授权维度的缓存
		 */
		UserHasPermDimObjCache.removeCache(userId);

		/**
		 * 清空字段权限缓存
		 */
		FieldPermissionCache.removeAllCache();

		/**
		 * 清空数据权限缓存
		 */
		DataPermissionCache.removeAllCache();

		/**
		 * 清空数据规则缓存
		 */
		DataRuleCache.removeAllCache();

		/**
		 * 清空执行操作缓存
		 */
		OperationRuleObjCache.removeAllCache();

		/**
		 * 清除用户直接功能权限缓存
		 */
		CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());

		/**
		 * 清除角色权限缓存
		 */
		CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());

		/**
		 * 清空用户已授权权限项的缓存
		 */
		CacheMrg.clearCache(CacheMrg.getType4UserHasPermItems());

	}

	/**
	 * Validates the page, then either finishes at once when no dimension was changed or saves on
	 * the pool while polling for progress. Every error is rethrown as KDBizException for execute
	 * to show.
	 */
	private void checkSaveUserRoleDim(IDataModel dataModel, Map<String, Object> params) {
		String systemTypeFormplugin = "bos-permission-formplugin";
		try {

			DynamicObject user = (DynamicObject) dataModel.getValue("user");
			Long uId = (Long) user.getPkValue();
			String userName = user.getString("name");
			Long adminId = RequestContext.get().getCurrUserId();

			// An operator may not assign roles to themselves.
			if (adminId.equals(uId)) {
				wrapFeedBack(false, "errorNotice",
						ResManager.loadKDString("不允许给自己授权。", "UserAssignRolePlugin_5", systemTypeFormplugin),
						null);
				return;
			}

			List<Long> robotIds = PermCommonUtil.getRobotIds();
			DynamicObjectCollection dimObjs = dataModel.getEntryEntity("list_org");
			int dimObjsSize = dimObjs.size();
			// Robot users are rejected as soon as any dimension row exists on the page.
			if (robotIds.contains(uId) && dimObjsSize > 0) {
				wrapFeedBack(false, "errorNotice",
						ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权。", "RoleAssignUserPlugin_48",
								systemTypeFormplugin),
						null);
				return;
			}

			String curCtrlTypeEntityNum = (String) params.get("curCtrlTypeEntityNum");
			String curCtrlTypeName = (String) params.get("curCtrlTypeName");
			Long urCount = OrgUserHelper.getCountByUserId(uId, curCtrlTypeEntityNum);
			// Requires at least one dimension row on the page or an assignment already stored for
			// this user under the current dimension type.
			if (0 == dimObjsSize && 0 == urCount) {
				wrapFeedBack(false, "errorNotice",
						ResManager.loadResFormat("请先选择“%1”。", "PLEASE_CHOOSE", systemTypeFormplugin, curCtrlTypeName),
						null);
				return;
			}

			String desc = ResManager.loadKDString("通用角色界面数据获取完毕，准备进行解析。。。", "PROCESS_COMMONROLE_PAGEDATA_GETED", "bos-permission-formplugin");
			int progress = 10;
			feedbackProgress(progress, desc, null);
			Set<String> roleIdSet = new HashSet<>(8);
			// check user-dim-role do not exists duplic
			String pageId = (String) params.get("pageId");
			// Dimension ids the page recorded as possibly changed. Only rows with these ids are
			// rebuilt, and only these ids are deleted at save time.
			Set<String> mayChangedDimIdSet = UserAssignRolePlugin.getMayChangedDimId(1, pageId);
			// Nothing changed, so the post-save steps run with an empty role set and report
			// success without writing anything.
			if (CollectionUtils.isEmpty(mayChangedDimIdSet)) { // 没有可变更的值直接赦免
				busiAfterSaveDimRole(uId, roleIdSet, pageId);
				return;
			}
			// The literal "null" entry is removed first, because Long.valueOf on it would throw.
			mayChangedDimIdSet.remove("null");
			List<Long> mayChangedDimIdList = mayChangedDimIdSet.stream().map(Long::valueOf).collect(Collectors.toList());
			// Keys of user, dimension type, dimension and role already seen, used to reject the
			// same role twice on one dimension.
			Set<Object> checkDuplicRoleDimUser = new HashSet<>(dimObjsSize);
			DynamicObject dimObj = null;
			String roleId = null;
			String roleName = null;
			Date starttime = null;
			Date endtime = null;
			Object dimObjId = null;
			String dimObjName = "";
			Boolean includeSubOrg = Boolean.FALSE;
			boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
			String curCtrlType = (String) params.get("curCtrlType");
			boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
			boolean checkOrgDim = IsoDimHelper.checkOrgDim(curCtrlType);
			String dimObjFieldKey = "";
			// Must be present in params. It decides whether the dimension id comes from
			// org_number_id or dim_num_id.
			boolean isOrgDimType = (boolean) params.get("isOrgDimType");
			if (isOrgDimType) {
				dimObjFieldKey = "org_number";
			} else {
				dimObjFieldKey = "dim_num";
			}
			List<DynamicObject> saveList = new ArrayList<>(dimObjsSize);
			for (int i = 0; i < dimObjsSize; i++) {
				// Makes row i the current list_org row before its fields are read.
				dataModel.setEntryCurrentRowIndex("list_org", i);
				dimObj = dimObjs.get(i);
				dimObjId = dimObj.getLong(dimObjFieldKey + "_id");
				// Unchanged rows are skipped, and their stored assignments are left alone because
				// the delete only covers changed ids.
				if (mayChangedDimIdList.contains(dimObjId)) {
					dimObjName = checkOrgDim ? dimObj.getString(dimObjFieldKey + ".name") : dimObj.getString("dim_name");
					DynamicObjectCollection roleCollection = dimObj.getDynamicObjectCollection("list_role");
					int roleColSize = roleCollection.size();

					// An empty role list is allowed only for single-org control types. That
					// dimension then gets no new rows, and the delete removes its old ones.
					if (0 == roleColSize && !isSingleOrg) {
						String info = ResManager.loadResFormat("第%1行的“%2”未选择通用角色。", "UserAssignRolePlugin_9",
								systemTypeFormplugin, String.valueOf(i + 1), dimObjName);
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

						// When validity periods are disabled, starttime and endtime stay null, so
						// the saved rows carry no period.
						if (enableValidateTime) {
							starttime = (Date) roleEntry.get("starttime");
							endtime = (Date) roleEntry.get("endtime");
							// Checked only when both ends are set. Equal dates pass because
							// after() is strict.
							if (starttime != null && endtime != null) {
								if (starttime.after(endtime)) {
									wrapFeedBack(false, "errorNotice", ResManager.loadKDString(
											"存在不合法的权限分配有效期。", "UserAssignRolePlugin_18", systemTypeFormplugin), null);
									return;
								}
							}
						}

						if (!checkDuplicRoleDimUser.add(roleId + curCtrlTypeEntityNum + dimObjId + uId)) {
							wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString(
									"存在重复的用户-%s-角色，用户：%s，%s：%s，角色：%s。", "EXISTS_DUPLIC_USERDIMROLE", systemTypeFormplugin),
									curCtrlTypeName, userName, curCtrlTypeName, dimObjName, roleName), null);
							return;
						}

						includeSubOrg = roleEntry.getBoolean("includesub");
						// A null includesub is stored as "0".
						String fisincludesuborg = null != includeSubOrg && includeSubOrg ? "1" : "0";
						DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
						saveObj.set("itemclasstypefield", curCtrlTypeEntityNum);
						saveObj.set("itemclass", dimObjId);
						saveObj.set("includesuborg", fisincludesuborg);
						saveObj.set("user", uId);
						saveObj.set("role", roleId);
						saveObj.set("source", "2"); // 标记来源
						saveObj.set("starttime", starttime);
						saveObj.set("endtime", endtime);
						saveList.add(saveObj);
						roleIdSet.add(roleId);
						desc = ResManager.loadKDString("通用角色界面信息解析中。。。", "PROCESS_COMMONROLE_PAGEDATA_ANALYING", "bos-permission-formplugin");
						// Integer arithmetic keeps parse progress between 10 and 19; e.g. row i=2
						// of 4 rows gives 10 + 20/4 = 15.
						progress = 10 + 10 * i / dimObjsSize;
						feedbackProgress(progress, desc, null);
					}
				}
			}
			desc = ResManager.loadKDString("通用角色界面信息解析完毕，进行数据存储。。。", "PROCESS_COMMONROLE_PAGEDATA_ANALYED", "bos-permission-formplugin");
			progress = 20;
			feedbackProgress(progress, desc, null);
			// The stop request is checked before the save is submitted, so stopping here comes
			// before any delete or insert.
			if(this.isStop()){
				stop();
			}
			
			// Order matters: snapshot before, save, snapshot after, post-save steps, diff, caches,
			// log. The diff needs both snapshots around the write.
			Future<Object> future = pool.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					List<Long> userIdList = new ArrayList<Long>();
					userIdList.add(uId);
					// Snapshot limited to this user, the changed dimension ids and the current
					// dimension type, matching the rows the delete touches.
					List<PermUserRole> preList = OrgUserHelper.getByDimAndOther(null, null, userIdList, mayChangedDimIdList, curCtrlTypeEntityNum);
					saveDimRole2DB(uId, mayChangedDimIdSet, saveList, params);
					List<PermUserRole> afterList = OrgUserHelper.getByDimAndOther(null, null, userIdList, mayChangedDimIdList, curCtrlTypeEntityNum);
					// Registers licenses, clears the page cache entry and sends the success notice
					// before caches are reloaded.
					busiAfterSaveDimRole(uId, roleIdSet, pageId);
					
					// Yields "add" and "del" lists that both clearDomainCache and the permission
					// log consume.
					Map<String, Object> diffPURMap = PermUserRole.logCompareMutiThread(preList, afterList);
					
					reloadCache(uId);
					clearDomainCache(uId, diffPURMap);
					/**
					 * 记录权限分配日志
					 */
					if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffPURMap)) {
						Map<String, Object> logMap = new HashMap<>(2);
						logMap.put("langStr", RequestContext.get().getLang().name());
						logMap.put("diffPURMap", CollectionUtils.isEmpty(diffPURMap) ? new HashMap<>(1) : diffPURMap);
						String userName = user.getString("name");
						String userNumber = user.getString("number");
						String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getSave();
						// The diff and language are serialized to JSON with Jackson, then
						// compressed with StrUtil.compress into diff_content.
						userAssignRoleSave2PermLog("baritem_save", opbtn, String.valueOf(uId), userNumber,
								userName, StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)), params);
					}
					
					return 1;
				}
			});
			Object futureResult = null;
			// Matches the 98 that execute reports after this method returns.
			int target = 98;
			// The loop ends when progress reaches 98. That happens either when the future returns
			// 1, or after enough 500 ms timeouts, since each timeout adds one point. Starting from
			// 20, that is 78 timeouts, about 39 seconds; the get after the loop then waits for the
			// save. A failure inside the callable surfaces here as an ExecutionException and goes
			// to the outer catch.
			while (progress < target) {
				try {
					futureResult = future.get(500, TimeUnit.MILLISECONDS);
					// The callable returns 1 on success, so completion ends the loop on the next
					// poll.
					if (1 == (Integer) futureResult) {
						progress = target;
					}
				} catch (InterruptedException e) {
					// An interrupted wait is treated like a timeout: progress moves up one point
					// and polling continues.
					progress = dataSavingProgress(progress, target);
				} catch (TimeoutException e) {
					progress = dataSavingProgress(progress, target);
				}
			}
			future.get();
		} catch (Exception e) {
			log.error("UserAssignRoleTask.saveDimUser error", e);
			// Validation, database and callable failures are all rewrapped with error code "0" and
			// the original message.
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
	

	/**
	 * Adds one point while below target and always resends the saving message; e.g. 20 becomes 21.
	 */
	private int dataSavingProgress(int progress, int target) {
		String desc;
		desc = ResManager.loadKDString("数据存储进行中，请稍后。。。", "PROCESS_DATA_SAVING", "bos-permission-formplugin");
		if (progress < target) {
			progress++;
		}

		this.feedbackProgress(progress, desc, null);
		return progress;
	}
	
	/**
	 * Deletes the user's rows for the changed dimensions and inserts the rebuilt ones inside one
	 * TX.required() handle. On an error, rollback is marked so neither step is kept.
	 */
	private void saveDimRole2DB(Long uId, Set<String> mayChangedDimIdSet, List<DynamicObject> saveList, Map<String, Object> params) {
		if (CollectionUtils.isEmpty(saveList) && CollectionUtils.isEmpty(mayChangedDimIdSet)) {
			return;
		}
		// Ids are inlined as a comma list, e.g. {"101","102"} gives "101,102". Each was parsed
		// with Long.valueOf before the save was submitted.
		String mayChangedDimIdStr = String.join(",", mayChangedDimIdSet);
		try (TXHandle txHandle = TX.required()) {
			try {
				String curCtrlTypeEntityNum = (String) params.get("curCtrlTypeEntityNum");
				StringBuilder delSb = new StringBuilder();
				// Deletes only rows with a non-blank role, an include-sub flag of '0' or '1', this
				// user, the bound dimension type and the changed dimension ids.
				delSb.append("delete from t_perm_userrole where froleid > ' ' ");
				delSb.append(" and fdimtype = ? and fisincludesuborg in ('0','1')");
				delSb.append(" and fuserid = ").append(uId);
				delSb.append(" and forgid in (").append(mayChangedDimIdStr).append(")");
				DB.execute(DBRoute.base, delSb.toString(), new Object[] { curCtrlTypeEntityNum });
				// The new rows are the perm_userrole_multype objects built from the page rows.
				SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
			} catch (Exception e) {
				// Rollback is marked before rethrowing so the delete is not committed without the
				// inserts.
				txHandle.markRollback();
				log.error("UserAssignRoleTask.saveDimRole2DB error", e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}
	}

	/**
	 * Registers license groups for the apps and entities of the saved roles. Then it removes this
	 * page's changed-dimension cache entry and sends a success notice shown for 3000.
	 */
	private void busiAfterSaveDimRole(Long uId, Set<String> roleIdSet, String pageId) {
		Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIdSet);
		LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(uId, appEntityMap);

		// 清理当前页面的可变维度缓存
		String type = CacheMrg.getType4UserRoleDim();
		// For page id p1 the key is mayChangedDimId_p1, the entry that holds the changed-dimension
		// ids for that page.
		String key = MAY_CHANGED_DIMID + "_" + pageId;
		CacheMrg.clearCache(type, key);

		wrapFeedBack(true, "successNotice",
				ResManager.loadKDString("保存成功。", "RoleAssignUserPlugin_37", "bos-permission-formplugin"),
				3000);
	}

	/**
	 * Builds the map sent through feedbackCustomdata. showTime is added only when it is given.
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
