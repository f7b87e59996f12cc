/*
 * Backs the role list page: it relabels and hides toolbar buttons, decides whether the list may
 * open, and opens the role edit form and the role assignment forms as main-page tabs. The
 * assignment forms and batch permission assignment go through afterDoOperation into
 * showRoleRelatedForm. That method takes a mutex lock on the role and records it in a CacheMrg map
 * keyed by ROLE_MUTEXT_TYPE plus this page id, which pageRelease reads back to release each lock.
 * Each child tab page id is added to the "childPageSet" JSON in the page cache, and beforeClosed
 * reads that set to block closing while a tab is still open. For disable, enable and delete,
 * beforeDoOperation must run first: it fills the before-image fields that afterDoOperation passes
 * to ready2PermLog for the permission log.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Implements RowClickEventListener so that listRowClick can keep the selected row ids in the page
 * cache, and TreeNodeClickListener because initialize registers this instance on the role group
 * tree.
 */
public class RoleListPlugin extends AbstractListPlugin implements RowClickEventListener, TreeNodeClickListener {

	// 打开“通用角色->分配机构人员”表单时指定的实际表单
	public static final String FORM_ROLE_ORG2USER = "perm_roleorguser";

	// 打开“通用角色->分配人员所在机构”表单时指定的实际表单
	public static final String FORM_ROLE_USER2ORG = "perm_roleuserorg";

	// 打开“通用角色->分配机构人员用户组”表单时指定的实际表单
	public static final String FORM_ROLE_ORG2USRGRP = "perm_roleorgusrgrp";

	/**
	 * Form id that afterDoOperation passes to showRoleRelatedForm for the batch permission
	 * assignment operation.
	 */
	public static final String FORM_ROLE_BATCHASSIGNPERM = "perm_rolebatchassignperm";

	// 列表选中行的pkId在页面缓存中的键名
	public static final String PGCACHE_SELROW_INDEX = "pgCacheKey_selRowIndex";
	/** 角色维度 **/
	protected String ctrlTypeName = null;

	public static final String FIELD_ISSYS = "issystem";

	public static final String ALTER_ROLE_PERM = "tb_altroleperm";

	public static final String FORM_ALTPERM_TEMPLATE = "altperm_template";
	
	/**
	 * 通用角色编辑页名称
	 */
	public static final String FORM_ROLE_EDIT = "perm_role_edit";
	
	/**
	 * 通用角色编辑页form编码
	 */
	public static final String FSP_ROLE_EDIT_FORMNUM = "formShowParm_RoleEditFormNum";

