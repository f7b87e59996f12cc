/*
 * Drives a list page that pairs a user-group tree with a paged user list, plus toolbar actions for
 * maintaining groups and working on user permissions. A tree node click or a fast search decides
 * which users the inner UserDataProvider returns, through the page cache keys focusNodeId and
 * isSearchMode. setFilter stores whether that provider must also narrow the list to users the
 * current administrator manages. Toolbar clicks are screened in beforeItemClick and handled in
 * itemClick. Permission operations pass through beforeDoOperation and afterDoOperation, which open
 * one tab per user and form and take a data lock for it. Confirm dialogs and closed sub-forms
 * return through confirmCallBack and closedCallBack, which delete groups, clear permissions or
 * call refresh to rebuild the tree.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;

import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.base.BaseShowParameter;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.format.TimeFormat;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组树列表界面插件
 */
public class UserGroupTreeListPlugin extends AbstractTreeListPlugin implements AfterSearchClickListener,RowClickEventListener,ICloseCallBack  {

    /**
     * 根节点
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * 用户组树控件标识
     */
    private static final String TREE_USERGROUP = "treeview";

    /**
     * 用户列表控件标识
     */
    private static final String USER_LIST = "billlistap";


    /**
     * 分配角色 菜单id
     */
    private static final String BARITEM_ASSIGNROLE = "btn_allocprem";
    /**
     * 分配业务角色 菜单id
     */
    private static final String BARITEM_ASSIGN_BIZROLE = "btn_assign_bizrole";

    /**
     * 直接分配 菜单id
     */
    protected static final String BARITEM_ASSIGNPERM = "baritem_assignperm";

    /**
     * 直接禁用
     */
    protected static final String BTN_DIRECTDISFUN = "btn_directdisfun";

    /**
     * 复制 菜单id
     */
    protected static final String BARITEM_COPYPERM = "btn_copyperm";
    /**
     * 清理缓存 菜单id
     */
    private static final String BARITEM_CLEARCACHE = "btn_clearcache";
    /**
     * 共享 菜单id
     */
    protected static final String BARITEM_SHARE = "tbn_share";

    /**
     * 解锁 菜单id
     */
    private static final String BARITEM_UNLOCK = "btn_unlock";

    /**
     *清除用户权限
     */
    private static final String BARITEM_CLEARPERM = "btn_clearperm";
    /**
     * 刷新
     */
    private static final String BARITEM_REFRESH = "btn_refresh";
    /**
     * 关闭页面
     */
    private static final String BARITEM_CLOSE = "btn_close";
    /**
     * 过滤控件
     */
    private static final String CTRL_FILTERCONTAINER = "filtercontainerap";
    /**
     * 修改用户权限
     */
    private static final String BARITEM_ALERTUSERPERM = "baritem_alteruserperm";
    /**
     * 用户分配用户组
     */
    private static final String BARITEM_USERASSIGNUSRGRP = "btn_userassignusrgrp";
    /**
     *用户组分配用户
     */
    private static final String BARITEM_USRGRPASSIGNUSER ="btn_usrgrpassignuser";
    /**
     * 更多菜单
     */
	private static final String BARITEM_MORE="baritem_more";

    /**
     * 新增用户组
     */
	private static final String BTN_NEW="btnnew";
    /**
     * 编辑用户组
     */
	private static final String BTN_EDIT="btnedit";
    /**
     * 删除用户组
     */
	private static final String BTN_DEL="btndel";

    /**
     * 禁用
     */
    private static final String BARITEM_SUBDISABLE = "tblsubdisable";

    /**
     * 启用
     */
    private static final String BARITEM_SUBENABLE = "tblsubenable";

    /**
     * 删除用户组确认框回调id
     */
    private static final String CONFIRMCALLBACK_DELUSERGROUP = (new StringBuilder ("confirmCallBack_deleteUserGroup")).toString();

    /**
     * 分配角色 表单id属性
     */
    private static final String FSP_FORMNAME_ASSIGNROLE = "formShowParam_formName_assignRole";

    /**
     *分配业务角色 表单id属性
     */
    private static final String FSP_FORMNAME_ASSIGNBIZROLE = "formShowParam_formName_assignBizRole";

    /**
     *直接分配 表单id属性
     */
    private static final String FSP_FORMNAME_ASSIGNPERM = "formShowParam_formName_assignPerm";
    /**
     *不是权限页面 属性
     */
    private static final String FORMSHOWPARAMETER_NOTPERMPAGE = "FormShowParameter_notPermPage";

    /** 用户列表控件标识 */
	public static  final String BILLLIST = "billlistap";
    /**
     * 用户列表清除权限确认框回调
     */
    private static final String CONFIRMCALLBACK_CLEARPERM = "confirmCallBack_clearPerm";
	
	/**
     * 多语言资源所属项目
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin"; 

    /**
     * bos_user实体
     */
    private static final String BOS_USER_ENTITY = "bos_user"; 

    /**
     * 部门名称标识
     */
    private static final String PROP_DPT_NAME = "dpt.name"; 
    
    /**
     * 当前焦点节点
     */
    private static final String FOCUS_NODE_ID = "focusNodeId"; 

    /**
     * 是否对用户进行权限判断，“1”判断，“0”不判断
     */
    private static final String NEED_CHECK_ADMIN = "need_check_admin"; 

    /**
     * 需要选中用户才可以进行相应的操作
     */
    private static List<String> NEED_SELECT_USER_ITEM = null;

    
    private static final Log logger = LogFactory.getLog(UserGroupTreeListPlugin.class);

