/*
 * Lets the user edit which users belong to one user group, in the "entryentity" grid. On new data,
 * afterCreateNewData fills the grid with the group's stored members, plus each member's department
 * and job. The "user_add" toolbar item opens a multi-select list of enabled users who are not yet
 * in the grid, and closedCallBack appends the picked users as new rows. Pressing "btnok" runs
 * save, which compares the grid with the stored members and sends removals and additions together
 * with a permission log record. It then closes the view.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组/权限分配给用户插件
 */
public class UsrGrpAssignUserPlugin extends AbstractFormPlugin {
    /**
     * Written to only by save's error path.
     */
    private static Log logger = LogFactory.getLog(UsrGrpAssignUserPlugin.class);
    /**
     * When the "usrgrpid" parameter equals this id, afterCreateNewData skips the member lookup and
     * the grid stays empty.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";// 用户组根节点Id

    @Override
    public void initialize() {
        // Registering "btnok" is what routes its press to click below; without it save never runs.
        super.initialize();
        // 给确定按钮注册监听事件
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Clears the grid first, so for an empty id or the root node it stays empty rather than
        // keeping leftover rows.
        this.getModel().deleteEntryData("entryentity");
        String usrGrpId = this.getView().getFormShowParameter().getCustomParam("usrgrpid");
        if (!StringUtils.isEmpty(usrGrpId) && !usrGrpId.equals(ID_ROOTNODE)) {// 过滤用户组根节点
            Set<Long> userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(usrGrpId));// 获取用户组已分配的用户集合
            // One batch lookup keyed by user id, using the current request language; users missing
            // from the map are still listed below.
            Map<Long, User> userPositionMap =
                UserHelper.getUPIFullJobMapByIds(userIds, RequestContext.get().getLang().name());
            IDataModel dataModel = this.getModel();
            // Rows are added between beginInit and endInit, and the grid is refreshed with
            // updateView only after endInit.
            dataModel.beginInit();
            // Columns are declared in the order user, department, job, and every addRow array must
            // follow that order.
            TableValueSetter vs = new TableValueSetter();
            vs.addField("user", new Object[] {});
            // 添加部门，岗位
            vs.addField("department", new Object[] {});
            vs.addField("job", new Object[] {});
            for (Long userId : userIds) {
                User userPositionInfo = userPositionMap.get(userId);
                // A member without position info still gets a row, with empty department and job,
                // so every stored member appears in the grid.
                if (null == userPositionInfo) {
                    vs.addRow(new Object[] {userId, null, null});
                    continue;
                }
                // getDpId fills the department column and getPosition fills the job column.
                vs.addRow(new Object[] {userId, userPositionInfo.getDpId(), userPositionInfo.getPosition()});
            }
            ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow("entryentity", vs);
            dataModel.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 注册监听事件
     *
     * @param e
     *            参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView currentView = this.getView();
        // Only the "user_add" item of this toolbar is handled; other item keys fall through with
        // no effect.
        Toolbar tb = this.getControl("usertoolbar");
        tb.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("user_add".equals(itemKey)) {// 添加用户工具按钮
                    // The list shows only enabled users, minus those already in the grid. For
                    // example, if the grid holds users 5 and 9, the filter becomes enable = true
                    // and id not in {5, 9}.
                    QFilter userF7QFilter = new QFilter("enable", "=", Boolean.TRUE);
                    IDataModel dataModel = UsrGrpAssignUserPlugin.this.getModel();
                    DynamicObjectCollection userRows = dataModel.getEntryEntity("entryentity");
                    if (!CollectionUtils.isEmpty(userRows)) {
                        Set<Long> userSet = userRows.parallelStream()
                            .map(x -> x.getDynamicObject("user").getLong("id")).collect(Collectors.toSet());
                        userF7QFilter.and(new QFilter("id", "not in", userSet));
                    }
                    // 多选打开用户列表
                    ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
                    // 设置用户来源
                    lsp.setCustomParam("externalUserType", "all");
                    // Defaults to true and is switched to false only when the parent form's
                    // "FormShowParam_ShowForSpecialUser" parameter is the string "true".
                    lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                    // 父页面为特殊用户展示时，取消组织基础管理员标识
                    IFormView parentView = UsrGrpAssignUserPlugin.this.getView().getParentView();
                    if (parentView != null) {
                        String showFormSpecial = parentView.getFormShowParameter()
                            .getCustomParam("FormShowParam_ShowForSpecialUser");
                        if (StringUtils.isNotEmpty(showFormSpecial) && "true".equals(showFormSpecial)) {
                            lsp.setCustomParam("isOrgBaseAdmin", Boolean.FALSE);
                        }
                    }
                    lsp.getListFilterParameter().getQFilters().add(userF7QFilter);
                    // The action id "userAdd" is what closedCallBack matches to recognise this
                    // list's return.
                    lsp.setCloseCallBack(new CloseCallBack(UsrGrpAssignUserPlugin.this, "userAdd"));
                    currentView.showForm(lsp);
                }
            }
        });
    }

    /**
     * 弹出框回调事件，用于获取新窗口勾选的数据值
     *
     * @param closedCallBackEvent
     *            参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Other action ids are left to the superclass only.
        if (StringUtils.isNotEmpty(actionId) && actionId.equals("userAdd")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Null return data, as when the list closes without a pick, leaves the grid unchanged.
            if (returnData != null) {
                IDataModel dataModel = this.getModel();
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter();
                vs.addField("user", new Object[] {});
                // 添加部门，岗位
                vs.addField("department", new Object[] {});
                vs.addField("job", new Object[] {});
                // Ids are gathered into a set for a single position lookup. The loop then walks
                // returnData in its own order to build the rows.
                Set<Long> pickedUserIds =
                    returnData.parallelStream().map(x -> (Long)x.getPrimaryKeyValue()).collect(Collectors.toSet());
                Map<Long, User> userPositionMap =
                    UserHelper.getUPIFullJobMapByIds(pickedUserIds, RequestContext.get().getLang().name());
                for (ListSelectedRow row : returnData) {
                    Long userId = (Long)row.getPrimaryKeyValue();
                    User userPositionInfo = userPositionMap.get(userId);
                    if (null == userPositionInfo) {
                        vs.addRow(new Object[] {userId, null, null});
                        continue;
                    }
                    vs.addRow(new Object[] {userId, userPositionInfo.getDpId(), userPositionInfo.getPosition()});
                }
                ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow("entryentity", vs);
                dataModel.endInit();
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * 点击事件监听，用于点击确定保存用户组与用户关联关系
     *
     * @param evt
     *            参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button)source;
            String key = btn.getKey();
            // Runs save and then closes the view. Because save catches its own exceptions, the
            // view closes even when saving fails.
            if (key.equals("btnok")) {
                // 获取用户组与用户的关联关系，并且保存
                this.save();
                this.getView().close();
            }
        }
    }

    /**
     * 保存
     */
    public void save() {
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection userRows = dataModel.getEntryEntity("entryentity");
        // The grid's user ids as a set, so a user appearing in two rows counts once.
        Set<Long> userSet = userRows.parallelStream().map(x -> x.getDynamicObject("user").getLong("id"))
            .collect(Collectors.toSet());
        // 用户组Id字符串及Long类型
        String usrGrpId = view.getFormShowParameter().getCustomParam("usrgrpid");
        try {
            // Parsing inside the try means a missing or non-numeric group id ends in the error
            // message below instead of an uncaught exception.
            Long usrGrpIdLong = Long.valueOf(usrGrpId);
            // 日志需要的参数
            String usrGrpNumber = view.getFormShowParameter().getCustomParam("usrgrpnumber");
            String usrGrpName = view.getFormShowParameter().getCustomParam("usrgrpname");
            String formIdentity = view.getFormShowParameter().getCustomParam("formIdentity");
            String enumPermBusiType = view.getFormShowParameter().getCustomParam("enumPermBusiType");
            // 前置用户List
            Set<Long> preUserIds = UserGroupService.getUsersIdByUsrGrpId(usrGrpIdLong);// 获取用户组已分配的用户集合
            Map<Long, Set<Long>> cancelGAndUMap = new HashMap<>(8);
            Map<Long, Set<Long>> increGAndUMap = new HashMap<>(8);
            // 此次打开，减少的用户数量
            List<Long> removedUserIds = ListUtil.removeAll(new LinkedList<>(preUserIds), new LinkedList<>(userSet));
            if (!CollectionUtils.isEmpty(removedUserIds)) {
                cancelGAndUMap.put(usrGrpIdLong, new HashSet<>(removedUserIds));
            }
            // 此次打开，增加的用户数量
            List<Long> addedUserIds = ListUtil.removeAll(new LinkedList<>(userSet), new LinkedList<>(preUserIds));
            if (!CollectionUtils.isEmpty(addedUserIds)) {
                increGAndUMap.put(usrGrpIdLong, new HashSet<>(addedUserIds));
            }
            // When neither map has an entry, no service call or log is made, but the success
            // notice below is still shown.
            if (!CollectionUtils.isEmpty(cancelGAndUMap) || !CollectionUtils.isEmpty(increGAndUMap)) {
                GrpUsrFromTypeEnum grpUsrFromTypeEnum = GrpUsrFromTypeEnum.HAND_ADD;
                String reason = "UsrGrpAssignUserPlugin.save, " + grpUsrFromTypeEnum.getDesc();
                PermLogReq permLogReq =
                    getPermLogReq(usrGrpId, usrGrpNumber, usrGrpName, formIdentity, enumPermBusiType);
                List<UserGroupAssignUserReq> reqList = new ArrayList<>(2);
                // Both requests are always listed, cancel first and increment second, even if one
                // map is empty. They are sent in one call with the shared log record.
                reqList.add(new UserGroupAssignUserReq(cancelGAndUMap, AssignModEnum.ASSIGNMODE_CANCEL,
                    grpUsrFromTypeEnum, reason));
                reqList.add(new UserGroupAssignUserReq(increGAndUMap, AssignModEnum.ASSIGNMODE_INCREMENT,
                    grpUsrFromTypeEnum, reason));
                UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
            }
            // 显示保存成功提示
            view.getParentView()
                .showSuccessNotification(ResManager.loadKDString("操作成功。", "OP_OK", "bos-permission-formplugin"));
            // The notice goes to the parent view because click closes this view as soon as save
            // returns.
            view.sendFormAction(view.getParentView());
        } catch (Exception e) {
            // Any failure in the block is logged with its stack trace and shown as an error dialog
            // carrying the exception message; nothing is rethrown.
            logger.error("kd.bos.permission.formplugin.UsrGrpAssignUserPlugin.save error", e);
            view.showErrMessage(e.getMessage(),
                ResManager.loadKDString("操作失败。", "OP_FAIL", "bos-permission-formplugin"));
        }
    }