	/**
	 * 控件ID跟注册事件处理器的关联
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void registerListener(EventObject e) {
		// Only the import button gets an item click listener here, so it is the one toolbar key
		// itemClick acts on; the other buttons reach this plugin as operations.
		super.registerListener(e);
		this.addItemClickListeners(new String[] { BARITEM_IMPROLEFUNPERM });
	}
	
	/**
	 * 点击界面上类似toolbar等控件触发的事件（包括所有点击类型）
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Opens the generic import form as a modal, passing on this list's service app id and
		// check-right app id and naming perm_roleperm as the target form, so the import runs
		// against the same app context.
		if (evt.getItemKey().equals(BARITEM_IMPROLEFUNPERM)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_importstart");
			IFormView view = this.getView();
			FormShowParameter formShowParameter = view.getFormShowParameter();

			showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());// 应用实体的serviceappid
			showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());// 应用实体的应用id
			showParameter.setCustomParam("BillFormId", "perm_roleperm");// 应用实体的表单类型
			showParameter.setCustomParam("ListName", ResManager.loadKDString("角色功能权限", "RoleListPlugin_6",
					SYSTEM_TYPE, new Object[0]));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Single-org mode relabels the org-to-user button, falling back to a localized default
		// caption and fixing its width at 75px, and hides the user-to-org button. Multi-org mode
		// keeps both buttons and relabels each one only when a caption was passed in the show
		// parameters.
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg();
		String dim2UserItemName = getView().getFormShowParameter()
				.getCustomParam("FormShowParam_itemName_dim2user");
		String user2DimItemName = getView().getFormShowParameter()
				.getCustomParam("FormShowParam_itemName_user2dim");
		if (isSingleOrg) {
			if (StringUtils.isEmpty(dim2UserItemName)) {
				dim2UserItemName = ResManager.loadKDString("分配用户", "RoleListPlugin_5", SYSTEM_TYPE, new Object[0]);
			}
			Map<String, Object> captionInfo1 = new HashMap<>();
			captionInfo1.put("text", new LocaleString(dim2UserItemName));
			captionInfo1.put("w", new LocaleString("75px"));
			getView().updateControlMetadata(BARITEM_ORG2USER, captionInfo1);
			getView().setVisible(Boolean.FALSE, new String[] { BARITEM_USER2ORG });
		} else {
			if (StringUtils.isNotEmpty(dim2UserItemName)) {
				Map<String, Object> captionInfo1 = new HashMap<>();
				captionInfo1.put("text", new LocaleString(dim2UserItemName));
				getView().updateControlMetadata(BARITEM_ORG2USER, captionInfo1);
			}
			if (StringUtils.isNotEmpty(user2DimItemName)) {
				Map<String, Object> captionInfo2 = new HashMap<>();
				captionInfo2.put("text", new LocaleString(user2DimItemName));
				getView().updateControlMetadata(BARITEM_USER2ORG, captionInfo2);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter fsp = e.getFormShowParameter();
		// The checks run in order and each can stop the open. The special-user flag skips every
		// check. A non-empty unable message cancels the open with that text. Otherwise a
		// non-lookup list must pass the admin check.
		String showFormSpecial = fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial)) {
			return;
		}

		String unableShowInfo = fsp.getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}

		// The cast assumes this plugin is attached to a list form, so its show parameter is a
		// ListShowParameter.
		ListShowParameter lsp = (ListShowParameter) fsp;
		if (!lsp.isLookUp()) {
			PermCommonUtil.showMesIfUserIsNotAdmin(e);
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// Hides the two tree filter fields that include the current or lower level.
		getView().setVisible(Boolean.FALSE, new String[] { "iscontainnow", "iscontainlower" });
		TreeView tv = getControl(TREEVIEW_ROLEGROUP);
		tv.addTreeNodeClickListener(this);
		// ctrlTypeName starts as the localized "organization" text. A dimension custom parameter
		// replaces it with that dimension's type name, unless the lookup returns empty or the
		// literal text "null", in which case the default is restored.
		ctrlTypeName = ResManager.loadKDString("组织", "RoleListPlugin_2", SYSTEM_TYPE, new Object[0]);
		String dimType = this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		if (StringUtils.isNotEmpty(dimType)) {
			ctrlTypeName = PermCommonUtil.getDimTypeName(dimType);
			if (StringUtils.isEmpty(ctrlTypeName) || "null".equals(ctrlTypeName)) {
				ctrlTypeName = ResManager.loadKDString("组织", "RoleListPlugin_2", SYSTEM_TYPE, new Object[0]);
			}
		}

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 检查是否有未关闭的页签，有则提示并取消
		String childPageSetJson = getPageCache().get("childPageSet");
		if (StringUtils.isNotEmpty(childPageSetJson)) {
			// The JSON was written by recordOpenedChildPage from a set of page id strings, so the
			// elements are read as strings.
			Set<String> childPageSet = JSON.parseObject(childPageSetJson, Set.class);
			for (String childPageId : childPageSet) {
				IFormView view = getView().getView(childPageId);
				// 子页签存在
				if (view != null) {
					getView().showMessage(ResManager.loadKDString(
							"当前存在未关闭的“通用角色”编辑页签、“分配%s用户”页签、“分配用户%s”页签、“分配%s用户组”页签或“批量追加授权”页签，请先关闭。",
							"RoleListPlugin_7", SYSTEM_TYPE, new Object[] { ctrlTypeName, ctrlTypeName, ctrlTypeName }));
					e.setCancel(true);
					break;
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// The new button is taken over only when a custom role edit form is configured. The
		// default new action is cancelled and the custom form opens as a new main tab in ADDNEW
		// status. closedCallBack refreshes the list when that tab closes.
		if (evt.getItemKey().equals(BARITEM_NEW)) {
			String customRoleEditFormNum = getRoleEditFormNum();
			if (StringUtils.isNotEmpty(customRoleEditFormNum)) {
				evt.setCancel(true);
				Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();

				Map<String, Object> customParam = new HashMap<>();
				// The child form gets a copy of this list's own custom params, plus the control
				// type name and, when present, the focused role group node.
				customParam.putAll(originalCustParams);
				customParam.put("FormShowParam_CtrlType_Name", ctrlTypeName);

				// 获取treeview中选中的节点，并传递给通用角色分配页面
				TreeView tv = getControl(TREEVIEW_ROLEGROUP);
				String focusNodeId = tv.getTreeState().getFocusNodeId();
				if (StringUtils.isNotEmpty(focusNodeId)) {
					customParam.put(CUSTOMPARAM_SELROLEGROUP, focusNodeId);
				}

				showForm(customRoleEditFormNum, customParam, new CloseCallBack(this, CLSCALLBCK_CLOSEEDITFORM),
						ShowType.MainNewTabPage, OperationStatus.ADDNEW);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// The bill form parameters get this list's custom params merged in, so keys from the list
		// override any of the same name already on the event.
		Map<String, Object> customParams = e.getParameter().getCustomParams();
		Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
		customParams.putAll(originalCustParams);
		customParams.put("FormShowParam_CtrlType_Name", ctrlTypeName);

		String customRoleEditFormNum = getRoleEditFormNum();
		if (StringUtils.isNotEmpty(customRoleEditFormNum)) {
			e.getParameter().setFormId(customRoleEditFormNum);
		}
		
		// 获取treeview中选中的节点，并传递给通用角色编辑页面
		TreeView tv = getControl(TREEVIEW_ROLEGROUP);
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		if (StringUtils.isNotEmpty(focusNodeId)) {
			customParams.put(CUSTOMPARAM_SELROLEGROUP, focusNodeId);
		}
		// String.valueOf turns a null pk into the text "null", which is why the status check below
		// tests for that text as well as for empty.
		String roleId = String.valueOf(e.getParameter().getPkId());

		// 判断该页签是否打开
		String billFormId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
		// 新页签的id格式：当前页面id_当前列表关联的表单id_选中行的roleId，也可以做到页签唯一
		String pageId = getView().getPageId() + "_" + billFormId + "_" + roleId;
		IFormView iFormView = getView().getView(pageId);
		// 当前页签未打开
		if (iFormView == null) {
			// 将当前打开页签的唯一标识记录到页面缓存中，标识未关闭
			recordOpenedChildPage(pageId);
		}

		// Existing roles only: the current admin's right to maintain the role decides between EDIT
		// and VIEW. New roles keep the status the event already has.
		if (StringUtils.isNotEmpty(roleId) && !"null".equals(roleId) && !BillOperationStatus.ADDNEW.equals(e.getParameter().getBillStatus())) {
			// 通用角色是否可被当前管理员维护，只有修改操作需要进行判断
			boolean canModifyRole = AdminGroupService.canModifyRole(RequestContext.get().getCurrUserId(), roleId);
			if (canModifyRole) {
				e.getParameter().setStatus(OperationStatus.EDIT);
			} else {
				e.getParameter().setStatus(OperationStatus.VIEW);
			}
		}
	}

	/**
	 * 将本次打开的子页面唯一标识，记录到页面缓存中
	 * 
	 * @param childPageId
	 */
	private void recordOpenedChildPage(String childPageId) {
		// 获取到当前页面缓存中记录的子页面标识集合
		String childPageSetJson = getPageCache().get("childPageSet");
		// The set is parsed from the cached JSON or created empty, the id is added, and the whole
		// set is written back as JSON. Page ids are never removed here; beforeClosed skips the
		// stale ones.
		Set<String> childPageSet;
		if (StringUtils.isNotEmpty(childPageSetJson)) {
			childPageSet = JSON.parseObject(childPageSetJson, HashSet.class);
		} else {
			childPageSet = new HashSet<>(8);
		}
		childPageSet.add(childPageId);
		// 记录最新标识
		getPageCache().put("childPageSet", JSON.toJSONString(childPageSet));
	}
	
