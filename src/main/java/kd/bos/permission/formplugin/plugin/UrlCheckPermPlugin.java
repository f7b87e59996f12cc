/*
 * Checks whether the current user may use a form, both before it opens and before each operation
 * on it. For list forms, preOpenForm limits the forms in getOnlyCosmicHasPermList to user id 10,
 * lets super users through, skips lookup lists and refuses the forms in getNoPermList. It then
 * asks UrlCheckPermEnum, which maps a list's bill form id to a permission check and a message.
 * beforeDoOperation repeats only the super user test and the enum check for the current view's
 * show parameter. Sources that are not list show parameters, or whose form id has no matching
 * constant, pass the enum check.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.bouncycastle.util.Strings;

/**
 * @description 针对表单URL地址访问的权限检查：1.控制非超管用户能否访问；2.getOnlyCosmicHasPermList 中的界面仅限id为10的用户访问。
 * 
 */
public class UrlCheckPermPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // The current user is read once and used by both the user id 10 test and the super user
        // test.
        long currUserId = RequestContext.get().getCurrUserId();
        Object source = e.getSource();
        if (source instanceof ListShowParameter) {
            List<String> onlyCosmicHasPermList = getOnlyCosmicHasPermList();
            String billFormId = ((ListShowParameter)source).getBillFormId();
            // 此类界面仅id为10的用户有权限
            if (onlyCosmicHasPermList.contains(billFormId)) {
                // 超管id
                if (currUserId == 10) {
                    // 超管不受控
                    return;
                }
                // The open is cancelled, but the method goes on, so a later check that cancels
                // again replaces this message.
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.ONLYCOSMICHASPERM.noPermMes.get());
            }
        }

        // 超管默认拥有所有权限
        if (PermCommonUtil.isSuperUser(currUserId)) {
            return;
        }

        if (source instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)source;
            // Lists opened in lookup mode return here and skip both the list check and the enum
            // check.
            if (listShowParameter.isLookUp()) {
                return;
            }

            List<String> noPermList = getNoPermList();
            String billFormId = listShowParameter.getBillFormId();
            // 如果需要，则控制非超管用户没有权限
            if (noPermList.contains(billFormId)) {
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.NOPERM.noPermMes.get());
            }
        }
        
        // 权限检查
        UrlCheckPermEnum urlCheckPermEnum = UrlCheckPermEnum.returnEnumType(e.getSource());
        // A refusal from the enum cancels the open with that constant's message; HASPERM never
        // refuses.
        if (!urlCheckPermEnum.checkPerm()) {
            e.setCancel(true);
            e.setCancelMessage(urlCheckPermEnum.noPermMes.get());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 超管默认拥有所有权限
        long currUserId = RequestContext.get().getCurrUserId();
        if (PermCommonUtil.isSuperUser(currUserId)) {
            return;
        }

        // 权限检查
        UrlCheckPermEnum urlCheckPermEnum = UrlCheckPermEnum.returnEnumType(getView().getFormShowParameter());
        if (!urlCheckPermEnum.checkPerm()) {
            args.setCancel(true);
            // Here the operation is cancelled, and the message is shown as an error notification
            // rather than as a cancel message.
            getView().showErrorNotification(urlCheckPermEnum.noPermMes.get());
        }
    }

    /**
     * @description 返回仅cosmic用户可拥有权限的界面
     *
     */
    private static List<String> getOnlyCosmicHasPermList() {
        // A new list is built on each call, and it is only searched with contains against the bill
        // form id.
        List<String> list = new ArrayList<>();
        list.add("perm_useradmintags");

        return list;
    }

    /**
     * @description 返回控制做非超管用户权限校验的界面
     *
     */
    private static List<String> getNoPermList() {
        // These form ids are refused to users who are not super users before the enum check runs.
        List<String> list = new ArrayList<>();
        // 用户组类型
        list.add("bos_usergrouptype");
        list.add("perm_admin");
        list.add("perm_bizobjapp");
        list.add("perm_disfunperm");
        list.add("perm_disfunperm_multype");
        // 用户字段权限
        list.add("perm_userfieldperm");
        // 角色组
        list.add("perm_rolegroup");
        list.add("perm_fieldperm");

        return list;
    }

    /**
     * @Description 权限检查后，返回信息枚举
     *
     */
    private enum UrlCheckPermEnum {
        /**
         * Constant names must equal upper-cased form ids, since renaming one changes which form it
         * guards. Their messages come from getNoPermMes, which loads metadata and a permission
         * item each time a message is shown, in the current user's language.
         */
        HASPERM(true, () -> ""), NOPERM(false,
            () -> ResManager.loadKDString("当前用户不是全功能用户，无权访问。", "UrlCheckPermPlugin_0",
                "bos-permission-formplugin", new Object[0])), ONLYCOSMICHASPERM(false,
                    () -> ResManager.loadKDString("当前用户不是cosmic，无权访问。", "UrlCheckPermPlugin_1",
                        "bos-permission-formplugin", new Object[0])), PERM_USERROLE(
                            () -> PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                                "83bfebc8000037ac", "perm_role", "80513208000000ac"),
                            () -> getNoPermMes("perm_role", "80513208000000ac")), PERM_USERROLE_MULTYPE(
                                () -> PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                                    "83bfebc8000037ac", "perm_role", "80513208000000ac"),
                                () -> getNoPermMes("perm_role", "80513208000000ac")), PERM_ROLEPERM(
                                    () -> PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                                        "83bfebc8000037ac", "perm_role", "4715a0df000000ac"),
                                    () -> getNoPermMes("perm_role", "4715a0df000000ac")), PERM_ROLEDATAPERM(
                                        () -> PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                                            "83bfebc8000037ac", "perm_role", "4715a0df000000ac"),
                                        () -> getNoPermMes("perm_role", "4715a0df000000ac")), PERM_ROLEFIELDPERM(
                                            () -> PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                                                "83bfebc8000037ac", "perm_role", "4715a0df000000ac"),
                                            () -> getNoPermMes("perm_role", "4715a0df000000ac")), BOS_USERGROUP(
                                                () -> PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                                                    "83bfebc8000037ac", "bos_usrgrp", "47150e89000000ac"),
                                                () -> getNoPermMes("bos_usrgrp", "47150e89000000ac")), PERM_USERBIZROLE(
                                                    () -> PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                                                        "83bfebc8000037ac", "perm_busirole", "47150e89000000ac"),
                                                    () -> getNoPermMes("perm_busirole", "47150e89000000ac")),
        // 开发平台权限：拥有任一指定应用的权限即可访问
        PERM_PERMITEM(() -> PermissionServiceHelper.checkUserBizApp(RequestContext.get().getCurrUserId(),
            "0P81P2BMNRN+")
            || PermissionServiceHelper.checkUserBizApp(RequestContext.get().getCurrUserId(),
                "83bfebc800003dac"),
            () -> ResManager.loadKDString("当前用户没有“开发平台”的任意权限，无法访问。", "UrlCheckPermPlugin_2",
                "bos-permission-formplugin", new Object[0]));

        /**
         * For constants with a fixed answer: checkPerm returns hasPerm, so HASPERM always passes,
         * and NOPERM and ONLYCOSMICHASPERM always fail.
         */
        UrlCheckPermEnum(boolean hasPerm, Supplier<String> noPermMes) {
            this.hasPerm = hasPerm;
            this.permCheck = null;
            this.noPermMes = noPermMes;
        }

        /**
         * For constants backed by a live check; hasPerm is set to false and is not read while
         * permCheck is present.
         */
        UrlCheckPermEnum(BooleanSupplier permCheck, Supplier<String> noPermMes) {
            this.hasPerm = false;
            this.permCheck = permCheck;
            this.noPermMes = noPermMes;
        }

        /**
         * The supplier is called on every check, so each call asks PermissionServiceHelper again
         * and nothing is cached here.
         */
        private boolean checkPerm() {
            return permCheck != null ? permCheck.getAsBoolean() : hasPerm;
        }

        /**
         * Maps a list show parameter to the constant named by its upper-cased bill form id, for
         * example perm_roleperm to PERM_ROLEPERM. A form id with no such constant makes valueOf
         * throw, and that or any other exception yields HASPERM, as does a source that is not a
         * list.
         */
        static UrlCheckPermEnum returnEnumType(Object source) {
            try {
                if (source instanceof ListShowParameter) {
                    ListShowParameter listShowParameter = (ListShowParameter)source;
                    return valueOf(Strings.toUpperCase(listShowParameter.getBillFormId()));
                }

                return HASPERM;
            } catch (Exception e) {
                return HASPERM;
            }
        }

        static String getNoPermMes(String entNum, String permItemId) {
            // Either name stays an empty string when the entity metadata or the permission item is
            // not found, and the message is still built with the blank.
            String entName = "";
            String permItemName = "";
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
            if (dataEntityType != null) {
                entName = dataEntityType.getDisplayName().getLocaleValue();
            }
            DynamicObject permItem = BusinessDataServiceHelper.loadSingle(permItemId, "perm_permitem");
            if (permItem != null) {
                permItemName = permItem.getString("name");
            }
            // The entity name fills the first placeholder and the permission item name fills the
            // second.
            return ResManager.loadKDString("无“%s”的“%s”权限，请联系管理员。", "UserRolePlugin_0",
                "bos-permission-formplugin", new Object[] {entName, permItemName});
        }

        /**
         * hasPerm is the fixed answer, and permCheck is the live check that overrides it when set.
         * noPermMes builds the refusal text only when a message is needed.
         */
        private final boolean hasPerm;
        private final BooleanSupplier permCheck;
        private final Supplier<String> noPermMes;
    }

}