    static {

        // Toolbar items that beforeItemClick cancels with a tip when no user row is ticked. Items
        // outside this list, such as the group-to-user assignment, do their own checks there.
        NEED_SELECT_USER_ITEM = new ArrayList<>(16);
        NEED_SELECT_USER_ITEM.add(BARITEM_USERASSIGNUSRGRP);
        NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGNROLE);
        NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGN_BIZROLE);
        NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGNPERM);
        NEED_SELECT_USER_ITEM.add(BTN_DIRECTDISFUN);
        NEED_SELECT_USER_ITEM.add(BARITEM_COPYPERM);
        NEED_SELECT_USER_ITEM.add(BARITEM_SHARE);
        NEED_SELECT_USER_ITEM.add(BARITEM_UNLOCK);
        NEED_SELECT_USER_ITEM.add(BARITEM_SUBDISABLE);
        NEED_SELECT_USER_ITEM.add(BARITEM_SUBENABLE);
        NEED_SELECT_USER_ITEM.add(BARITEM_CLEARPERM);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The parent handler runs first; the checks below then decide whether the page may open at
        // all.
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        // A caller that passes the special-user parameter as the exact string "true" skips both
        // the cancel message and the administrator check below.
        String showFormSpecial = fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        // A non-empty message in this parameter cancels opening and shows that text in place of
        // the page.
        String unableShowInfo = fsp.getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        // The cast relies on the page being opened with list show parameters. Lookup (selection)
        // use skips the administrator check, so only the full management view demands one.
        ListShowParameter lsp = (ListShowParameter) fsp;
        if(!lsp.isLookUp()) {
            PermCommonUtil.showMesIfUserIsNotAdmin(e);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The filter container reports fast searches to click(SearchClickEvent), which sets or
        // clears search mode. The three tree toolbar buttons report to click(EventObject).
        FilterContainer fc = this.getControl(CTRL_FILTERCONTAINER);
        fc.addAfterSearchClickListener(this);
        addClickListeners(new String[] { BTN_NEW, BTN_EDIT, BTN_DEL });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key is matched against the three tree toolbar buttons registered in
        // registerListener; other keys pass through without action here.
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();

        if (BTN_NEW.equals(ctrlKey)) {
            // 创建新增用户组表单参数
            BaseShowParameter bsp = new BaseShowParameter();
            // 根据用户组标识创建用户组表单
            bsp.setFormId("bos_usrgrp");

            // The group form opens empty, in add mode, with an optional parent group set below.
            bsp.setStatus(OperationStatus.ADDNEW);

            // 在主界面新标签页打开
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // 获取用户组树
            TreeView userGroupTree = this.getControl(TREE_USERGROUP);

            // The cached focus node is preferred over the tree's own focus state, which is used
            // only when nothing is cached.
            String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID);
            if (StringUtils.isEmpty(focusNodeId)) {
                focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
            }
            // The root node has no group record, so a group created from it gets no parent. The
            // root id itself contains hyphens, which is why it must be excluded before the split
            // below.
            if (focusNodeId != null && !ID_ROOTNODE.equals(focusNodeId)) {
                // A node id carries the group id before its first hyphen, e.g. "1024-7" yields
                // "1024", which must parse as a long or valueOf throws.
                focusNodeId = focusNodeId.split("-")[0];// 获取节点id
                bsp.setCustomParam("FormShowParameter_parentGroup", Long.valueOf(focusNodeId));
            }

            // 显示新增页面
            this.getView().showForm(bsp);
        }
        // 编辑用户组
        else if (BTN_EDIT.equals(ctrlKey)) {

            // Same lookup order as for a new group: page cache first, tree focus state as the
            // fallback.
            String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID);
            if (StringUtils.isEmpty(focusNodeId)) {
                // 获取用户组树
                TreeView userGroupTree = this.getControl(TREE_USERGROUP);
                focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
            }

            // Editing needs a real group node; a null focus or the root gets a tip and stops.
            if (focusNodeId == null || ID_ROOTNODE.equals(focusNodeId) ) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中用户组节点。", "UserGroupTreeListPlugin_42", SYSTEM_TYPE));
                return;
            }

            focusNodeId = focusNodeId.split("-")[0];// 获取id

            String parentPageId = this.getView().getPageId();
            // The editor page id is built from this page id and the group id, e.g. page "P" and
            // group 1024 give "P_showForm_bos_usergroup_user1024". Reopening the same group
            // therefore finds the editor already shown.
            String prePageId = parentPageId + "_showForm_" + "bos_usergroup_user" + focusNodeId;
            // When a view with that id exists, its tab is activated and no second editor is
            // opened.
            IFormView iformView = this.getView().getViewNoPlugin(prePageId);
            if (iformView != null) {
                // The tab container is looked up on the parent view first and, when absent there,
                // on the grandparent. The action is sent to whichever view owns the tab so the
                // client sees the switch.
                Tab tab = (Tab)getView().getParentView().getControl("_submaintab_");
                if (tab != null) {
                    tab.activeTab(prePageId);
                    this.getView().sendFormAction(getView().getParentView());
                } else {
                    tab = (Tab)getView().getParentView().getParentView().getControl("_submaintab_");
                    if (tab != null) {
                        tab.activeTab(prePageId);
                        this.getView().sendFormAction(getView().getParentView().getParentView());
                    }
                }
                return;
            }

            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId("bos_usrgrp");
            // 要编辑的用户组id
            bsp.setPkId(focusNodeId);
            bsp.setStatus(OperationStatus.EDIT);

            // Setting the derived id here is what lets the check above find this editor on the
            // next click.
            bsp.setPageId(prePageId);

            // 在主界面新标签页打开
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 显示编辑页面
            this.getView().showForm(bsp);
        }
        // 删除用户组
        else if (BTN_DEL.equals(ctrlKey)) {
        	// 获取被选中节点的标识 
            String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID);
            // The group name shown in the messages is read from the page cache under
            // userGroupName.
            String curUserGroupName = getView().getPageCache().get("userGroupName");
        	// Unlike new and edit, delete reads the focus node only from the page cache, with no
        	// tree-state fallback.
        	if (StringUtils.isEmpty(focusNodeId) || ID_ROOTNODE.equals(focusNodeId) ) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中用户组节点。", "UserGroupTreeListPlugin_42", SYSTEM_TYPE));
                return;
            }

            // A node whose cached name equals the localized "全部" label is refused with the same
            // tip as the root.
            if (ResManager.loadKDString("全部", "UserGroupTreeListPlugin_1", SYSTEM_TYPE).equals(curUserGroupName)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中用户组节点。", "UserGroupTreeListPlugin_42", SYSTEM_TYPE));
                return;
            }

            // Group id taken from before the first hyphen of the node id.
            Long nodeId = Long.valueOf(focusNodeId.split("-")[0]);
            // 删除前给出提示，当前用户组下还有用户，不能删除该用户组
            DynamicObject dynamicObject =  BusinessDataServiceHelper.loadSingle("bos_usergroupstaff", "id", new QFilter[] { new QFilter("usergroup", "=", nodeId).and(new QFilter("user.enable", "=", Boolean.TRUE))});
            if (dynamicObject != null) {
                this.getView().showTipNotification(ResManager.loadResFormat(ResManager.loadKDString("用户组“%1”删除不成功，因为该用户组下还存在用户。", "UserGroupTreeListPlugin_50", SYSTEM_TYPE
                        ), "UserGroupTreeListPlugin_50", SYSTEM_TYPE , curUserGroupName));
                return;
            }
            // 弹出删除确认框
            this.getView().showConfirm(
                    ResManager.loadResFormat(ResManager.loadKDString("您确认删除用户分组 “%1”？\r\n删除用户组代表删除该用户组对应的组与组继承关系、组和人员的关系。", "UserGroupTreeListPlugin_49",SYSTEM_TYPE ),
                            "UserGroupTreeListPlugin_49", SYSTEM_TYPE, curUserGroupName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_DELUSERGROUP));
        }
    }

    /**
     * 操作完成后打开对应的授权界面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Opens the matching permission form after an operation. Only the first ticked row is
        // used, and beforeItemClick already limits the permission items to one user.
        String operateKey = e.getOperateKey();
        //获得表格控件
        BillList billList = this.getView().getControl(USER_LIST);

        ListSelectedRowCollection rows = billList.getSelectedRows();
        Map<String, Object> params = new HashMap<>();
        // selectedUserId stays 0 when no row is ticked, and paramUserId is then left out of
        // params.
        Long selectedUserId = 0L;
        if (rows != null && rows.size() > 0) {
            // 当前要分配角色的用户标识
            String userId = String.valueOf(rows.get(0).getPrimaryKeyValue());
            // The primary key is cast to Long, so the list's keys must be long values.
            selectedUserId = ((Long) rows.get(0).getPrimaryKeyValue()).longValue();
            params.put("paramUserId", userId);
        }
        final Map<String, Object> customParamsFromFsp = this.getView().getFormShowParameter()
                .getCustomParams();
        // The dimension defaults to DIM_ORG only when the page was opened without one.
        // showDynamicFormByOper later merges the page's own parameters over params, so a caller's
        // value still reaches the new form.
        if (customParamsFromFsp.get("FormShowParam_dimension") == null) {
            params.put("FormShowParam_dimension", "DIM_ORG");
        }
        // The current user's id, compared as text with paramUserId so an administrator cannot open
        // an assignment form for their own account.
        Long adminId = Long.parseLong(RequestContext.get().getUserId());
        switch (operateKey) {
            case "assignrole": // 控制打开分配角色界面
                // Robot users are refused for common-role and business-role assignment; direct
                // assignment and disabled-function assignment skip this check.
                if (PermCommonUtil.getRobotIds().contains(selectedUserId)) {
                   this.getView().showErrorNotification(ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权。",
                            "RoleAssignUserPlugin_48", "bos-permission-formplugin", new Object[] {}));
                   return;
                }

                if (adminId.toString().equals(params.get("paramUserId"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_51", "bos-permission-formplugin"));
                    return;
                }
                // Opens in a new main tab through the tab-reuse and locking path of
                // showDynamicFormByOper.
                showDynamicFormByOper("perm_user_assignrole", params, null, ShowType.MainNewTabPage, e);
                break;
            case "assignbizrole":
                if (PermCommonUtil.getRobotIds().contains(selectedUserId)) {
                   this.getView().showErrorNotification(ResManager.loadKDString(
                            "““机器人用户”不可通过“业务角色”进行授权。",
                            "RoleAssignUserPlugin_50", "bos-permission-formplugin", new Object[] {}));
                   return;
                }

                if (adminId.toString().equals(params.get("paramUserId"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_51", "bos-permission-formplugin"));
                    return;
                }
                showDynamicFormByOper("perm_user_assignbizrole", params, null, ShowType.MainNewTabPage, e);
                break;
            case "directassign":
                if (adminId.toString().equals(params.get("paramUserId"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_51", "bos-permission-formplugin"));
                    return;
                }
                showDynamicFormByOper("perm_user_assignperm", params, null, ShowType.MainNewTabPage, e);
                break;
            case "assigndisfun":
                if (adminId.toString().equals(params.get("paramUserId"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_51", "bos-permission-formplugin"));
                    return;
                }
                showDynamicFormByOper("perm_user_assigndisfun", params, null, ShowType.MainNewTabPage, e);
                break;
            // Enabling or disabling a subscription changes what the list shows, so it is reloaded;
            // the case then falls into the empty default.
            case "subscriberdisable":
            case "subscriberenable":
                billList.refresh();
            default:
                break;
        }
    }

    /**
     * 菜单事件
     */
    @SuppressWarnings("unchecked")
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Builds the same params as afterDoOperation: the first ticked user's id and a default
        // dimension, which some items below replace.
        String itemkey = evt.getItemKey();
        //获得表格控件
        BillList billList = this.getView().getControl(USER_LIST);

        ListSelectedRowCollection rows = billList.getSelectedRows();
        Map<String, Object> params = new HashMap<>();
        if (rows != null && rows.size() > 0) {
            // 当前要分配角色的用户标识
            String userId = String.valueOf(rows.get(0).getPrimaryKeyValue());
            params.put("paramUserId", userId);
        }
        final Map<String, Object> customParamsFromFsp = this.getView().getFormShowParameter()
                .getCustomParams();
        if(customParamsFromFsp.get("FormShowParam_dimension")==null) {
        	params.put("FormShowParam_dimension", "DIM_ORG");
        }

        switch (itemkey) {
            case BARITEM_UNLOCK:
                // Unlock works on all ticked users and needs at least one; otherwise a tip is
                // shown.
                if(rows!=null&&!rows.isEmpty()) {
					// One transaction covers the load, the field changes and the save. Any
					// exception is logged and marks it for rollback, and the handle is closed in
					// finally either way.
					TXHandle h = TX.required();
					try {
					    int notLockedCount = 0;
                        List<Long> userIds = new ArrayList<>(rows.size());
					    for (ListSelectedRow row : rows) {
					        userIds.add((Long)row.getPrimaryKeyValue());
                        }
					    // All ticked users are loaded with a single in-filter on their ids.
					    DynamicObject[] objects = BusinessDataServiceHelper.load(BOS_USER_ENTITY, "id,islocked,errcount,lockedtime,username", new QFilter[] {
							    new QFilter("id", "in" , userIds)
                        });
						for(DynamicObject user : objects) {
							// Users that are not locked are counted, logged and skipped; a
							// single-row unlock also gets a tip for them.
							boolean isLocked = (boolean) user.get("islocked");
							if (!isLocked) {
                                notLockedCount++;
                                if (rows.size() == 1) {
                                    this.getView()
                                            .showTipNotification(ResManager.loadKDString("用户未锁定，无需解锁。", "UserGroupTreeListPlugin_5", SYSTEM_TYPE),
                                                    7000);
                                }
								LogServiceHelper.addLog(wrapLogInfo("83bfebc8000037ac", "bos_user",
										ResManager.loadKDString("解锁", "UserGroupTreeListPlugin_23", SYSTEM_TYPE), ResManager.loadKDString("用户："
										+ user.get("username") + ":用户未锁定，无需解锁！", "UserGroupTreeListPlugin_25", SYSTEM_TYPE), 0L));
								continue;
							} 
							
							// Unlocking clears the lock flag, the error counter and the lock time
							// together. It then resets the stored wrong-password count for web
							// login in the current account.
							user.set("islocked",false);
							user.set("errcount",0);
							user.set("lockedtime",null);

                            if (rows.size() == 1) {
							this.getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "UserGroupTreeListPlugin_4", SYSTEM_TYPE),
									 2500);
                            }
							Account currentAccount = AccountUtils.getAccountById(RequestContext.get().getAccountId());
							StrategeUtils.clearPasswordWrongTimes(currentAccount, user.get("id").toString(),
									LoginClientEnum.WEB.toString());
							// 解锁操作记录添加到日志
							LogServiceHelper.addLog(wrapLogInfo("83bfebc8000037ac", "bos_user",
									ResManager.loadKDString("解锁", "UserGroupTreeListPlugin_23", SYSTEM_TYPE), ResManager.loadKDString("用户："
									+ user.get("username") + ":解锁成功！", "UserGroupTreeListPlugin_24", SYSTEM_TYPE), 0L));

                        }

                        // Saving is skipped when every ticked user was already unlocked, since
                        // nothing changed.
                        if (notLockedCount != rows.size()) {
                            SaveServiceHelper.save(objects);
                        }
                        // With several rows, per-user notifications are suppressed and one summary
                        // is shown. For 3 ticked users of whom 1 was not locked, it reports 3
                        // users, 2 unlocked, 1 not locked.
                        if (rows.size() != 1) {
                            this.getView().showConfirm(
                                    ResManager.loadKDString("共", "UserGroupTreeListPlugin_6",
                                            SYSTEM_TYPE) + rows.size()
                                            + ResManager.loadKDString("个用户，成功解锁",
                                                    "UserGroupTreeListPlugin_7", SYSTEM_TYPE)
                                            + (rows.size() - notLockedCount)
                                            + ResManager.loadKDString("个用户，",
                                                    "UserGroupTreeListPlugin_8", SYSTEM_TYPE)
                                            + notLockedCount
                                            + ResManager.loadKDString("个用户未锁定",
                                                    "UserGroupTreeListPlugin_9", SYSTEM_TYPE),
                                    MessageBoxOptions.OKCancel);
                        }
						// The list is reloaded so the lock column reflects the save.
						billList.refresh();// 刷新列表
					} catch (Exception e) {
                        logger.error(e.getMessage());
						h.markRollback();
					} finally {
                        if (h != null) {
                            h.close();
                        }
                    }
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "UserGroupTreeListPlugin_56", "bos-permission-formplugin"), Integer.valueOf(2500));
                    return;
				}
                break;
		     // 共享
            case BARITEM_SHARE:
			     // Sharing gathers the ids of all ticked users and starts a chat with them through
			     // chatYZJ.
			     if(rows!=null && rows.size()!=0) {
				     int rowSize = rows.size();
				     List<Long> lstUserId = new ArrayList<>(rowSize);
				     for (int i = 0; i < rowSize; i++) {
					     // Each key is cast to long, so the list's keys must be long values.
					     long userId = (long) rows.get(i).getPrimaryKeyValue();
					     lstUserId.add(userId);
				     }
				     chatYZJ(lstUserId); // 与云之家聊天
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "UserGroupTreeListPlugin_56", SYSTEM_TYPE), Integer.valueOf(2500));
                    return;
			    }
                break;

            // 清理缓存
            case BARITEM_CLEARCACHE:
                // Drops all permission caches kept by CacheMrg, then the cached flag for the older
                // administrator setting.
                CacheMrg.clearAllCache();
                //清除管理员历史性设置变更缓存
                CacheMrg.clearHasEnableOldAdmin();
                // 清理缓存 成功
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("权限缓存已清理。", "UserGroupTreeListPlugin_3", SYSTEM_TYPE), Integer.valueOf(2500));
                break;
            // 刷新
            case BARITEM_REFRESH:
                // Same reload as after a sub-dialog closes: leaves search mode and rebuilds the
                // tree.
                refresh();
                break;
            case BARITEM_CLEARPERM:
                // Clearing permissions needs exactly one ticked user; the work itself happens in
                // confirmCallBack after the user agrees.
                if (rows==null || rows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "UserGroupTreeListPlugin_56", "bos-permission-formplugin"), Integer.valueOf(2500));
                    return;
                }
                if (rows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选中一条数据。", "UserGroupTreeListPlugin_24", "bos-permission-formplugin"), Integer.valueOf(2500));
                    return;
                }
                this.getView().showConfirm(
                        ResManager.loadKDString("清除用户权限数据后将无法复原，继续操作？（如果用户所在用户组有分配权限，将会将用户移出对应用户组）", "UserGroupTreeListPlugin_32", "bos-permission-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_CLEARPERM));
                break;
            // The copy dialog receives the first ticked user's id and the dimension in params.
            case BARITEM_COPYPERM:
                showDynamicForm("bos_copyperm", params, null, ShowType.Modal);
                break;

            // 用户分配用户组
            case BARITEM_USERASSIGNUSRGRP:
                // params is rebuilt, so the single user id and default dimension put in above are
                // dropped in favour of comma-joined lists.
                params = new HashMap<>();
                StringBuilder userIds = new StringBuilder();
                StringBuilder userNames = new StringBuilder();
                StringBuilder userNumbers = new StringBuilder();

                // An empty name or number becomes a single space, so each list keeps one position
                // per user when split again. For example, users 7 and 9 named "Ann" and "" give
                // userIds "7,9" and userNames "Ann, ".
                for (ListSelectedRow row : rows) {
                    String userId = String.valueOf(row.getPrimaryKeyValue());
                    String userName = String.valueOf(row.getName());
                    String userNumber = String.valueOf(row.getNumber());
                    userIds.append(userId).append(',');
                    userNames.append(StringUtils.isEmpty(userName) ? " " : userName).append(',');
                    userNumbers.append(StringUtils.isEmpty(userNumber) ? " " : userNumber).append(',');
                }
                // Dropping the last character removes the trailing comma. This relies on at least
                // one ticked row, which beforeItemClick enforces through NEED_SELECT_USER_ITEM.
                params.put("userIds", userIds.substring(0, userIds.length() - 1));
                params.put("userNames", userNames.substring(0, userNames.length() - 1));
                params.put("userNumbers", userNumbers.substring(0, userNumbers.length() - 1));

                // On the permission page (flag missing or not "true") the dialog is told it was
                // opened from there.
                boolean notPermPage = Boolean.parseBoolean((String) getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
                if (!notPermPage) {
                    params.put("isFromPermPage", "true");
                }
                // The close callback id CloseCallBack_refresh makes closedCallBack reload the tree
                // and list when the dialog closes.
                showDynamicForm("bos_userassignusrgrp", params, new CloseCallBack(this, "CloseCallBack_refresh"), ShowType.Modal);
                break;
            // 用户组分配用户
            case BARITEM_USRGRPASSIGNUSER:
                // Same lookup order for the focus node as the tree toolbar buttons: page cache
                // first, then tree state.
                params = new HashMap<>(8);
                String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID);// 焦点在用户组
                if (StringUtils.isEmpty(focusNodeId)) {
                    // 获取用户组树
                    TreeView userGroupTree = this.getControl(TREE_USERGROUP);
                    focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
                }
                // The group id passed on is the part before the first hyphen of the node id.
                params.put("usrgrpid", focusNodeId.split("-")[0]);
                params.put("formIdentity", "bos_usergroup_user");
                params.put("enumPermBusiType", EnumPermBusiType.UG_ASSIGN_USER.getBusiType());
                // The dialog opens only for a real group node; beforeItemClick has already
                // cancelled with a tip for the root or a missing node.
                if (StringUtils.isNotEmpty(focusNodeId) && !ID_ROOTNODE.equals(focusNodeId)) {
                    showDynamicForm("perm_usrgrpassignuser", params, new CloseCallBack(this, "CloseCallBack_refresh"), ShowType.Modal);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 按操作打开授权界面，已打开时只激活原有标签页
     */
    private void showDynamicFormByOper(String formId, Map<String, Object> params,
            CloseCallBack closeCallBack, ShowType showType, AfterDoOperationEventArgs e) {
        // Opens a form in a new tab or dialog. For the four permission forms it first reuses an
        // open tab for the same user and takes a data lock.
        FormShowParameter fsp = new FormShowParameter();
        // Only these four form ids get a per-user page id and a lock; any other id goes straight
        // to parameter merging.
        if ("perm_user_assignperm".equals(formId) || "perm_user_assigndisfun".equals(formId)
                || "perm_user_assignrole".equals(formId) || "perm_user_assignbizrole".equals(formId)) {
            String pageId = getView().getPageId();
            String userId = (String) params.get("paramUserId");
            // For example, page "P", form perm_user_assignrole and user "42" give
            // "P|perm_user_assignrole|42". beforeDoOperation builds the same id, so one tab exists
            // per user and form.
            String newPageId = pageId + "|" + formId + "|" + userId;
            fsp.setPageId(newPageId);

            // 判断分配角色出否已经创建标签页，若创建则不创建，只打开原有的标签页
            IFormView iformView = this.getView().getViewNoPlugin(newPageId);
            // Returning after activating the existing tab means no second lock is requested for a
            // form already open.
            if (iformView != null) {
                Tab tab = (Tab)getView().getParentView().getControl("_submaintab_");
                if (tab != null) {
                    tab.activeTab(newPageId);
                    this.getView().sendFormAction(getView().getParentView());
                } else {
                    logger.info("parentView的tab控件为null,再取上一层的View的Tab");
                    tab = (Tab)getView().getParentView().getParentView().getControl("_submaintab_");
                    if (tab != null) {
                        tab.activeTab(newPageId);
                        this.getView().sendFormAction(getView().getParentView().getParentView());
                    }
                }
                return;
            }
            if("perm_user_assignperm".equals(formId)) {
                StringBuilder sbErrorInfo = new StringBuilder();
                // The lock is keyed by bos_usergroup_user, the user id and the operation. When it
                // cannot be taken, the message in sbErrorInfo is shown and the form opens
                // read-only in VIEW; otherwise it opens in EDIT.
                boolean require = MutexHelper.require("bos_usergroup_user", userId, "directassign",
                        sbErrorInfo);
                // Called whether or not the lock was obtained, so the page cache names the lock
                // either way.
                browserCloseAndListTipsMutexDeal(e, userId, require, "directassign");
                if(!require) {
                    this.getView().showMessage(sbErrorInfo.toString());
                    fsp.setStatus(OperationStatus.VIEW);
                }else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            }else if("perm_user_assigndisfun".equals(formId)) {
                StringBuilder sbErrorInfo = new StringBuilder();
                // Same lock-then-status pattern, keyed by the disabled-function operation.
                boolean require = MutexHelper.require("bos_usergroup_user", userId,
                        "assigndisfun", sbErrorInfo);
                browserCloseAndListTipsMutexDeal(e, userId, require, "assigndisfun");
                if(!require) {
                    this.getView().showMessage(sbErrorInfo.toString());
                    fsp.setStatus(OperationStatus.VIEW);
                }else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            }else if("perm_user_assignrole".equals(formId)) {
                StringBuilder sbErrorInfo = new StringBuilder();
                // Same lock-then-status pattern, keyed by the role-assignment operation.
                boolean require = MutexHelper.require("bos_usergroup_user", userId, "assignrole",
                        sbErrorInfo);
                browserCloseAndListTipsMutexDeal(e, userId, require, "assignrole");
                if(!require) {
                    this.getView().showMessage(sbErrorInfo.toString());
                    fsp.setStatus(OperationStatus.VIEW);
                }else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            }else if("perm_user_assignbizrole".equals(formId)){
                StringBuilder sbErrorInfo = new StringBuilder();
                // Same lock-then-status pattern, keyed by the business-role operation.
                boolean require = MutexHelper.require("bos_usergroup_user", userId, "assignbizrole",
                        sbErrorInfo);
                browserCloseAndListTipsMutexDeal(e, userId, require, "assignbizrole");
                if(!require) {
                    this.getView().showMessage(sbErrorInfo.toString());
                    fsp.setStatus(OperationStatus.VIEW);
                }else {
                    fsp.setStatus(OperationStatus.EDIT);
                }
            }
        }
        // The page's own custom parameters are merged after those built here, so on a key clash
        // the page's value wins. For example, a caller's FormShowParam_dimension replaces the
        // DIM_ORG default.
        Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
        if (params != null) {
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
        }
        // 分配角色和分配功能权限的界面可由自定义参数替换为定制界面
        if (formId.equals("perm_user_assignrole")) {
            String assignRoleFormName =
                    (String) originalCustParams.get(FSP_FORMNAME_ASSIGNROLE);
            if (StringUtils.isNotEmpty(assignRoleFormName)) {
                formId = assignRoleFormName;
            }
        } else if (formId.equals("perm_user_assignperm")) {
            String assignPermFormName =
                    (String) originalCustParams.get(FSP_FORMNAME_ASSIGNPERM);
            if (StringUtils.isNotEmpty(assignPermFormName)) {
                formId = assignPermFormName;
            }
        } else if (formId.equals("perm_user_assignbizrole")) {
            String assignBizRoleFormName =
                    (String) originalCustParams.get(FSP_FORMNAME_ASSIGNBIZROLE);
            if (StringUtils.isNotEmpty(assignBizRoleFormName)) {
                formId = assignBizRoleFormName;
            }
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        // The form id is set last, after the possible substitution.
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(showType);
        this.getView().showForm(fsp);
    }
    /**
     * 数据互斥：记录互斥信息到页面缓存，并去掉列表上的互斥错误提示
     */
    private void browserCloseAndListTipsMutexDeal(AfterDoOperationEventArgs e, String userId,
            boolean require, String opKey) {
        // Stores the locked entity, the operation key and the user id in this page's cache under
        // the MUTEX_* keys.
        IPageCache pageCache = this.getPageCache();
        pageCache.put("MUTEX_ENTITY_KEY", "bos_usergroup_user");
        pageCache.put("MUTEX_OPER_KEY", opKey);
        pageCache.put("MUTEX_OBJ_ID", userId);
        OperationResult operationResult = e.getOperationResult();
        // A failed result is turned into a success and its datamutex errors are removed, so the
        // list shows no lock error. The conflict is reported through the caller's showMessage
        // instead, and errors with other codes stay in the list.
        if (!operationResult.isSuccess()) {
            // 重新设置成true使得前台不提示错误信息
            operationResult.setSuccess(true);
            List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
            if (!CollectionUtils.isEmpty(allErrorInfos)) {
                allErrorInfos.removeIf(errorInfo -> "datamutex".equals(errorInfo.getErrorCode()));
            }
        }
    }

    /**
     * 打开窗体（用户分配用户组时设置标题）
     */
    private void showDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        // Opens a form with merged parameters and an optional close callback, without the tab
        // reuse or locking of showDynamicFormByOper.
        FormShowParameter fsp = new FormShowParameter();
        if ("bos_userassignusrgrp".equals(formId)) {
            // The caption lists at most three quoted names. For example, names "A,B,C,D" give “A”,
            // “B”, “C” and the caption with count 4, while two names give the shorter caption with
            // no count.
            String[] userNames = ((String) params.get("userNames")).split(",");
            int count = userNames.length;
            StringBuilder quotedNames = new StringBuilder();
            count = Math.min(3, count);
            for (int i = 0; i < count; i++) {
                quotedNames.append(" “").append(userNames[i]).append("”,");
            }
            // Removes the comma that follows the last quoted name.
            quotedNames.deleteCharAt(quotedNames.length() - 1);
            String caption;
            if (userNames.length > 3) {
                caption = ResManager.loadKDString("对 %s 等%s个用户分配用户组", "UserGroupTreeListPlugin_54",SYSTEM_TYPE,
                        new Object[]{quotedNames.toString(), userNames.length});
            } else {
                caption = ResManager.loadKDString("对 %s 分配用户组", "UserGroupTreeListPlugin_55",SYSTEM_TYPE,
                        new Object[]{quotedNames.toString()});
            }
            fsp.setCaption(caption);
        }
        // Same merge as in showDynamicFormByOper: the page's custom parameters override params on
        // equal keys.
        Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
        if (params != null) {
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
        }
        // 分配角色和分配功能权限的界面可由自定义参数替换为定制界面
        if (formId.equals("perm_user_assignrole")) {
            String assignRoleFormName =
                    (String) originalCustParams.get(FSP_FORMNAME_ASSIGNROLE);
            if (StringUtils.isNotEmpty(assignRoleFormName)) {
                formId = assignRoleFormName;
            }
        } else if (formId.equals("perm_user_assignperm")) {
            String assignPermFormName =
                    (String) originalCustParams.get(FSP_FORMNAME_ASSIGNPERM);
            if (StringUtils.isNotEmpty(assignPermFormName)) {
                formId = assignPermFormName;
            }
        } else if (formId.equals("perm_user_assignbizrole")) {
            String assignBizRoleFormName =
                    (String) originalCustParams.get(FSP_FORMNAME_ASSIGNBIZROLE);
            if (StringUtils.isNotEmpty(assignBizRoleFormName)) {
                formId = assignBizRoleFormName;
            }
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(showType);
        this.getView().showForm(fsp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before the operation service for list operations.
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operationKey = formOperate.getOperateKey();
            // For these three operations, if the user already has the form open, that tab is
            // brought forward and the operation is cancelled, so afterDoOperation does not open or
            // lock anything. assigndisfun is not handled here and relies on the same test inside
            // showDynamicFormByOper.
            if (operationKey.equals("assignrole") || operationKey.equals("assignbizrole") || operationKey.equals("directassign")) {
                String pageId = this.getView().getPageId();
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // Only the first selected row is used for the page id.
                Long userId = (Long) (listSelectedData.get(0)).getPrimaryKeyValue();
                String newPageId = "";
                if("assignrole".equals(operationKey)) {
                    newPageId = pageId + "|" + "perm_user_assignrole" + "|" + userId;
                }
                else if("assignbizrole".equals(operationKey)) {
                    newPageId = pageId + "|" + "perm_user_assignbizrole" + "|" + userId;
                }
                else if("directassign".equals(operationKey)) {
                    newPageId = pageId + "|" + "perm_user_assignperm" + "|" + userId;
                }
                // 判断分配角色出否已经创建标签页，若创建则不创建，只打开原有的标签页
                IFormView iformView = this.getView().getViewNoPlugin(newPageId);
                if (iformView != null) {
                    Tab tab = (Tab)getView().getParentView().getControl("_submaintab_");
                    if (tab != null) {
                        tab.activeTab(newPageId);
                        this.getView().sendFormAction(getView().getParentView());
                    } else {
                        logger.info("parentView的tab控件为null,再取上一层的View的Tab");
                        tab = (Tab)getView().getParentView().getParentView().getControl("_submaintab_");
                        if (tab != null) {
                            tab.activeTab(newPageId);
                            this.getView().sendFormAction(getView().getParentView().getParentView());
                        }
                    }
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 点击事件前处理
     * 验证选中项为1
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 需先选中用户的菜单
        String itemKey = evt.getItemKey();
        //获得表格控件
        BillList billList = this.getView().getControl(USER_LIST);
        // Selected rows are read once and used by both checks below.
        ListSelectedRowCollection listSelectRows = billList.getSelectedRows();

        // 没有选中用户
        if (NEED_SELECT_USER_ITEM.contains(itemKey) && (listSelectRows == null || listSelectRows.isEmpty())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。", "UserGroupTreeListPlugin_2", "bos-permission-formplugin"));
            evt.setCancel(true);
            return;
        }

        boolean ifNeedCancel = false;
        // 只允许选择一个用户的功能
        switch (itemKey) {
            // These items work on a single user, so ticking two or more shows a tip and cancels
            // the click.
            case BARITEM_ASSIGNROLE:
            case BARITEM_ASSIGN_BIZROLE:
			case BTN_DIRECTDISFUN:
			case BARITEM_ASSIGNPERM:
            case BARITEM_COPYPERM:
            // 修改用户权限
            case BARITEM_ALERTUSERPERM:

                if (listSelectRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一个用户。", "UserGroupTreeListPlugin_33", SYSTEM_TYPE));
                    ifNeedCancel = true;
                }
                break;

            // Group-to-user assignment needs a focused group node rather than a ticked user; a
            // null focus or the root cancels the click.
            case BARITEM_USRGRPASSIGNUSER:
                String focusNodeId = getView().getPageCache().get(FOCUS_NODE_ID);
                if (StringUtils.isEmpty(focusNodeId)) {
                    // 获取用户组树
                    TreeView userGroupTree = this.getControl(TREE_USERGROUP);
                    focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
                }
                //未选中项或者未选中用户组，请选中用户组
                if (focusNodeId == null || focusNodeId.equals(ID_ROOTNODE)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选中“用户组”。", "UserGroupTreeListPlugin_57", SYSTEM_TYPE));
                    ifNeedCancel = true;
                }
                break;
            default:
                break;
        }

        if (ifNeedCancel) {
            evt.setCancel(true);
        }
    }

    /**
     * Builds a comma-separated list of chat open ids for the users, skipping empty ones. If the
     * lookup returns "a", "", "b", the result is "a,b", and an error tip asks to sync the chat
     * accounts first. A null or empty lookup returns "" with no message.
     */
    private String getOpenIdString(List<Long> lstUserId) {
        StringBuilder result = new StringBuilder();
        List<String> userOpenIdList = OrgViewServiceHelper.getOpenIdByUserId(lstUserId);
        if(userOpenIdList == null || userOpenIdList.size() ==0) {
        	return result.toString();
        }
        boolean isFirst = true;
        boolean hasEmptyOpenId = false;
        for (String openId : userOpenIdList) {
        	if(StringUtils.isEmpty(openId)) {
        		hasEmptyOpenId = true;
        		continue;
        	}
            if (isFirst) {
                isFirst = false;
                result.append(openId);
            } else {
                result.append(',');
                result.append(openId);
            }
        }
        if (hasEmptyOpenId) {
			String superAdminName = "";
			String phoneNumber = "";
			String email = "";
			// When any open id is missing, the super administrator record (admin type
			// Administrator, type "10") is loaded along with that user's name, phone and email.
			DynamicObject[] adminIdObjects = BusinessDataServiceHelper.load("perm_admin", "user_id", new QFilter[] {
					new QFilter("admintype", "=", Long.valueOf(AdminType.Administrator.toString())),
					new QFilter("type", "=", "10") });
			Long superAdminId = adminIdObjects[0].getLong("user_id");
			DynamicObject[] adminObjects = BusinessDataServiceHelper.load("bos_user", "name,phone,email",
					new QFilter[] { new QFilter("id", "=", superAdminId) });
			if (adminObjects != null && adminObjects.length > 0) {
				superAdminName = adminObjects[0].getString("name");
				phoneNumber = adminObjects[0].getString("phone");
				email = adminObjects[0].getString("email");
			}
			this.getView().showErrorNotification(
					ResManager.loadKDString("获取人员的云之家账号失败，请先执行“云之家差异对比”的“同步云之家账号”操作。",
							"UserGroupTreeListPlugin_43", "bos-permission-formplugin"));

		}
        return result.toString();
    }
    /**
     * 与云之家聊天
     */
    private void chatYZJ(List<Long> lstUserId) {
		// No chat starts when no user has an open id. Otherwise a context-menu chat plugin is
		// bound to this view and asked to create and open a PC chat with the joined ids.
		String openId = getOpenIdString(lstUserId);
		if (StringUtils.isEmpty(openId)) {
			return;
		}
		YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
		yzj.setView(getView());
		Map<String, Object> mData = new HashMap<String, Object>();
		mData.put("openId", openId); // 聊天参数：对方openId
		mData.put("userName", "");
		mData.put("chattype", "chat_pc");
		yzj.yzjInterface("createAndChat", mData);
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        // Records whether getData must narrow users to those the current administrator manages.
        // The value is "1" for a normal, non-lookup list opened without the special-user flag, and
        // "0" otherwise.
        IPageCache pageCache = getPageCache();
        pageCache.put(NEED_CHECK_ADMIN, "0");
        String showForSpecial = getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if (!"true".equals(showForSpecial)) {
            ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
            if (!lsp.isLookUp()) {
                pageCache.put(NEED_CHECK_ADMIN, "1");
            }
        }
    }

    /**
     * 获取当前用户能管理的用户id的集合
     *
     * @return
     */
    private Map<String, Object> getAdminChargeUserMap() {
        // Returns canQueryUser and adminChargeUserIdSet, where a null set means no restriction. A
        // super administrator (type "10"), or an administrator over all users, gets true and null;
        // one with a user list gets that list as a set. An empty list or a null scope result gives
        // false, and getData then returns an empty page.
        Map<String, Object> map = new HashMap<>(2);
        map.put("canQueryUser", true);
        map.put("adminChargeUserIdSet", null);
        Long userId = RequestContext.get().getCurrUserId();
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        if (isSuperAdmin) {
            return map;
        }
        UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
        if (userScopeResult != null) {
            if (!userScopeResult.isAllUser()) {
                List<Long> adminChargeUsers = userScopeResult.getUserIDs();
                if (adminChargeUsers.size() == 0) {
                    map.put("canQueryUser", false);//不能查询用户
                    return map;
                }
                Set<Long> adminChargeUserSet = new HashSet<>(adminChargeUsers);
                map.put("adminChargeUserIdSet", adminChargeUserSet);
                return map;
            } else {
                // 可管理全部用户
                return map;
            }
        }
        // 获取当前用户可以管理的用户失败
        map.put("canQueryUser", false);//不能查询用户
        return map;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles the OK answers of the group-delete and clear-permission confirms; other answers
        // do nothing.
        String callBackId = event.getCallBackId();
        // 获取用户组树
        TreeView userGroupTree = this.getControl(TREE_USERGROUP);
        //确认删除用户组
        if(CONFIRMCALLBACK_DELUSERGROUP.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 获取被选中节点的标识
                String strNodeId = getView().getPageCache().get(FOCUS_NODE_ID);// 焦点在用户组
                // Same fallback to the tree's focus state as in click, in case the cache entry is
                // empty.
                if (StringUtils.isEmpty(strNodeId)) {
                    strNodeId = userGroupTree.getTreeState().getFocusNodeId();
                }
                // The root has no group record, so there is nothing to delete.
                if (strNodeId.equals(ID_ROOTNODE)) {
                    return;
                }
                strNodeId = strNodeId.split("-")[0];
                Long nodeId = Long.parseLong(strNodeId);
                // The three deletes share one transaction: inheritance rows with the group on
                // either side, then the group's user links, then the group itself. On an exception
                // the transaction is marked for rollback and a failure message is shown.
                TXHandle h = TX.required();
                try {
                    // 删除用户组继承关系、组和人员的关系以及用户组本身
                    DeleteServiceHelper.delete("perm_usrgrp_inh", new QFilter[] { new QFilter("parent", "=", nodeId).or(new QFilter("children", "=", nodeId))});
                    DeleteServiceHelper.delete("bos_usergroupstaff", new QFilter[] { new QFilter("usergroup", "=", nodeId)});
                    DeleteServiceHelper.delete("bos_usrgrp", new QFilter[] { new QFilter("id", "=", nodeId)});

                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("删除成功。", "UserGroupTreeListPlugin_34", SYSTEM_TYPE));
                } catch (Exception e) {
                    logger.error("删除用户组失败", e);
                    h.markRollback();
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("删除失败。", "UserGroupTreeListPlugin_40", SYSTEM_TYPE));
                } finally {
                    if (h != null) {
                        h.close();
                    }
                }
                // The tree is rebuilt for the selected group standard after success or failure
                // alike; usrgrpstd must hold a numeric string.
                UserGroupService.initTree(this.getControl(TREE_USERGROUP), ID_ROOTNODE, Long.valueOf((String) this.getModel().getValue("usrgrpstd")));
            }
        } else if (CONFIRMCALLBACK_CLEARPERM.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                //点击是
                BillList billList = this.getControl(BILLLIST);
                // Each missing piece — list control, selection, or a ticked row — ends with the
                // same tip and no change.
                if (billList == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "UserGroupTreeListPlugin_56", SYSTEM_TYPE));
                    return;
                }
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "UserGroupTreeListPlugin_56", SYSTEM_TYPE));
                    return;
                }
                if (selectedRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "UserGroupTreeListPlugin_56", SYSTEM_TYPE));
                    return;
                }
                Long userId = Long.valueOf(selectedRows.get(0).toString());
                String name = selectedRows.get(0).getName();
                List<Long> userIDs = new ArrayList<>(1);
                userIDs.add(userId);
                StringBuilder errorInfo = new StringBuilder();
                // Permission removal covers only this one user; errorInfo collects the service's
                // failure detail for the error log.
                boolean isSuccess = PermissionServiceHelper.deleteUserPermission(userIDs,errorInfo);
                if(isSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "UserGroupTreeListPlugin_28", SYSTEM_TYPE));
                    // An application log entry is written in both outcomes. The permission-log
                    // image is added only on success, and only when permission logging is enabled.
                    PermFormCommonUtil.addLog(ResManager.loadKDString("清除权限", "UserGroupTreeListPlugin_35", SYSTEM_TYPE),
                            ResManager.loadKDString("清除用户：", "UserGroupTreeListPlugin_36", SYSTEM_TYPE) + name + "(id = " + userId
                                    + ") 所有权限配置 成功", "perm_userperm");
                    if (PermCommonUtil.isEnablePermLog()) {
                        String langStr = RequestContext.get().getLang().name();
                        // The after-image of the user's permissions, built in the current
                        // language, becomes after_data of the log record; pre_data is passed as
                        // empty.
                        String afterData = PermDirectLogHelper.clearPermSaveImage(userId, langStr, true);
                        String opbtn = ConstantsHelper.getClearPerm();
                        String userNumber = selectedRows.get(0).getNumber();
                        clearPermSave2PermLog("btn_clearperm", opbtn, String.valueOf(userId), userNumber, name, "", afterData);
                    }
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("执行失败。", "UserGroupTreeListPlugin_29", SYSTEM_TYPE));
                    logger.error(new StringBuilder("清除缓存执行失败：").append(errorInfo).toString());
                    PermFormCommonUtil.addLog(ResManager.loadKDString("清除权限", "UserGroupTreeListPlugin_35", SYSTEM_TYPE),
                            ResManager.loadKDString("清除用户：", "UserGroupTreeListPlugin_36", SYSTEM_TYPE) + name + "(id = " + userId
                               + ") 所有权限配置 失败", "perm_userperm");
                }
            }
        }
    }

    /**
     * Writes one permission-log record for a cleared user, attributed to the perm_user_assignperm
     * form. Any exception is caught and logged, so a logging failure does not reach
     * confirmCallBack, whose success message is already shown.
     */
    private void clearPermSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData) {
        try {
            // The cloud id comes from this page's app, while app_id is looked up from the form
            // number.
            String appId = getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = "perm_user_assignperm";
            Map<String, Object> map = new HashMap<>();
            // Each record gets a fresh log number from PermLogUtil.
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getUserClearPermSaveBusifrom());
            map.put("busi_type", EnumPermBusiType.USERCLEARPERM_SAVE.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.UserGroupTreeListPlugin.clearPermSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("UserGroupTreeListPlugin.clearPermSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * 获取来自searchbox的过滤器
     */
    private QFilter getSearchFilter() {
        // Turns the cached fast-search input into a single filter, or null when there is none.
        FilterContainer fc = getControl("filtercontainerap");
        FilterContainerFilterValues cachedFilterValues = fc.getCachedFilterValues();
        FilterKeyValueCollections fastFilterFilterKeyValueCollections =
                cachedFilterValues.getFastFilterValues();// 快速过滤参数
        // A missing fast-filter collection, an empty value list, or missing field names or values
        // all yield null.
        if (fastFilterFilterKeyValueCollections != null) {
            List<Map<String, List<Object>>> fastFilterValues =
                    fastFilterFilterKeyValueCollections.createFilterValuesList();
            if (CollectionUtils.isEmpty(fastFilterValues)) {
                return null;
            }
            // Only the first fast-filter entry and its first value are used. Every field name gets
            // a contains match, and the matches are ORed: fields name and number with value "li"
            // give name like %li% OR number like %li%.
            Map<String, List<Object>> map = fastFilterValues.get(0);
            List<Object> fieldNames = map.get("FieldName");
            List<Object> values = map.get("Value");
            if (fieldNames == null || fieldNames.size() == 0) {
                return null;
            }
            if (values == null || values.size() == 0) {
                return null;
            }
            QFilter qFilter = null;
            for (Object fieldName : fieldNames) {
                QFilter curFilter = new QFilter(fieldName.toString(), "like", "%" + values.get(0) + "%");
                if (qFilter == null) {
                    qFilter = curFilter;
                } else {
                    qFilter = qFilter.or(curFilter);
                }
            }
            return qFilter;
        } else {
            return null;
        }
    }

    /**
     * 搜索时校验当前用户是否为管理员；若搜索结果为唯一用户且是当前用户，则提示不能给自己授权。
     */
    @Override
    public void click(SearchClickEvent e) {
        // Only searches coming from the filter container are handled.
        Object source = e.getSource();
        if (source instanceof FilterContainer) {
            List<QFilter> fastQFilters = e.getFastQFilters();
            // A non-empty fast filter switches getData to search mode, where it ignores the tree
            // node; an empty one leaves search mode.
            if (!CollectionUtils.isEmpty(fastQFilters)) {
                getPageCache().put("isSearchMode", "1");
            } else {
                getPageCache().remove("isSearchMode");
            }
            Long curUserId = Long.parseLong(RequestContext.get().getUserId());
            String showFormSpecial = getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
            boolean isAdminUser = PermissionServiceHelper.isAdminUser(curUserId);
            // Without the special-user flag, a non-administrator gets a tip and nothing more is
            // checked; search mode has already been set above.
            if (StringUtils.isEmpty(showFormSpecial) && !isAdminUser) {
                getView().showTipNotification(ResManager.loadKDString("当前用户不是管理员，不能授权。",
                        "UserGroupTreeListPlugin_20", SYSTEM_TYPE));
                return;
            }
            QFilter qFilter = getSearchFilter();
            if (qFilter == null) {
                return;
            }
            // The self-search check runs only when the filter matches exactly one user; zero or
            // several matches return quietly.
            DynamicObjectCollection doc = QueryServiceHelper.query("bos_usergroup_user", "id", new QFilter[]{qFilter});
            if (doc == null || doc.size() == 0 || doc.size() > 1) {
                //没查出用户，或查出多于一个用户
                return;
            }
            List<Long> queryUserIds = new ArrayList<>();
            for (DynamicObject row : doc) {
                Long userId = row.getLong("id");
                queryUserIds.add(userId);
            }
            if (queryUserIds == null || queryUserIds.size() == 0) {
                return;
            }
            // 查出的用户是当前用户时，不允许自己给自己授权
            if (queryUserIds.contains(curUserId)) {
                getView().showTipNotification(ResManager.loadKDString("管理员不能给自己授权。",
                        "UserGroupTreeListPlugin_21", SYSTEM_TYPE));
                return;
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the standard list data source, so every page of the user list comes from
        // UserDataProvider.getData.
        args.setListDataProvider(new UserDataProvider());
    }
    /**
     * 用户列表数据提供者
     * 数据分页时调用
     */
    class UserDataProvider extends ListDataProvider{
        /**
         * No state of its own; it reads the page cache and model of the enclosing plugin on each
         * call.
         */
        public UserDataProvider() {

        }

        /**
         * 返回指定页的用户数据。
         * @param start
         * @param limit
         * @return
         */
        @SuppressWarnings({"Duplicates", "rawtypes", "unchecked"})
        public DynamicObjectCollection getData(int start, int limit) {
            // 所有用户id集合
            String userEntity = "bos_usergroup_user";
            // Starts from UserHelper's id set for the argument "1". Every empty step below sets
            // count 0 and a null collection on the query result, and returns an empty
            // bos_usergroup_user collection.
            Set<Long> allUserIdSet = UserHelper.getUserIdSet("1", null);
            if (CollectionUtils.isEmpty(allUserIdSet)) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(userEntity), null);
            }
            // 根据点击用户组获取用户
            IPageCache pageCache = UserGroupTreeListPlugin.this.getPageCache();
            //如果在查询模式下，就不用根据节点来获取用户了
            String isSearchMode = UserGroupTreeListPlugin.this.getPageCache().get("isSearchMode");
            Set<Long> nodeClickUserIdSet;

            // In search mode the tree node is ignored and all users stay candidates; otherwise the
            // focused node decides.
            if ("1".equals(isSearchMode)) {
                // 查询模式
                nodeClickUserIdSet = allUserIdSet;
            } else {
                nodeClickUserIdSet = getNodeClickUserIdSet(pageCache.get(FOCUS_NODE_ID), allUserIdSet);
            }
            if (CollectionUtils.isEmpty(nodeClickUserIdSet)) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(userEntity), null);
            }
            // A live view over both sets, so users of a group that are outside the starting set
            // are dropped.
            Sets.SetView view = Sets.intersection(allUserIdSet, nodeClickUserIdSet);
            if (CollectionUtils.isEmpty(view)) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(userEntity), null);
            }
            // 管理员在其管理的用户中查询
            String needCheckAdmin = pageCache.get(NEED_CHECK_ADMIN);
            // Only when setFilter stored "1" is the list narrowed to managed users. A null managed
            // set means no restriction and leaves the view unchanged.
            if ("1".equals(needCheckAdmin)) {
                Map<String, Object> adminChargeUserMap = getAdminChargeUserMap();
                boolean canQueryUser = (boolean) adminChargeUserMap.get("canQueryUser");
                Set<Long> adminChargeUserIdSet = (Set<Long>) adminChargeUserMap.get("adminChargeUserIdSet");
                if (!canQueryUser) {
                    getQueryResult().setDataCount(0);
                    getQueryResult().setCollection(null);
                    return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(userEntity), null);
                }
                if (!CollectionUtils.isEmpty(adminChargeUserIdSet)) {
                    view = Sets.intersection((Set<Long>) view, adminChargeUserIdSet);
                }
            }
            if (CollectionUtils.isEmpty(view)) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(userEntity), null);
            }
            // 剔除不显示的用户：id为1、2、3、10
            Set<Long> notAllowShowUserIds = Sets.newHashSet(1L, 2L, 3L, 10L);
            Object candidateIds = Sets.difference((Set<Long>) view, notAllowShowUserIds);
            if (CollectionUtils.isEmpty((Collection) candidateIds)) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(userEntity), null);
            }
            // 根据过滤条件对象最终用户集合
            List<QFilter> oriQFilters = getQFilters();
            //不包含禁用条件的filter
            List<QFilter> excludeForbidFilters = new ArrayList<>(oriQFilters.size());
            // The isforbidden condition is answered by getForbidWhereUserIds from a direct
            // database read. All other conditions run together as one query in
            // getExcludeForbidUserIds, and the result is intersected below.
            if (!CollectionUtils.isEmpty(oriQFilters)) {
                for (QFilter qFilter : oriQFilters) {
                    if (qFilter == null) {
                        continue;
                    }
                    String property = qFilter.getProperty();
                    if ("isforbidden".equals(property)) {
                        candidateIds = getForbidWhereUserIds(qFilter, (Set<Long>) candidateIds);
                    } else {
                        excludeForbidFilters.add(qFilter);
                    }
                }
            }

            if (!CollectionUtils.isEmpty(excludeForbidFilters)) {
                Set<Long> excludeForbidUserIds = getExcludeForbidUserIds(excludeForbidFilters);
                candidateIds = Sets.intersection((Set<Long>) candidateIds, excludeForbidUserIds);
            }
            if (CollectionUtils.isEmpty((Collection) candidateIds)) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(userEntity), null);
            }
            //先取全部id排序，再跳过前面的记录并截取当前页
            List<Long> finalUserIds = ((Set<Long>) candidateIds).stream().sorted(Comparator.comparing(x -> x)).
                    skip(start).limit(limit).collect(Collectors.toList());
            HashSet<Long> finalUserIdSet = new HashSet<>(finalUserIds);

            String langStr = RequestContext.get().getLang().name();// 语言
            // User details and positions are fetched for the current page's ids only, in the
            // request language.
            Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(finalUserIdSet,
                    langStr);
            Map<Long, User> userPositionMap =
                    UserHelper.getUPIFullJobMapByIds(finalUserIdSet, langStr);
            // Organisation names are keyed by the id as a string, which is why the department id
            // is converted with String.valueOf below.
            Map<String, String> allOrgNameMap = OrgHelper.getAllOrgNameMap();
            //获取禁用人的信息
			Map<Long, String> allNameMap = UserHelper
					.getForbiddeName(userInfoMap.values().stream().collect(Collectors.toSet()));
			// 获取禁用时间显示对象
            FormatObject formatObject =
                    InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
            IFormat dateFormat = new TimeFormat();
            Format format = dateFormat.getFormat(formatObject);
            Algo algo = Algo.create("UserGroupTreeListPlugin.UserDataProvider.getData.algo");

            // The field order must match the value order in builder.append below. All fields are
            // strings, and userId fills both id and entryentity.id.
            List<Field> permFields = new ArrayList<>(16);
            permFields.add(new Field("id", DataType.StringType));
            permFields.add(new Field("photo", DataType.StringType));
            permFields.add(new Field("name", DataType.StringType));
            permFields.add(new Field("number", DataType.StringType));
            permFields.add(new Field("phone", DataType.StringType));
            permFields.add(new Field("email", DataType.StringType));
            permFields.add(new Field("gender", DataType.StringType));
            permFields.add(new Field("list_maindept", DataType.StringType));
            permFields.add(new Field("entryentity.position", DataType.StringType));
            permFields.add(new Field("entryentity.id", DataType.StringType));
            permFields.add(new Field("islocked", DataType.StringType));
            permFields.add(new Field("isforbidden", DataType.StringType));
            permFields.add(new Field("userdisablername", DataType.StringType));
            permFields.add(new Field("userdisabledatetext", DataType.StringType));

            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

            for (Long userId : finalUserIds) {
                User userInfo = userInfoMap.get(userId);
                User userPositionInfo = userPositionMap.get(userId);

                String dptName = " ";
                String position = " ";
                // Users without position info keep a single space for department and position.
                if (null != userPositionInfo) {
                    Long dpId = userPositionInfo.getDpId();
                    dptName = allOrgNameMap.get(String.valueOf(dpId));
                    position = userPositionInfo.getPosition();
                }
                // An unset disable time gives an empty string.
                String disableTimeText =userInfo.getFuserdisabletime() !=null? format.format(userInfo.getFuserdisabletime()):"";
                builder.append(new Object[] {userId, userInfo.getFavatar(), userInfo.getFtruename(),
                        userInfo.getFnumber(), userInfo.getFphone(), userInfo.getFemail(), userInfo.getFgender(),
                        dptName, position, userId, userInfo.getFislocked(), userInfo.getFisforbidden(),
                        allNameMap.get(userInfo.getFuserdisablerid()), disableTimeText
                });

            }

            DataSet dataSet = builder.build();
            ORM orm = ORM.create();
            DynamicObjectCollection resultDoc = orm.toPlainDynamicObjectCollection(dataSet);
            // The data count is the full candidate count, not the page size, so with 4 candidates
            // and a 2-row page the pager still reports 4.
            getQueryResult().setDataCount(((Set) candidateIds).size());
            getQueryResult().setCollection(resultDoc);
            return resultDoc;
        }

        /**
         * Runs the non-forbidden conditions as one query and collects the matching ids. On a query
         * error it logs and returns what was collected so far, and the intersection in getData
         * then shrinks the page to those ids.
         */
        private Set<Long> getExcludeForbidUserIds(List<QFilter> excludeForbidFilters) {
            Set<Long> excludeForbidUserIds = new HashSet<>(16);
            DataSet ds = null;
            try {
                QFilter[] filters = excludeForbidFilters.toArray(new QFilter[excludeForbidFilters.size()]);
                ORM orm = ORM.create();
                ds = orm.queryDataSet(this.getClass().getName(), "bos_usergroup_user", "id", filters);
                while (ds.hasNext()) {
                    Row row = ds.next();
                    excludeForbidUserIds.add(row.getLong(0));
                }
            } catch (Exception e) {
                logger.error("UserGroupTreeListPlugin.UserDataProvider.getExcludeForbidUserIds error", e);
                return excludeForbidUserIds;
            } finally {
                if (null != ds) {
                    ds.close();
                }
            }
            return excludeForbidUserIds;
        }

        // 从查询条件上读取用户的禁用状态
        // 从数据库读取禁用的用户，然后取交集或差集
        private Set<Long> getForbidWhereUserIds(QFilter qFilter, Set<Long> filterUserIdSet) {
            Set<Long> forbidUserIds = new HashSet<>(16);
            // Reads every forbidden user id straight from the user table; on failure the set holds
            // only what was read before the error.
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(),
                    DBRoute.basedata,
                    "select fid from t_sec_user_u where fisforbidden = '1'")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    forbidUserIds.add(row.getLong(0));
                }
            } catch (Exception e) {
                logger.error("UserGroupTreeListPlugin.UserDataProvider.getData.getForbidWhereUserIds, 获取用户禁用的用户发生异常", e);
            }
            Object value = qFilter.getValue();
            // 根据用户是不是禁用的 来取交集 或者差集
            if (Objects.equals("0", value)) {
                //筛选未禁用用户，去掉禁用的用户
                filterUserIdSet = Sets.difference(filterUserIdSet, forbidUserIds);
            } else if (Objects.equals("1", value)) {
                //筛选禁用用户，只保留禁用的用户
                filterUserIdSet = Sets.intersection(filterUserIdSet, forbidUserIds);
            }
            return filterUserIdSet;
        }

        /**
         * Resolves the focused node to user ids, falling back to the tree's focus state when the
         * cached id is empty; with no tree control, all users are returned.
         */
        private Set<Long> getNodeClickUserIdSet(String focusNodeId, Set<Long> allUserIdSet) {
            if (StringUtils.isEmpty(focusNodeId)) {
                // 获取用户组树
                TreeView userGroupTree = UserGroupTreeListPlugin.this.getControl(TREE_USERGROUP);
                if (userGroupTree == null) {
                    return allUserIdSet;
                }
                focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
            }
            // A group node gives its users, including users of descendant groups when
            // include-child is on, which is the default.
            if (StringUtils.isNotEmpty(focusNodeId) && !ID_ROOTNODE.equals(focusNodeId)) {
                focusNodeId = focusNodeId.split("-")[0];// 获取节点id
                Set<Long> userIds = null;
                if (isIncludeNextLevel()) {
                    // 包含下属
                    userIds = UserGroupService.getAllUsersIdByUsrGrpId(Long.valueOf(focusNodeId));
                } else {
                    userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(focusNodeId));
                }
                return userIds;
            }
            // The root gives all users under the not-classified standard, otherwise all users of
            // the selected standard.
            if (StringUtils.isNotEmpty(focusNodeId) && ID_ROOTNODE.equals(focusNodeId)) {
                Long usrGrpStd = Long.valueOf((String) UserGroupTreeListPlugin.this.getModel().getValue("usrgrpstd"));
                if (PermHelperConst.NOTCLASSIFY_STDID.equals(usrGrpStd)) {
                    return allUserIdSet;
                } else {
                    return UserGroupService.getAllUsersIdByUsrGrpStdId(usrGrpStd);
                }
            }
            // An empty focus id with a tree present gives an empty set, so getData shows an empty
            // page.
            return new HashSet<>(1);
        }
    }

    /**
     * Fills an application log entry with the current user, client type and login IP from the
     * request context, and the current time as the operation time.
     */
    private static AppLogInfo wrapLogInfo(String bizAppId, String bizObjId, String opName,
                                          String message, Long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(bizAppId);
        logInfo.setBizObjID(bizObjId);
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(message);
        return logInfo;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only dialogs opened with the CloseCallBack_refresh id, the two assignment dialogs in
        // itemClick, trigger a reload.
        String actionId = e.getActionId();
        if ("CloseCallBack_refresh".equals(actionId)) {
            refresh();
        }
    }

    /**
     * 刷新
     */
    private void refresh() {
        // Search mode is cleared first so getData goes back to node-based users.
        getPageCache().remove("isSearchMode");

        TreeView tree = getControl(TREE_USERGROUP);
        Boolean notPermPage = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
        String focusNodeId = this.getView().getPageCache().get(FOCUS_NODE_ID);// 焦点在用户组
        String parentId = this.getView().getPageCache().get("focusNodeParentId");// 焦点节点的父节点
        // Outside the permission page, the group-standard combo is made mandatory and its items
        // reloaded. The current standard is kept if it still exists; otherwise the combo is reset
        // and the tree built without a standard.
        if(notPermPage) {
            String curUsrGrpStd = (String) getModel().getValue("usrgrpstd");
            ComboEdit comboEdit = this.getControl("usrgrpstd");
            comboEdit.setMustInput(true);
            List<ComboItem> usrGrpStds = UserGroupService.getAllUsrGrpStd();
            comboEdit.setComboItems(usrGrpStds);

            boolean curUsrGrpStdStillExists = false;

            for (ComboItem item : usrGrpStds) {
                if (curUsrGrpStd.equals(item.getValue())) {
                    curUsrGrpStdStillExists = true;
                    break;
                }
            }

            if (curUsrGrpStdStillExists) {
                getModel().setValue("usrgrpstd", curUsrGrpStd);
                UserGroupService.initTree(tree, UserGroupTreeListPlugin.ID_ROOTNODE, Long.valueOf(curUsrGrpStd));
            } else {
                getModel().setValue("usrgrpstd", "1404221671421785088");
                UserGroupService.initTree(tree, UserGroupTreeListPlugin.ID_ROOTNODE);
            }

        }else {
            // On the permission page, the standard is reset to the same default and the whole tree
            // reloaded.
            getModel().setValue("usrgrpstd", "1404221671421785088");
            //刷新重新加载树
            UserGroupService.initTree(tree, UserGroupTreeListPlugin.ID_ROOTNODE, null, true);
        }
        // Re-clicking the previous focus node needs both its id and its parent id from the page
        // cache; otherwise the root node is clicked.
        if (StringUtils.isNotEmpty(focusNodeId) && StringUtils.isNotEmpty(parentId)) {
            tree.treeNodeClick(parentId, focusNodeId);
        } else {
            tree.treeNodeClick("", UserGroupTreeListPlugin.ID_ROOTNODE);
        }
    }
    /**
     * Include-child defaults to true when the checkbox has no value, so descendant groups' users
     * are shown.
     */
    private boolean isIncludeNextLevel() {
        boolean isIncludeNextLevel = true;
        Object includeChild = getModel().getValue("chkincludechild");
        if (includeChild != null) {
            isIncludeNextLevel = Boolean.parseBoolean(includeChild.toString());
        }
        return isIncludeNextLevel;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Clearing the fast filter and search mode makes getData return to the clicked node's
        // users.
        super.treeNodeClick(e);
        //选择了树节点，查询模式结束，回到点击树节点取用户
        FilterContainer fc = getControl(CTRL_FILTERCONTAINER);
        fc.clearFast();
        getPageCache().remove("isSearchMode");
    }

    @Override
    public void afterBindData(EventObject e) {//根据是否是权限视图，控制子功能隐藏
        super.afterBindData(e);
        // On the non-permission page, the permission buttons are hidden; on the permission page,
        // the group-standard field is hidden.
        Boolean notPermPage = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
        if(notPermPage) {
            // 隐藏用户组列表的授权相关功能按钮
            this.getView().setVisible(false, BARITEM_ASSIGNROLE, BARITEM_ASSIGN_BIZROLE, BARITEM_ASSIGNPERM, BARITEM_COPYPERM, BARITEM_CLEARCACHE, BARITEM_SHARE, BARITEM_UNLOCK, BARITEM_CLEARPERM, BARITEM_SUBDISABLE);
        } else {
            // 隐藏用户组条件
            this.getView().setVisible(false, "usrgrpstd");
        }
    }
    @Override
    public void initTreeToolbar(EventObject e) {//根据是否是权限视图，控制子功能隐藏
        super.initTreeToolbar(e);
        // The tree's new, edit and delete buttons are hidden only on the non-permission page.
        Boolean notPermPage = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
        if(notPermPage) {
            // 隐藏用户组树的新增、编辑、删除按钮
            this.getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_EDIT, BTN_DEL);
        }
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Copies the non-permission-page flag from the show parameters into the page cache when a
        // link in the user list is clicked.
        getView().getPageCache().put(FORMSHOWPARAMETER_NOTPERMPAGE, (String) this.getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
    }
}