	/**
	 * 获取通用角色编辑页form编码
	 * 
	 * @return
	 */
	private String getRoleEditFormNum() {
		// Returns null rather than an empty string when no custom edit form is given, and callers
		// treat that as "use the default form".
		String roleEditFormNum = getView().getFormShowParameter()
				.getCustomParam(FSP_ROLE_EDIT_FORMNUM);
		if (StringUtils.isNotEmpty(roleEditFormNum)) {
			return roleEditFormNum;
		}
		return null; //无默认角色编辑页
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 星瀚部署模式且组织管理模式为1时，隐藏“分配人员所在机构”按钮
		if (RunModeServiceHelper.isGalaxyMode() && OrgUnitServiceHelper.getOrgmanageMode() == 1) {
			getView().setVisible(false, new String[] { BARITEM_USER2ORG });
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);

		// 与不同操作关联的数据加锁标识，释放数据加锁以及缓存
		IPageCache pageCache = this.getPageCache();
		// Every mutex this list page took is released here. Entries are keyed by "operationKey|objectId",
		// with values in the form "entity|objectId" as written by showRoleRelatedForm. The cache
		// entry is cleared even when it holds nothing.
		String type = ROLE_MUTEXT_TYPE + "|" + pageCache.getPageId();

		// The same cache type is built in showRoleRelatedForm. An empty or missing map still has
		// its cache entry cleared before returning.
		Map<String/* 操作编码|数据id */, String/* 数据加锁标识 */> roleMutexTypeMap = CacheMrg.getCache(type);
		if (CollectionUtils.isEmpty(roleMutexTypeMap)) {
			CacheMrg.clearCache(type);
			return;
		}

		for (Map.Entry<String/* 操作编码|数据id */, String/* 数据加锁标识 */> entry : roleMutexTypeMap.entrySet()) {
			// The operation key is the text before the first "|" of the map key, and the entity
			// and object id come from the value. For example, key "modify|r1" with value
			// "perm_role|r1" calls release("perm_role", "modify", "r1").
			String mutexOperKey = entry.getKey().split("\\|")[0];
			String value = entry.getValue();
			String[] split = value.split("\\|");
			String mutexEntityKey = split[0];
			String mutexObjId = split[1];

			MutexHelper.release(mutexEntityKey, mutexOperKey, mutexObjId);
		}

		CacheMrg.clearCache(type);
	}

