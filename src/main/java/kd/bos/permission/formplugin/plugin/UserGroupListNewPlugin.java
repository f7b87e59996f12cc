/*
 * Runs a tree-list form for managing user groups, with one tab per user group category ("tabap"),
 * a tree grid of groups ("treeentryentity") and an entry grid of the users in the clicked group
 * ("entryentity"). Toolbar operations reach afterDoOperation, which either opens a child form or
 * asks for confirmation; confirmCallBack then deletes a group or syncs a category's users, and
 * refreshes the view. Quick search and tab switching in search mode rebuild the tree as a flat
 * list of matching groups. Handlers share state through page-cache keys for search mode, the
 * selected tab, the clicked group and the search result ids. Close callbacks from child forms
 * reload either the whole tab or only the user entry.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组管理（树列表）
 */
public class UserGroupListNewPlugin extends AbstractTreeListPlugin implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {

    /**
     * Callback id for the delete confirmation shown in afterDoOperation; confirmCallBack matches
     * on it to run the deletion.
     */
    private static final String CONFIRMCALLBACK_DELUSERGROUP = "confirmCallBack_deleteUserGroup";

    // 按用户组分类下各个用户组的同步规则 同步
    private static final String CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE = "confirmCallBack_WILL_SYNCUSER_BYRULE";

    /**
     * Resource project name passed to the ResManager lookups in this class, so every message key
     * is resolved within it.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private static final String BTN_NEW = "tblnew";

    private static final String BTN_DEL = "tbldel";

    /**
     * Toolbar item key handled directly in itemClick, not as an operation in afterDoOperation; it
     * opens the modal user assignment form.
     */
    private static final String BTN_ASSIGNUSER = "usrgrpassignuser";

    private static final String BTN_ASSIGNBIZROLE = "tblassignbizrole";

    private static final String BTN_ASSIGNROLE = "tblassignrole";

    /**
     * Toolbar item key handled in itemClick; it rebuilds the current tab through refresh().
     */
    private static final String BTN_REFRESH = "tblrefresh";

    private static final String BTN_SYNCUSERRULE = "tblsyncuserrule";

    // 按用户组分类下各个用户组的同步规则 同步
    private static final String BTN_SYNCBYGROUP = "syncbygroup";

    // 关闭新增用户组表单后刷新树
    public static final String CLOSECALLBACK_REFRESH = "closecallback_refresh";

    // 分配用户返回，刷新用户信息
    public static final String CLOSECALLBACK_REFRESHENTRY = "closecallback_refreshEntry";

    // 编辑用户组返回，刷新树
    public static final String CLOSECALLBACK_EDIT = "closecallback_edit";