    /**
     * Builds the log record from the group's id, number and name and from the form parameters. The
     * business type string is mapped through EnumPermBusiType to fill both busiFrom and busiType.
     */
    private PermLogReq getPermLogReq(String usrGrpId, String usrGrpNumber, String usrGrpName, String formIdentity,
        String busiType) {
        PermLogReq permLogReq = new PermLogReq();
        permLogReq.setSignPermLog(Boolean.TRUE);
        EnumPermBusiType enumPermBusiType = EnumPermBusiType.getEnum(busiType);
        permLogReq.setBusiFrom(enumPermBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(enumPermBusiType.getBusiType());
        permLogReq.setFormIdentity(formIdentity);
        // The operation key and interface method are fixed strings naming the confirm button and
        // save, whatever the caller.
        permLogReq.setOp("btnok");
        permLogReq.setOpbtn(ConstantsHelper.getSureDesc());
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.UsrGrpAssignUserPlugin.save");
        permLogReq.setOpItemId(usrGrpId);
        permLogReq.setOpItemNumber(usrGrpNumber);
        permLogReq.setOpItemName(usrGrpName);
        // Time comes from TimeServiceHelper, and the client type and login IP come from the
        // current request context.
        permLogReq.setOperTime(TimeServiceHelper.now());
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }
}