	@SuppressWarnings("unchecked")
	private void showRoleRelatedForm(String formName, Map<String, Object> customParam, String opKey, AfterDoOperationEventArgs e) {
		// Only works on a list view; any other view makes this a no-op.
		IFormView formView = getView();
		if (!(formView instanceof IListView)) {
			return;
		}

		IListView listView = (IListView) formView;
		ListSelectedRowCollection roleList = listView.getSelectedRows();
		String selRowPkIds = getPageCache().get(PGCACHE_SELROW_INDEX);// 选中行的pkId
		// Selection rules: more than one selected row is an error. No selected rows and no cached
		// ids is an error. Cached ids containing a comma are also an error, even when exactly one
		// row is currently selected, for example when the cache holds "r1,r2".
		if (roleList != null && !roleList.isEmpty()) {
			if (roleList.size() > 1) {
				this.getView().showErrorNotification(ResManager.loadKDString("只能选择一个“通用角色”。",
						"RoleListPlugin_1", SYSTEM_TYPE, new Object[0]));
				return;
			}
		} else {
			if (selRowPkIds == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。",
						"RoleListPlugin_0", SYSTEM_TYPE, new Object[0]));
				return;
			}
		}
		if (selRowPkIds != null && selRowPkIds.contains(",")) {
			this.getView().showErrorNotification(ResManager.loadKDString("只能选择一个“通用角色”。",
					"RoleListPlugin_1", SYSTEM_TYPE, new Object[0]));
			return;
		}

		String userId = RequestContext.get().getUserId();
		Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
		// The special-user flag is read from this list's own parameters; when it is "true", batch
		// assignment skips the permission check below.
		String isShowForSpecial = originalCustParams.get("FormShowParam_ShowForSpecialUser") == null ? null
				: (String) originalCustParams.get("FormShowParam_ShowForSpecialUser");

		// 批量追加授权需要有通用角色的修改权限
		if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(opKey) && !"true".equals(isShowForSpecial)) {
			// Checks one fixed permission item on perm_role for the current user; the failure
			// message describes it as the role's modify permission.
			if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(userId),
					"83bfebc8000037ac", "perm_role",
					"4715a0df000000ac")) {
				this.getView().showErrorNotification(ResManager.loadKDString("您没有“通用角色”的“修改”操作的功能权限。",
						"RoleListPlugin_NOMODIFY", SYSTEM_TYPE, new Object[0]));
				return;
			}
		}

		// A single selected row supplies both the id and the number, which is used in the batch
		// lock info. The cached-id fallback leaves the number null.
		String roleId = null;
		String roleNumber = null;
		if (roleList != null && roleList.size() == 1) {
			ListSelectedRow row = roleList.get(0);
			roleId = (String) row.getPrimaryKeyValue();
			roleNumber = row.getNumber();
		} else {
			roleId = selRowPkIds;
		}
		if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(opKey)) {
			Map<String/* id */, Map<String, Object>/* 属性名-属性值 */> roleMap = PermRoleHelper
					.getRoleMap(Collections.singletonList(roleId), RequestContext.get().getLang().name());
			Map<String, Object> roleInfo = roleMap.get(roleId);
			// Batch assignment is refused for preset roles, whose "fissystem" attribute is TRUE,
			// and then for any role the current admin may not maintain. A missing or FALSE entry
			// in canModifyMap counts as not maintainable.
			Boolean isSystem = (Boolean) roleInfo.get("fissystem");
			if (Boolean.TRUE.equals(isSystem)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("预置角色不可修改，不支持批量追加授权。", "PRESETROLE_CANNOT_BATAPPENPERM",
								RoleListPlugin.SYSTEM_TYPE, new Object[0]),
						3000);
				return;
			}

			Map<String/* roleId */, Boolean/* 当前管理员是否可维护 */> canModifyMap = AdminGroupService
					.canModifyRole(RequestContext.get().getCurrUserId(), Collections.singletonList(roleId));

			for (Map.Entry<String, Boolean> entry : canModifyMap.entrySet()) {
				Boolean canModify = entry.getValue();
				if (!Boolean.TRUE.equals(canModify)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前管理员不允许修改该通用角色。", "CURUSER_CANNOT_CHANGE_COMM",
									SYSTEM_TYPE, new Object[0]),
							5000);
					return;
				}
			}
		}
		FormShowParameter param = new FormShowParameter();

		IFormView fv = null;
		String newPageId;

		// Page ids have the form roleId-suffix-listPageId, for example "r1-assignOrgUser-p1". The
		// three assignment suffixes match those built in beforeDoOperation, which activates an
		// existing tab instead of running the operation. Batch assignment has no such check there,
		// so for it an existing page skips the locking block and is shown again with the same page
		// id and no status set.
		if (opKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)) {// 通用角色分配机构人员
			newPageId = roleId + "-assignOrgUser-" + getView().getPageId();
		} else if (OPER_KEY_DONOTHING_ROLEASSIGNUSERORG.equals(opKey)) { // 通用角色分配人员所在机构
			newPageId = roleId + "-assignUserOrg-" + getView().getPageId();
		} else if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey)) { // 通用角色分配机构人员用户组
			newPageId = roleId + "-assignUsrGrpOrg-" + getView().getPageId();
		} else {// 通用角色批量追加授权，不能重复打开
			newPageId = roleId + "-batchAssignPerm-" + getView().getPageId();
		}

		param.setPageId(newPageId);
		fv = getView().getView(newPageId);

		if (fv == null) {// 当前内容未打开的情况下打开
			// 获取当前页面的表，并获取选中行的id
			BillList billlistap = this.getControl(BILLLIST);
			// Locks use the id of the role the form edits. If there is no focus row, the form is not opened.
			Object focusRowPkId = billlistap.getFocusRowPkId();
			String notFoundErrorInfo = ResManager.loadKDString("未能获取到当前行数据，请尝试重新选择，或退出然后重新进入当前界面。",
					"RoleListPlugin_9", SYSTEM_TYPE, new Object[0]);
			if (focusRowPkId == null) {
				getView().showTipNotification(notFoundErrorInfo, 10000);
				return;
			}
			String focusRoleId = focusRowPkId.toString();
			if (StringUtils.isEmpty(focusRoleId)) {
				getView().showTipNotification(notFoundErrorInfo, 10000);
				return;
			}
			
			/**
			 * 让每个表单拥有互斥权限
			 */
			StringBuilder sbErrorInfo = new StringBuilder();
			boolean require = false;

			// The lock operation key depends on the form: the user group form locks
			// "donothing_roleassignusrgrp", batch assignment locks "modify" through MutexLockInfo,
			// and the other assignment forms lock "donothing_roleassignuser". A failed batch lock
			// ends here with a tip. A failed lock on the other forms still opens the form in VIEW
			// status and shows the lock message.
			String operKey = "donothing_roleassignuser";
			if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey)) {
				//如果是要打开“分配用户组页面”，需要把操作key改为分配用户组
				operKey = "donothing_roleassignusrgrp";
				require = MutexHelper.require("perm_role", roleId, operKey, true, sbErrorInfo);
			} else if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(opKey)) {
				operKey = "modify";
				StringBuilder failInfo = new StringBuilder();
				MutexLockInfo lockInfo = new MutexLockInfo(roleId, roleNumber, null, "perm_role", operKey,
						true, "default");
				require = MutexHelper.require(this.getView(), lockInfo, failInfo);
				if (!require) {
					this.getView().showTipNotification(failInfo.toString(),3000);
					return;
				}
			} else {
				require = MutexHelper.require("perm_role", roleId, operKey, true, sbErrorInfo);
			}

			IPageCache pageCache = this.getPageCache();
			String type = ROLE_MUTEXT_TYPE + "|" + pageCache.getPageId();
			// Only a lock that was actually taken is added, keyed "operKey|roleId" with the value
			// "perm_role|roleId". The map is written back even when nothing was added.
			Map<String/* 操作编码|数据id */, String/* 数据加锁标识 */> roleMutexTypeMap = CacheMrg.getCache(type);
			if (CollectionUtils.isEmpty(roleMutexTypeMap)) {
				roleMutexTypeMap = new HashMap<>(8);
			}
			// This entry is read back by pageRelease, so the "perm_role|id" format must match its
			// split. One entry per operation key and role is kept, for a lock taken only.
			if (require) {
				roleMutexTypeMap.put(operKey + "|" + roleId, "perm_role" + "|" + roleId);
			}
			CacheMrg.putCache(type, roleMutexTypeMap);

			OperationResult operationResult = e.getOperationResult();
			// When the operation failed and no lock was taken, the result is forced to success and
			// its "datamutex" errors are removed; the conflict is then reported by the showMessage
			// call that follows.
			if (!operationResult.isSuccess() && !require) {
				operationResult.setSuccess(true);
				// 错误信息清理一下
				List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
				if (!CollectionUtils.isEmpty(allErrorInfos)) {
					allErrorInfos.removeIf(allErrorInfo -> "datamutex".equals(allErrorInfo.getErrorCode()));
				}
			}
			if (!require) {
				this.getView().showMessage(sbErrorInfo.toString());
				param.setStatus(OperationStatus.VIEW);
			} else {
				param.setStatus(OperationStatus.EDIT);
			}
		}

		// Fixed params are set first, with the dimension defaulting to "bos_org". customParam is
		// then overlaid on top, so its keys, which include this list's own custom params, win on
		// any clash.
		param.setCustomParam("roleId", roleId);
		param.setCustomParam("FromList", "true");
		String dimType = (String) originalCustParams.get("FormShowParam_dimension");
		if (StringUtils.isNotEmpty(dimType)) {
			param.setCustomParam("FormShowParam_dimension", dimType);
		} else {
			param.setCustomParam("FormShowParam_dimension", "bos_org");
		}

		param.getCustomParams().putAll(customParam);

		param.setFormId(formName);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// closedCallBack reacts only to CLSCALLBCK_CLOSEEDITFORM, so closing a tab opened with
		// this callback does not refresh the list.
		CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
		param.setCloseCallBack(callBack);
		this.getView().showForm(param);
		// 将当前打开页签的唯一标识记录到页面缓存中，标识未关闭
		recordOpenedChildPage(newPageId);
	}

	/**
	 * 显示指定表单
	 * @param formId
	 * @param params
	 * @param closeCallBack
	 * @param showType
	 * @param opStatus
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
			OperationStatus opStatus) {
		// Null arguments are skipped, so the parameter keeps its defaults for custom params, close
		// callback and status.
		FormShowParameter param = new FormShowParameter();
		// 开启方式：modalWindow模式窗体； mainNewTabPage在主标签页新建;
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);

		if (params != null) {
			param.setCustomParams(params);
		}

		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}

		if (opStatus != null) {
			param.setStatus(opStatus);
		}

		getView().showForm(param);

	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// 如果是列表单击事件其中有选中记录，就保存在缓存中,若果没有选中任何记录则在缓存中删除这个列表
		ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
		// Selected pk values are joined with commas in selection order, for example "r1,r2", and
		// showRoleRelatedForm falls back to this cached text when the list reports no selected
		// rows. An empty selection removes the key.
		if (selectedRows == null || selectedRows.size() == 0) {
			getPageCache().remove(PGCACHE_SELROW_INDEX);
		} else {
			StringBuilder sb = new StringBuilder();
			int rowSize = selectedRows.size();
			for (int i = 0; i < rowSize; i++) {
				sb.append(selectedRows.get(i).getPrimaryKeyValue());
				if (i != (rowSize - 1)) {
					sb.append(',');
				}
			}
			getPageCache().put(PGCACHE_SELROW_INDEX, sb.toString());
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the custom new-role tab refreshes the list on close; other action ids are ignored,
		// and super is not called.
		if (e.getActionId().equals(CLSCALLBCK_CLOSEEDITFORM)) {
			BillList billList = this.getControl(BILLLIST);
			billList.refresh();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (!(args.getSource() instanceof FormOperate)) {
			return;
		}

		FormOperate formOperate = (FormOperate) args.getSource();
		String operationKey = formOperate.getOperateKey();
		// Copy stores the first selected role id on this list's show parameter as "copy_role_id".
		if ("copy".equalsIgnoreCase(operationKey)) {
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			getView().getFormShowParameter().setCustomParam("copy_role_id",
					listSelectedData.get(0).getPrimaryKeyValue());
		} else if ("disable".equals(operationKey) || "enable".equals(operationKey)
				|| "delete".equals(operationKey)) {
			if (PermCommonUtil.isEnablePermLog()) {
				String langStr = RequestContext.get().getLang().name();
				// The busi type and source chosen here are kept in fields and read later by
				// ready2PermLog in afterDoOperation.
				enumBusiType = "disable".equals(operationKey) ? EnumPermBusiType.COMMON_ROLE_DISABLE
						: "enable".equals(operationKey) ? EnumPermBusiType.COMMON_ROLE_ENABLE
								: EnumPermBusiType.COMMON_ROLE_DEL;
				busiFrom = "disable".equals(operationKey) ? ConstantsHelper.getCommonRoleDisableBusifrom()
						: "enable".equals(operationKey) ? ConstantsHelper.getCommonRoleEnableBusifrom()
								: ConstantsHelper.getCommonRoleDelBusifrom();

				Object[] selectedIdArr = args.getListSelectedData().getPrimaryKeyValues();
				if (null == selectedIdArr || 0 == selectedIdArr.length) {
					return;
				}

				// 缓存操作角色相关信息，用于日志记录
				int size = selectedIdArr.length;
				// The four lists are filled in step from the entries of roleMap, so one index
				// refers to the same role in each. A selected id with no entry in roleMap gets no
				// log row.
				logRoleIdList = new ArrayList<>(size);
				logRoleNumberList = new ArrayList<>(size);
				logRoleNameList = new ArrayList<>(size);
				preDataList = new ArrayList<>(size);

				// Each selected primary key is cast to String, so these keys are expected to be
				// strings.
				List<String> selectedIdList = Stream.of(selectedIdArr).map(x -> (String) x)
						.collect(Collectors.toList());

				// 得到指定id通用角色的详细信息
				Map<String/* id */, Map<String, Object>/* 属性名-属性值 */> roleMap = PermRoleHelper.getRoleMap(selectedIdList,
						langStr);
				for (Map.Entry<String, Map<String, Object>> entry : roleMap.entrySet()) {
					String key = entry.getKey();
					Map<String, Object> value = entry.getValue();
					logRoleIdList.add(key);
					logRoleNumberList.add((String) value.get("fnumber"));
					logRoleNameList.add((String) value.get("fname"));
					preDataList.add(PermRoleLogHelper.commRoleEventImage(key, langStr, false));
				}
			}
		} else {// 自定义表单打开
			// For the three assignment operations, a tab already open under the same page id as in
			// showRoleRelatedForm is activated instead. The operation is then cancelled, so
			// afterDoOperation does not open it a second time.
			if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)
					|| operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSERORG)
					|| operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP)) {
				IFormView fv = null;
				String newPageId = null;
				ListSelectedRowCollection listSelectedData = args.getListSelectedData();
				String roleId = (String) listSelectedData.get(0).getPrimaryKeyValue();

				if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)) {
					newPageId = roleId + "-assignOrgUser-" + getView().getPageId();
					fv = getView().getView(newPageId);
				} else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSERORG)) {
					newPageId = roleId + "-assignUserOrg-" + getView().getPageId();
					fv = getView().getView(newPageId);
				} else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP)) {
					newPageId = roleId + "-assignUsrGrpOrg-" + getView().getPageId();
					fv = getView().getView(newPageId);
				}

				// 界面已经打开的情况下直接激活
				if (fv != null) {
					// The "_submaintab_" tab is looked up in the parent view first, then in the
					// grandparent, and the form action is sent to whichever view held it.
					Tab tab = getView().getParentView().getControl("_submaintab_");
					if (tab != null) {
						tab.activeTab(newPageId);
						getView().sendFormAction(getView().getParentView());
					} else {
						logger.info("parentView的tab控件为null,再取上一层的View的Tab");
						tab = getView().getParentView().getParentView().getControl("_submaintab_");
						if (tab != null) {
							tab.activeTab(newPageId);
							getView().sendFormAction(getView().getParentView().getParentView());
						}
					}
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// Delete removes each successfully deleted role through RoleEditNewPlugin, refreshes the
		// user app cache and logs. Unlike disable and enable, it does not need the whole result to
		// be successful, only some successful pk ids.
		if ("delete".equals(operateKey)) {
			List<Object> pkIds = operationResult.getSuccessPkIds();
			if (pkIds != null && !pkIds.isEmpty()) {
				for (Object id : pkIds) {
					RoleEditNewPlugin.deleteRoleById((String) id);
				}
				// 删除操作，更新缓存
				PermFormCommonUtil.refreshUserAppCache(pkIds);

				// 通用角色删除日志记录
				ready2PermLog(operateKey, pkIds);
			}
			return;
		} else if ("disable".equals(operateKey)) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
			if (isSuccess && pkIds != null && pkIds.size() > 0) {
				PermFormCommonUtil.refreshUserAppCache(pkIds);
				// Disable refreshes the user app cache and clears the data permission and data
				// rule caches plus the permission dimension object cache. Enable clears the same
				// caches except that dimension object cache.
				disBizRoleCommonRole(pkIds);
				// 禁用后清空相关缓存
				CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
				CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
				CacheMrg.clearCache(CacheMrg.getType4DataPerm());
				CacheMrg.clearCache(CacheMrg.getType4DataRule());
				CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
				CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());

				// 通用角色禁用日志记录
				ready2PermLog(operateKey, pkIds);
			}
			return;
		} else if ("enable".equals(operateKey)) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
			if (isSuccess && pkIds != null && pkIds.size() > 0) {
				PermFormCommonUtil.refreshUserAppCache(pkIds);
				// 启用后清空相关缓存
				CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
				CacheMrg.clearCache(CacheMrg.getType4DataPerm());
				CacheMrg.clearCache(CacheMrg.getType4DataRule());
				CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
				CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());

				// 通用角色启用日志记录
				ready2PermLog(operateKey, pkIds);
			}
			return;
		}

		// Any other operation key reaches here; the assignment forms get a copy of this list's
		// custom params plus the control type name.
		Map<String, Object> customParam = new HashMap<>();
		Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
		customParam.putAll(originalCustParams);
		customParam.put("FormShowParam_CtrlType_Name", ctrlTypeName);

		if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSER.equals(operateKey)) {// 通用角色分配机构人员
			String formName = FORM_ROLE_ORG2USER;
			// The default assignment form names can be overridden by the left and right form name
			// custom params of this list.
			String dimInLeftFormName = getView().getFormShowParameter()
					.getCustomParam("formShowParm_RoleAssignFormName_left");
			if (StringUtils.isNotEmpty(dimInLeftFormName)) {
				formName = dimInLeftFormName;
			}
			showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, e);
		} else if (OPER_KEY_DONOTHING_ROLEASSIGNUSERORG.equals(operateKey)) { // 通用角色分配人员所在机构
			String formName = FORM_ROLE_USER2ORG;
			String dimInRightFormName = getView().getFormShowParameter()
					.getCustomParam("formShowParm_RoleAssignFormName_right");
			if (StringUtils.isNotEmpty(dimInRightFormName)) {
				formName = dimInRightFormName;
			}
			showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNUSERORG, e);
		} else if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(operateKey)) { // 通用角色分配机构人员用户组
			showRoleRelatedForm(FORM_ROLE_ORG2USRGRP, customParam, OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP, e);
		} else if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(operateKey)) {
			showRoleRelatedForm(FORM_ROLE_BATCHASSIGNPERM, customParam, OPER_KEY_DONOTHING_BATCHASSIGNPERM, e);
		}
	}

	/**
	 * 准备通用角色禁启用删除日志数据，在操作表单中，如果开启禁启用删除日志则进行日志记录
	 * 
	 * @Param operateKey 操作方法
	 * @param successPkIds
	 */
	@SuppressWarnings("unchecked")
	private void ready2PermLog(String operateKey, List<Object> successPkIds) {
		// Nothing is logged for an empty success list, or when permission logging is turned off at
		// the time of this call.
		if (CollectionUtils.isEmpty(successPkIds)) {
			return;
		}

		if (!PermCommonUtil.isEnablePermLog()) {
			return;
		}

		// 只有禁用、启用、删除操作才记录日志
		if ("disable".equals(operateKey) || "enable".equals(operateKey) || "delete".equals(operateKey)) {
			// Successful ids are matched to the before-image lists by position. For example, a
			// logRoleIdList of ["a","b","c"] with successes ["a","c"] gives the indexes [0,2], so
			// "b" gets no log row. After-images are read now, once the operation has run.
			List<Integer> indexList = new ArrayList<>(successPkIds.size());
			for (int i = 0; i < logRoleIdList.size(); i++) {
				if (successPkIds.contains(logRoleIdList.get(i))) {
					indexList.add(i);
				}
			}

			if (CollectionUtils.isEmpty(indexList)) {
				return;
			}

			int size = indexList.size();
			String langStr = RequestContext.get().getLang().name();
			List<String> sucLogRoleIdList = new ArrayList<>(size);
			List<String> sucLogRoleNameList = new ArrayList<>(size);
			List<String> sucLogRoleNumberList = new ArrayList<>(size);
			List<String> sucPreDataList = new ArrayList<>(size);
			List<String> sucAfterDataList = new ArrayList<>(size);
			for (Integer index : indexList) {
				String id = logRoleIdList.get(index);
				sucLogRoleIdList.add(id);
				sucLogRoleNameList.add(logRoleNameList.get(index));
				sucLogRoleNumberList.add(logRoleNumberList.get(index));
				sucPreDataList.add(preDataList.get(index));

				String afterData = PermRoleLogHelper.commRoleEventImage(id, langStr, true);
				sucAfterDataList.add(afterData);
			}

			// The button text comes from the cache-package ConstantsHelper, which is a different
			// class from the log helper ConstantsHelper imported above.
			String opbtn = "disable".equals(operateKey) ? kd.bos.permission.cache.helper.ConstantsHelper.getDisable()
					: "enable".equals(operateKey) ? kd.bos.permission.cache.helper.ConstantsHelper.getEnable()
							: kd.bos.permission.cache.helper.ConstantsHelper.getDel();
			commRoleEvent2PermLogList(operateKey, opbtn, sucLogRoleIdList, sucLogRoleNameList, sucLogRoleNumberList,
					sucPreDataList, sucAfterDataList, busiFrom, enumBusiType);
		}
	}

	/**
	 * 通用角色操作记录日志
	 * 
	 * @param op
	 * @param opbtn
	 * @param opItemIdList
	 * @param opItemNameList
	 * @param opItemNumberList
	 * @param preDataList
	 * @param afterDataList
	 * @param busiFrom
	 * @param enumBusiType
	 */
	private void commRoleEvent2PermLogList(String op, String opbtn, List<String> opItemIdList,
			List<String> opItemNameList, List<String> opItemNumberList, List<String> preDataList,
			List<String> afterDataList, String busiFrom, EnumPermBusiType enumBusiType) {
		// Builds one log row per role, all tied to the perm_role form and that form's app, with
		// the cloud id taken from this view's app. The rows are submitted as a single BDLogInfo.
		// The name, number and data lists must have at least as many entries as opItemIdList.
		try {
			String appId = getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			String formNum = "perm_role";// 通用角色日志只在权限模块中记录
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			int size = opItemIdList.size();
			List<Map<String, Object>> list = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				String opItemId = opItemIdList.get(i);
				String opItemName = opItemNameList.get(i);
				String opItemNumber = opItemNumberList.get(i);
				String preData = preDataList.get(i);
				String afterData = afterDataList.get(i);

				Map<String, Object> map = new HashMap<>();
				map.put("number", PermLogUtil.getPermLogFnumber());
				map.put("busi_from", busiFrom);
				map.put("busi_type", enumBusiType.getBusiType());
				map.put("cloud_id", cloudId);
				map.put("app_id", appIdByFormNum);
				map.put("form_identity", formNum);
				map.put("op", op);
				map.put("opbtn", opbtn);
				map.put("interface_method",
						"kd.bos.permission.formplugin.plugin.RoleListPlugin.commRoleEvent2PermLogList");
				map.put("op_item_id", opItemId);
				map.put("op_item_number", opItemNumber);
				map.put("op_item_name", opItemName);
				map.put("pre_data", preData);
				map.put("after_data", afterData);
				list.add(map);
			}

			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			// Any failure while building or submitting the log is caught and logged here, so it
			// does not change the outcome of the role operation.
			logger.error("commRoleEvent2PermLogList error, opItemIdList:{}, opItemNameList:{}", opItemIdList,
					opItemNameList, e);
		}
	}

	/**
	 * 拼接禁用的通用角色id串
	 */
	private void disBizRoleCommonRole(List<Object> pkIds) {
		if (pkIds != null && pkIds.size() > 0) {
			StringBuilder idStr = new StringBuilder("(");
			for (Object id : pkIds) {
				idStr.append('\'').append(id).append("',");
			}
			idStr.setCharAt(idStr.length() - 1, ')');
		}
	}

	public static final String CUSTOMPARAM_SELROLEGROUP = "selRoleGroup";
	public static final String TREEVIEW_ROLEGROUP = "treeview";
	public static final String BILLLIST = "billlistap";
	public static final String BARITEM_NEW = "tblnew";
	public static final String BARITEM_IMPROLEFUNPERM = "improlefunperm";
	public static final String BARITEM_ORG2USER = "bar_org_user";
	public static final String BARITEM_ORG2USRGRP = "bar_org_usrgrp";
	public static final String BARITEM_USER2ORG = "bar_user_org";
	public static final String CLSCALLBCK_CLOSEEDITFORM = "closeEditForm";
	private static final Log logger = LogFactory.getLog(RoleListPlugin.class);
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	/**
	 * These operation keys are dispatched by both beforeDoOperation and afterDoOperation; the
	 * batch assignment key appears only in afterDoOperation's dispatch.
	 */
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSER = "donothing_roleassignorguser";
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSERORG = "donothing_roleassignuserorg";
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP = "donothing_roleassignorgusrgrp";
	private static final String OPER_KEY_DONOTHING_BATCHASSIGNPERM = "donothing_batchassignperm";
	// 通用角色启禁用删除时用到的属性
	private EnumPermBusiType enumBusiType = null;
	/**
	 * Written by beforeDoOperation together with enumBusiType and the four log lists below, and
	 * read later by ready2PermLog after the same operation.
	 */
	private String busiFrom = "";
	/**
	 * Parallel lists of role id, number, name and before-image, indexed alike; they are replaced
	 * at each disable, enable or delete when logging is on.
	 */
	private List<String> logRoleIdList = null;
	private List<String> logRoleNumberList = null;
	private List<String> logRoleNameList = null;
	private List<String> preDataList = null;

	/** 角色互斥数据信息前缀 **/
	private static final String ROLE_MUTEXT_TYPE = "ROLE_MUTEXT_TYPE";
	private static final String MUTEX_ENTITY_KEY = "MUTEX_ENTITY_KEY";
	private static final String MUTEX_OPER_KEY = "MUTEX_OPER_KEY";
	private static final String MUTEX_OBJ_ID = "MUTEX_OBJ_ID";
}