    private static final Log logger = LogFactory.getLog(UserGroupListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 非管理员不能操作
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    /**
     * Dispatches on the callback id and acts only on a Yes result; any other result, or an unknown
     * id, leaves the form unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        IFormView view = this.getView();
        String callBackId = event.getCallBackId();

        if (CONFIRMCALLBACK_DELUSERGROUP.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The group id is read again from the first selected tree row when the dialog
                // closes, so it is whichever row is selected at that moment, not necessarily the
                // one named in the prompt.
                TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
                int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
                DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
                Long usrGrpId = (Long)(dataEntitys[rows[0]].getPkValue());
                // All related data is deleted inside one transaction scope; on any exception the
                // handle is marked for rollback, so the deletion's writes are undone when the
                // try-with-resources closes it, and an error notification replaces the success
                // one.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        UserGroupService.deleteUsrGrpRelatedData(usrGrpId);
                        view.showSuccessNotification(ResManager.loadKDString("删除成功。", "UserGroupTreeListPlugin_34",
                            SYSTEM_TYPE, new Object[0]));
                        refresh();
                    } catch (Exception ex) {
                        logger.error("删除用户组失败", ex);
                        txHandle.markRollback();
                        view.showErrorNotification(ResManager.loadKDString("删除失败。", "UserGroupTreeListPlugin_40",
                            SYSTEM_TYPE, new Object[0]));
                    }
                }
            }
        } else if (CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The current tab key is the category id; afterDoOperation has already rejected
                // the search result tab and the fixed default key before this confirmation was
                // shown, so Long.valueOf gets a numeric key.
                Tab tab = getControl("tabap");
                String usrGrpStd = tab.getCurrentTab();
                view.showLoading(new LocaleString(
                    ResManager.loadKDString("同步中，请稍后...", "UGSTD_SYCUSER_ING", SYSTEM_TYPE, new Object[0])));
                // The sync call is synchronous; the loading mask stays up until it returns and is
                // hidden before the result is examined.
                PermResult permResult = UserGroupService.syncUserByUgstd(
                    new UgstdSyncUserParam(Collections.singleton(Long.valueOf(usrGrpStd)), GrpUsrFromTypeEnum.UG_HAND_SYNC, getPermLogReq()));
                view.hideLoading();
                // A result code of 0 means success. The tree and the user entry are both reloaded
                // because syncing can change group membership; refreshUserEntry uses the cached
                // clicked group. On failure the service message is formatted into the tip, which
                // stays for 5000 ms.
                if (0 == permResult.getCode()) {
                    view.showSuccessNotification(ResManager.loadKDString("同步成功。","UGSTD_SYCUSER_OK", SYSTEM_TYPE, new Object[0]),2000);
                    refresh();
                    refreshUserEntry();
                } else {
                    view.showTipNotification(String.format(ResManager.loadKDString("同步失败，失败原因：%s", "UGSTD_SYCUSER_FAIL", SYSTEM_TYPE, new Object[0]), permResult.getMsg()),5000);
                }
            }
        }
    }

    // 根据分组标准同步用户，日志初始化
    private PermLogReq getPermLogReq() {
        // Builds the permission log request for the sync-by-category action: logging is switched
        // on, the business type and its description come from USERGROUP_SYNCBYGROUP, the operation
        // key is the same constant the switch in afterDoOperation matches, and the operating time,
        // client type and client IP are taken from the current request context.
        PermLogReq permLogReq = new PermLogReq();
        permLogReq.setSignPermLog(Boolean.TRUE);
        EnumPermBusiType enumPermBusiType = EnumPermBusiType.USERGROUP_SYNCBYGROUP;
        permLogReq.setBusiFrom(enumPermBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(enumPermBusiType.getBusiType());
        permLogReq.setFormIdentity("bos_usrgrplist");
        permLogReq.setOp(BTN_SYNCBYGROUP);
        permLogReq.setOpbtn(ConstantsHelper.getSyncByGroup());
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.plugin.UserGroupListNewPlugin.confirmCallBack");
        permLogReq.setOperTime(TimeServiceHelper.now());
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }

    /**
     * Wires the toolbar, tree grid (hyperlink and row clicks), category tabs, the advanced
     * container toolbar and the quick-search handler to this plugin. The base registration runs
     * first.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);

        TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
        treeEntryGrid.addHyperClickListener(this);
        treeEntryGrid.addRowClickListener(this);

        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);

        // 给高级容器工具栏添加监听
        addItemClickListeners("advcontoolbarap");

        FilterContainer fc = getControl("filtercontainerap");
        // 快速搜索点过滤条件“查询”按钮，获取过滤条件值
        fc.addSearchClickListener(searchClickEvent -> {
            List<Map<String, List<Object>>> fastFilterValues = searchClickEvent.getFastFilterValues();
            // No filter values means the search was cleared, so the normal tab view is restored
            // and the search tab removed.
            if (CollectionUtils.isEmpty(fastFilterValues)) {
                refresh();
                // 清空查询结果签
                UserGroupService.exitSearchMode(tab, getView());
                return;
            }
            // One slot per filter entry; slots for entries that lack field names or values stay
            // null.
            QFilter[] qFilters = new QFilter[fastFilterValues.size()];
            for (int index = 0; index < fastFilterValues.size(); index++) {
                Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);
                List<Object> fieldNameList = fastFilterValue.get("FieldName");
                List<Object> valueList = fastFilterValue.get("Value");
                if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(valueList)) {
                    continue;
                }
                // The seed condition 1=0 matches nothing, so after OR-ing only the LIKE conditions
                // decide. Example: FieldName [name, number] and Value [abc] give 1=0 OR name LIKE
                // %abc% OR number LIKE %abc%.
                QFilter qFilter = new QFilter("1", "=", 0);
                for (Object fieldName : fieldNameList) {
                    for (Object value : valueList) {
                        qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
                    }
                }
                qFilters[index] = qFilter;
            }
            if (qFilters.length == 0) {
                refresh();
                // 清空查询结果签
                UserGroupService.exitSearchMode(tab, getView());
                return;
            }
            // Both grids are cleared and the tree is refilled inside the init bracket; the views
            // are then pushed explicitly with updateView.
            this.getModel().beginInit();
            this.getModel().deleteEntryData("treeentryentity");
            this.getModel().deleteEntryData("entryentity");
            // Every match becomes a root row with pid "0" and usrgrp set to its own id, so the
            // results show as a flat list with no hierarchy.
            TableValueSetter vs = new TableValueSetter(new String[] {"id", "pid", "usrgrp"});
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_usrgrp", "id", qFilters);
            List<Long> searchIdsList = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                long id = dynamicObject.getLong("id");
                searchIdsList.add(id);
                vs.addRow(new Object[] {id, "0", id});
            }
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("treeentryentity", vs);
            this.getModel().endInit();
            getView().updateView("treeentryentity");
            getView().updateView("entryentity");
            // The matched ids are stored as a JSON array in the page cache under the search result
            // key, alongside the search tab that is added next.
            getView().getPageCache().put("pageCache_searchResultIds", JSON.toJSONString(searchIdsList));
            // 添加查询结果签
            UserGroupService.addSearchTab(getControl("tabap"), getView());
        });
    }

    /**
     * Runs only after a successful operation. It resolves the first selected tree row into a group
     * id and name, then branches on the operation key; with no selection the id stays 0 and the
     * name empty.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if (!success) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
        int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        Long usrGrpId = 0L;
        String usrGrpName = "";
        if (rows.length != 0) {
            DynamicObject selectedData = dataEntitys[rows[0]];
            usrGrpId = (Long)selectedData.getPkValue();
            // 用户组名称
            DynamicObject usrgrp = selectedData.getDynamicObject("usrgrp");
            // If the selected row has no group reference, every operation stops here, including
            // those that need no selection.
            if (usrgrp == null) { // 未取到用户组时直接返回
                return;
            }
            usrGrpName = usrgrp.getString("name");
        } else {
            // Only delete, role assignment and business role assignment require a selected group;
            // add, sync rule and sync-by-category go on without one.
            if ("donothing_del".equals(operateKey) || "assignrole".equals(operateKey)
                || "assignbizrole".equals(operateKey)) {
                // 请先选中“用户组”节点。
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中“用户组”节点。", "UserGroupListPlugin_1", SYSTEM_TYPE, new Object[0]));
                return;
            }
        }
        Tab tab = getControl("tabap");
        String usrGrpStd = tab.getCurrentTab();
        IFormView view = this.getView();
        switch (operateKey) {
            case "donothing_new": // 新增
                // On the search result tab with no selected row there is no category to pass to
                // the new group, so the user is asked to pick one.
                if ("searchresult".equals(usrGrpStd) && rows.length == 0) {
                    // 请先选中“用户组分类”页签或“用户组”节点。
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请先选中“用户组分类”页签或“用户组”节点。", "UserGroupListNewPlugin_0", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                BaseShowParameter bsp = new BaseShowParameter();
                bsp.setFormId("bos_usrgrp");
                bsp.setStatus(OperationStatus.ADDNEW);
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // With no selection the new group gets the current tab's category. With a selected
                // group it becomes the parent, and the category is taken from that stored group,
                // not from the current tab, which matters on the search result tab.
                if(rows.length == 0){ // 未选中用户组时，传当前页签的用户组分类
                    bsp.setCustomParam("FormShowParameter_usrGrpStd",usrGrpStd);
                }else{ // 新增下级用户组，带上级用户组和用户组所属的分类
                    // The selected group is loaded in full only to read its category reference; if
                    // that reference is null, no category parameter is passed.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(usrGrpId, "bos_usrgrp");
                    // 传用户组所属的用户组分类
                    DynamicObject selectedGrpStd = dynamicObject.getDynamicObject("usrgrpstd");
                    if(selectedGrpStd != null){
                        bsp.setCustomParam("FormShowParameter_usrGrpStd",String.valueOf(selectedGrpStd.getPkValue()));
                    }
                    // 传上级用户组Id
                    bsp.setCustomParam("FormShowParameter_parentGroup", usrGrpId);
                }
                // Closing the add form raises CLOSECALLBACK_REFRESH, which rebuilds the tree in
                // closedCallBack so the new group appears.
                bsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESH));
                bsp.setStatus(OperationStatus.ADDNEW);
                view.showForm(bsp);
                break;
            case "donothing_del": // 删除
                // 如果组中有已启用的用户，则不可删除。
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_usergroupstaff", "id",
                    new QFilter[] {new QFilter("usergroup", "=", usrGrpId).and(new QFilter("user.enable", "=", Boolean.TRUE))});
                if (dynamicObject != null) {
                    // 用户组“%1”删除不成功，因为该用户组下还存在用户。
                    this.getView().showTipNotification(ResManager.loadResFormat(
                        ResManager.loadKDString("用户组“%1”删除不成功，因为该用户组下还存在用户。", "UserGroupTreeListPlugin_50",
                            SYSTEM_TYPE, new Object[0]),
                        "UserGroupTreeListPlugin_50", SYSTEM_TYPE, new Object[] {usrGrpName}));
                    return;
                }
                // 如果组无用户，则提示： 您确认删除用户分组 “%1”？\r\n删除用户组代表删除该用户组对应的组与组继承关系、组和人员的关系。
                this.getView().showConfirm(ResManager.loadResFormat(
                    ResManager.loadKDString(
                        "您确认删除用户分组 “%1”？\r\n删除用户组代表删除该用户组对应的组与组继承关系、组和人员的关系。",
                        "UserGroupTreeListPlugin_49", SYSTEM_TYPE, new Object[0]),
                    "UserGroupTreeListPlugin_49", SYSTEM_TYPE, new Object[] {usrGrpName}), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CONFIRMCALLBACK_DELUSERGROUP));
                break;
            case "assignrole": // 分配用户角色
                FormShowParameter roleShowParam = new FormShowParameter();
                // The page id includes the list page id and the group id, so there is one role
                // assignment tab per group per list page. Example: page "P1" and group 42 give
                // "P1|perm_usrgrpassignrole|42", and a second click on group 42 activates that tab
                // instead of opening another.
                String rolePageId = getView().getPageId() + "|perm_usrgrpassignrole|" + usrGrpId;
                IFormView roleView = getView().getView(rolePageId);
                // 查看该页面是否已经打开，如果打开则直接切换过去
                if (roleView != null) {
                    // If the parent view has no "_submaintab_" control, the code falls through and
                    // opens the form again with the same page id.
                    Tab submainTab = (Tab)getView().getParentView().getControl("_submaintab_");
                    if (submainTab != null) {
                        submainTab.activeTab(rolePageId);
                        getView().sendFormAction(getView().getParentView());
                        return;
                    }
                }
                roleShowParam.setPageId(rolePageId);
                roleShowParam.setCustomParam("usrgrpid", usrGrpId);
                roleShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                roleShowParam.setFormId("perm_usrgrpassignrole");
                getView().showForm(roleShowParam);
                break;
            case "assignbizrole": // 按业务角色分配
                FormShowParameter bizRoleShowParam = new FormShowParameter();
                // This page id uses a different layout, group id first and then the page id with a
                // suffix. Example: group 42 on page "P1" gives "42P1_assignbizrole".
                String bizRolePageId = usrGrpId + getView().getPageId() + "_assignbizrole";
                IFormView bizRoleView = getView().getView(bizRolePageId);
                // 查看该页面是否已经打开，如果打开则直接切换过去
                if (bizRoleView != null) {
                    Tab submainTab = (Tab)getView().getParentView().getControl("_submaintab_");
                    if (submainTab != null) {
                        submainTab.activeTab(bizRolePageId);
                        getView().sendFormAction(getView().getParentView());
                        return;
                    }
                }
                bizRoleShowParam.setPageId(bizRolePageId);
                bizRoleShowParam.setCustomParam("usrgrpid", usrGrpId);
                bizRoleShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bizRoleShowParam.setFormId("perm_usrgrpassignbizrole");
                view.showForm(bizRoleShowParam);
                break;
            case "syncuserrule": // 配置用户组同步规则
                FormShowParameter syncRuleShowParam = new FormShowParameter();
                // This page id has no group part, so only one sync rule tab exists per list page
                // whatever group is selected. The group id passed may be 0 when nothing is
                // selected.
                String pageId = getView().getPageId() + "_syncuserrule";
                IFormView syncRuleView = getView().getView(pageId);
                // 查看该页面是否已经打开，如果打开则直接切换过去
                if (syncRuleView != null) {
                    Tab submainTab = (Tab)getView().getParentView().getControl("_submaintab_");
                    if (submainTab != null) {
                        submainTab.activeTab(pageId);
                        getView().sendFormAction(getView().getParentView());
                        return;
                    }
                }
                syncRuleShowParam.setPageId(pageId);
                syncRuleShowParam.setCustomParam("usrgrpid", usrGrpId);
                syncRuleShowParam.setCustomParam("usrGrpStdId", usrGrpStd);// 传当前用户组分类
                syncRuleShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                syncRuleShowParam.setFormId("perm_usrgrpsyncrule_new");
                syncRuleShowParam.setStatus(OperationStatus.EDIT);
                view.showForm(syncRuleShowParam);
                break;
            // 按用户组分类下各个用户组的同步规则 同步
            case BTN_SYNCBYGROUP:
                // For this fixed category key a tip is shown for 5000 ms and no confirmation is
                // raised.
                if ("1404221671421785088".equals(usrGrpStd)) {
                    // 用户组分类中“默认分类”不支持同步组下用户。
                    view.showTipNotification(ResManager.loadResFormat(
                        "用户组分类中“默认分类”不支持同步组下用户。", "DEFAULTYPE_CANNOT_SYNCUSER",
                            SYSTEM_TYPE, new Object[0]),
                        5000);
                    break;
                }
                // The search result tab is not a category, so there is nothing to sync.
                if ("searchresult".equals(usrGrpStd)) {
                    // 请先选中“用户组分类”页签。
                    view.showTipNotification(ResManager.loadResFormat(
                        "请先选中“用户组分类”页签。", "UserGroupListNewPlugin_1", SYSTEM_TYPE, new Object[0]),
                        5000);
                    break;
                }
                // Only the name is loaded for the prompt; a missing category gives an empty name.
                DynamicObject stdDyn = BusinessDataServiceHelper.loadSingle(usrGrpStd, "perm_usergroupstandard", "name");
                String usrGrpStdName = null == stdDyn? "" : stdDyn.getString("name");
                // The listener carries this plugin, so the Yes answer reaches confirmCallBack
                // under CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE, this);
                // 将根据用户组分类中“%1”下各个用户组配置的用户同步规则同步组下用户。
                view.showConfirm(ResManager.loadResFormat(
                        "将根据用户组分类中“%1”下各个用户组配置的用户同步规则同步组下用户。", "WILL_SYNCUSER_BYRULE", SYSTEM_TYPE, new Object[]{usrGrpStdName})
                    , MessageBoxOptions.YesNo, confirmCallBacks);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the toolbar items that are not routed as operations: refresh, and opening the user
     * assignment dialog for the selected group.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        if (BTN_REFRESH.equals(itemKey)) {
            refresh();
        } else if (BTN_ASSIGNUSER.equals(itemKey)) {
            TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
            int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
            if (rows.length == 0) {
                // 请先选中“用户组”节点。
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中“用户组”节点。", "UserGroupListPlugin_1", SYSTEM_TYPE, new Object[0]));
                return;
            }
            DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
            DynamicObject selectedData = dataEntitys[rows[0]];
            // 用户组名称
            DynamicObject usrgrp = selectedData.getDynamicObject("usrgrp");
            FormShowParameter fsp = new FormShowParameter();
            // The group pk is passed as a string. Number and name fall back to empty strings when
            // the row has no group reference, so the dialog still opens.
            fsp.setCustomParam("usrgrpid", selectedData.getPkValue() + "");
            fsp.setCustomParam("usrgrpnumber", null == usrgrp ? "" : usrgrp.getString("number"));
            fsp.setCustomParam("usrgrpname", null == usrgrp ? "" : usrgrp.getString("name"));
            fsp.setCustomParam("formIdentity", "bos_usrgrplist");
            fsp.setCustomParam("enumPermBusiType", EnumPermBusiType.USERGROUP_MANAGEUSER.getBusiType());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("perm_usrgrpassignuser");
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESHENTRY));// 关闭后刷新右边用户列表，不重新加载左边树
            getView().showForm(fsp);
        }
    }

    /**
     * Add and edit closings rebuild the whole tab; closing the user assignment dialog reloads only
     * the user entry, so the tree keeps its state.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (actionId.equals(CLOSECALLBACK_REFRESH)) {
            refresh();
        } else if (actionId.equals(CLOSECALLBACK_REFRESHENTRY)) {
            refreshUserEntry();
        }  else if (CLOSECALLBACK_EDIT.equals(actionId)) {
            refresh();
        }
    }

    /**
     * Reloads the users of the last clicked group, using the id cached by entryRowClick. If no
     * group has been clicked yet, the entry is left untouched.
     */
    private void refreshUserEntry() {
        String usrGrpId = getView().getPageCache().get("pageCache_clickUsrGrp");
        if (StringUtils.isNotEmpty(usrGrpId)) {
            this.getModel().deleteEntryData("entryentity");
            Set<Long> userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(usrGrpId));
            IDataModel dataModel = this.getModel();
            dataModel.beginInit();
            // The setter holds a single "user" field, and each user id becomes one row. An empty
            // set leaves the entry empty after the delete above.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("user", new Object[0]);
            for (Long userId : userIds) {
                vs.addRow(new Object[] {userId});
            }
            ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow("entryentity", vs);
            dataModel.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Rebuilds the current tab's tree through the service and clears the quick filter. The search
     * mode flag is removed before initTab runs, so the tabs are rebuilt outside search mode. The
     * user entry is emptied, and the tab cached under the selected-tab key is then selected and
     * activated again.
     */
    private void refresh() {
        Tab tab = getControl("tabap");
        String tabKey = tab.getCurrentTab();
        UserGroupService.tabSelected(tabKey, getView(), getModel());

        FilterContainer fc = this.getControl("filtercontainerap");
        fc.clearFast();// 刷新时清空快速过滤条件

        // 清空查询结果签
        this.getView().getPageCache().remove("pageCache_isSearchMode");
        UserGroupService.initTab(tab, getView());
        this.getModel().deleteEntryData("entryentity");
        // 重新选中上次选中的页签
        String selectedTab = this.getView().getPageCache().get("pageCache_selectedTab");
        tab.selectTab(selectedTab);
        tab.activeTab(selectedTab);
    }

    /**
     * Binds the filter container to the user group form, so the quick-search field names built in
     * the search handler come from that form.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setBillFormId("bos_usrgrp");
    }

    /**
     * Tabs are built only after the base data binding has run.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        UserGroupService.initTab(this.getControl("tabap"), getView());
    }

    /**
     * In search mode and on a category tab, the search is run again limited to that category.
     * Otherwise the service loads the tab normally, which covers the search result tab. Either way
     * the first root row is then clicked, so the user entry follows the new tree.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 搜索模式下切换分类页签时，按当前页签的分类和快速过滤条件重新查询
        String tabKey = tabSelectEvent.getTabKey();
        String searchMode = getView().getPageCache().get("pageCache_isSearchMode");
        if (StringUtils.isNotEmpty(searchMode) && !"searchresult".equals(tabKey)) {
            FilterContainerFilterValues cachedFilterValues = this.<FilterContainer>getControl("filtercontainerap").getCachedFilterValues();
            FilterKeyValueCollections fastFilterFilterKeyValueCollections = cachedFilterValues.getFastFilterValues();
            // When no quick filter is cached, the tree is not rebuilt here, but the first-row
            // selection below still runs on whatever rows are shown.
            if (fastFilterFilterKeyValueCollections != null) {
                List<Map<String, List<Object>>> fastFilterValues = fastFilterFilterKeyValueCollections.createFilterValuesList();
                if (CollectionUtils.isEmpty(fastFilterValues)) {
                    return;
                }
                // Slot 0 holds the category constraint and each filter entry takes the next slot.
                // Example: two entries give an array of 3, with the entries at 1 and 2.
                QFilter[] qFilters = new QFilter[fastFilterValues.size() + 1];
                // The tab key must be numeric here; the search result key is excluded by the
                // condition above.
                qFilters[0] = new QFilter("usrgrpstd", "=", Long.valueOf(tabKey));
                for (int index = 0; index < fastFilterValues.size(); index++) {
                    Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);
                    List<Object> fieldNameList = fastFilterValue.get("FieldName");
                    List<Object> valueList = fastFilterValue.get("Value");
                    if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(valueList)) {
                        continue;
                    }
                    QFilter qFilter = new QFilter("1", "=", 0);
                    for (Object fieldName : fieldNameList) {
                        for (Object value : valueList) {
                            qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
                        }
                    }
                    qFilters[index + 1] = qFilter;
                }
                if (qFilters.length == 1) {
                    return;
                }
                this.getModel().beginInit();
                this.getModel().deleteEntryData("treeentryentity");
                this.getModel().deleteEntryData("entryentity");
                // As in the search handler, matches become flat root rows with pid "0".
                TableValueSetter vs = new TableValueSetter(new String[] {"id", "pid", "usrgrp"});
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_usrgrp", "id", qFilters);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long id = dynamicObject.getLong("id");
                    vs.addRow(new Object[] {id, "0", id});
                }
                ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("treeentryentity", vs);
                this.getModel().endInit();
                this.getView().updateView("treeentryentity");
                this.getView().updateView("entryentity");
            }
        } else {
            UserGroupService.tabSelected(tabKey, getView(), getModel());
        }
        TreeEntryGrid treeEntryEntity = this.getControl("treeentryentity");
        EntryData entryData = treeEntryEntity.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        // 如果有数据，选中第一个根节点
        int length = dataEntitys.length;
        // The scan picks the first row whose pid is 0, or row 0 if none has it. Example: pids [5,
        // 0, 0] select index 1. entryRowClick is called directly so the user entry loads for that
        // row.
        if (length > 0) {
            int clickIndex = 0;
            for (int i = 0; i < length; i++) {
                DynamicObject dataEntity = dataEntitys[i];
                if (dataEntity.getLong("pid") == 0) {
                    clickIndex = i;
                    break;
                }
            }
            treeEntryEntity.selectRows(clickIndex);
            treeEntryEntity.entryRowClick(clickIndex);
        } else {
            // An empty tree leaves no group to show users for, so the user entry is cleared.
            this.getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * Delegates to the service with the edit close callback, so closing the editor rebuilds the
     * tree through refresh.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        UserGroupService.hyperLinkClick(hyperLinkClickEvent.getRowIndex(), getView(),
            this.<TreeEntryGrid>getControl("treeentryentity"), new CloseCallBack(this, CLOSECALLBACK_EDIT));
    }

    /**
     * The user entry is cleared first, so it stays empty when the row is -1 or the tree has no
     * data. Otherwise the clicked group id is cached for refreshUserEntry and its users are loaded
     * as one row each.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 点一行，该行对应用户组对应用户刷新
        int row = evt.getRow();
        // 先删除
        this.getModel().deleteEntryData("entryentity");
        TreeEntryGrid treeEntryGrid = getControl("treeentryentity");
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        if (dataEntitys != null && row != -1) {
            DynamicObject dataEntity = dataEntitys[row];
            Long usrGrpId = dataEntity.getLong("id");
            // 缓存当前点的行
            getView().getPageCache().put("pageCache_clickUsrGrp", usrGrpId + "");
            Set<Long> userIds = UserGroupService.getUsersIdByUsrGrpId(usrGrpId);
            IDataModel dataModel = this.getModel();
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("user", new Object[0]);
            for (Long userId : userIds) {
                vs.addRow(new Object[] {userId});
            }
            ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow("entryentity", vs);
            dataModel.endInit();
            this.getView().updateView("entryentity");
        }
    }
}
