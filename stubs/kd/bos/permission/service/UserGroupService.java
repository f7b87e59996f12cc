// Stand-in of the platform's kd.bos.permission.service.UserGroupService: user groups from the
// entity store. Groups are bos_usrgrp rows (number, name, "parent" group, "usrgrpstd" standard),
// standards perm_usergroupstandard rows, members bos_usergroupstaff rows (usergroup, user), group
// inheritance perm_usrgrp_inh rows (parent, children), sync rules perm_usrgrpsyncrule rows
// (usrgrp, org: the group's members are the enabled users of that department). On the group
// management page it keeps the tabs (one per standard, plus "searchresult" in search mode) and
// the page cache keys pageCache_selectedTab and pageCache_isSearchMode.
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.base.BaseShowParameter;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class UserGroupService {
    private static final String SEARCH_TAB = "searchresult";
    private static final String SELECTED_TAB = "pageCache_selectedTab";
    private static final String SEARCH_MODE = "pageCache_isSearchMode";

    public static void initTree(TreeView tree, String rootId) {
        initTree(tree, rootId, null, false);
    }

    public static void initTree(TreeView tree, String rootId, Long stdId) {
        initTree(tree, rootId, stdId, false);
    }

    /** The root "全部" with the groups of the standard (the default one when stdId is null) below. */
    public static void initTree(TreeView tree, String rootId, Long stdId, boolean expandAll) {
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", rootId, "全部");
        root.setIsOpened(true);
        tree.addNode(root);
        for (Object[] g : groupTree(stdId)) {
            DynamicObject group = (DynamicObject) g[0];
            TreeNode node = new TreeNode(g[1] == null ? rootId : g[1].toString(), group.getString("id"),
                group.getString("name"));
            node.setIsOpened(expandAll);
            tree.addNode(node);
        }
    }

    /** The groups of a standard (the default one when null), parents first, each with its parent's id or null. */
    private static List<Object[]> groupTree(Long stdId) {
        List<DynamicObject> groups = Host.get().store.find("bos_usrgrp",
            new QFilter("usrgrpstd", "=", stdId == null ? 1404221671421785088L : stdId));
        groups.sort(Comparator.comparing(g -> String.valueOf(g.get("number"))));
        Set<Object> ids = new HashSet<>();
        groups.forEach(g -> ids.add(g.getPkValue()));
        List<Object[]> result = new ArrayList<>();
        addChildren(result, groups, ids, null);
        return result;
    }

    private static void addChildren(List<Object[]> result, List<DynamicObject> groups, Set<Object> ids, Object parent) {
        for (DynamicObject g : groups) {
            Object p = ids.contains(g.get("parent_id")) ? g.get("parent_id") : null;
            if (parent == null ? p == null : parent.equals(p)) {
                result.add(new Object[] {g, p});
                addChildren(result, groups, ids, g.getPkValue());
            }
        }
    }

    public static Set<Long> getUsersIdByUsrGrpId(Long usrGrpId) {
        Set<Long> users = new TreeSet<>();
        for (DynamicObject staff : Host.get().store.find("bos_usergroupstaff", new QFilter("usergroup", "=", usrGrpId))) {
            users.add(staff.getLong("user_id"));
        }
        return users;
    }

    /** The users of the group and of its subgroups. */
    public static Set<Long> getAllUsersIdByUsrGrpId(Long usrGrpId) {
        Set<Long> users = getUsersIdByUsrGrpId(usrGrpId);
        for (DynamicObject child : Host.get().store.find("bos_usrgrp", new QFilter("parent", "=", usrGrpId))) {
            users.addAll(getAllUsersIdByUsrGrpId(child.getLong("id")));
        }
        return users;
    }

    public static Set<Long> getAllUsersIdByUsrGrpStdId(Long stdId) {
        Set<Long> users = new TreeSet<>();
        for (DynamicObject group : Host.get().store.find("bos_usrgrp", new QFilter("usrgrpstd", "=", stdId))) {
            users.addAll(getUsersIdByUsrGrpId(group.getLong("id")));
        }
        return users;
    }

    public static List<ComboItem> getAllUsrGrpStd() {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject std : Host.get().store.rows("perm_usergroupstandard")) {
            items.add(new ComboItem(new LocaleString(std.getString("name")), std.getString("id")));
        }
        return items;
    }

    /** Deletes the group with its inheritance and member rows. */
    public static void deleteUsrGrpRelatedData(Long usrGrpId) {
        DeleteServiceHelper.delete("perm_usrgrp_inh",
            new QFilter[] {new QFilter("parent", "=", usrGrpId).or(new QFilter("children", "=", usrGrpId))});
        DeleteServiceHelper.delete("bos_usergroupstaff", new QFilter[] {new QFilter("usergroup", "=", usrGrpId)});
        DeleteServiceHelper.delete("bos_usrgrp", new QFilter[] {new QFilter("id", "=", usrGrpId)});
    }

    /**
     * Makes the members of each group of the standards that has sync rules the rules' users; with
     * the permission log on, writes one log entry.
     */
    public static PermResult syncUserByUgstd(UgstdSyncUserParam param) {
        int synced = 0;
        List<String> changes = new ArrayList<>();
        for (Long stdId : param.getUgstdIds()) {
            for (DynamicObject group : Host.get().store.find("bos_usrgrp", new QFilter("usrgrpstd", "=", stdId))) {
                Set<Object> orgs = new HashSet<>();
                for (DynamicObject rule : Host.get().store.find("perm_usrgrpsyncrule", new QFilter("usrgrp", "=", group.getPkValue()))) {
                    orgs.add(rule.get("org_id"));
                }
                if (orgs.isEmpty()) {
                    continue;
                }
                Set<Long> target = new TreeSet<>();
                for (DynamicObject user : Host.get().store.find("bos_user", new QFilter("enable", "=", Boolean.TRUE))) {
                    for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                        if (orgs.contains(job.get("dpt_id"))) {
                            target.add(user.getLong("id"));
                        }
                    }
                }
                Set<Long> current = getUsersIdByUsrGrpId(group.getLong("id"));
                Set<Long> gone = new HashSet<>(current);
                gone.removeAll(target);
                target.removeAll(current);
                change(group.getLong("id"), gone, false, param.getFromType().name());
                change(group.getLong("id"), target, true, param.getFromType().name());
                changes.add("-" + group.getPkValue() + ":" + new TreeSet<>(gone) + ";+" + group.getPkValue() + ":" + target);
                synced++;
            }
        }
        if (synced > 0) {
            log(param.getPermLogReq(), changes);
        }
        return synced == 0 ? new PermResult(1, "该用户组分类下没有配置同步规则的用户组。") : new PermResult(0, "");
    }

    /** Adds and takes out members; with the permission log on, writes one log entry. */
    public static void userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqs, PermLogReq permLogReq) {
        List<String> changes = new ArrayList<>();
        for (UserGroupAssignUserReq req : reqs) {
            boolean add = req.getAssignMode() == AssignModEnum.ASSIGNMODE_INCREMENT;
            for (Map.Entry<Long, Set<Long>> e : req.getGroupUsers().entrySet()) {
                change(e.getKey(), e.getValue(), add, req.getFromType().name());
                changes.add((add ? "+" : "-") + e.getKey() + ":" + new TreeSet<>(e.getValue()));
            }
        }
        log(permLogReq, changes);
    }

    private static void log(PermLogReq permLogReq, List<String> changes) {
        if (Boolean.TRUE.equals(permLogReq.getSignPermLog()) && PermCommonUtil.isEnablePermLog()) {
            Map<String, Object> log = permLogReq.toLogMap();
            log.put("after_data", String.join(";", changes));
            List<Map<String, Object>> logs = new ArrayList<>();
            logs.add(log);
            BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), logs, true));
        }
    }

    private static void change(Long groupId, Set<Long> userIds, boolean add, String fromType) {
        DynamicObject group = Host.get().store.byId("bos_usrgrp", groupId);
        if (group == null) {
            throw new KDBizException("用户组不存在：" + groupId);
        }
        Set<Long> current = getUsersIdByUsrGrpId(groupId);
        for (Long userId : userIds) {
            if (!add) {
                Host.get().store.delete("bos_usergroupstaff", new QFilter("usergroup", "=", groupId),
                    new QFilter("user", "=", userId));
            } else if (!current.contains(userId)) {
                DynamicObject staff = new DynamicObject("bos_usergroupstaff");
                staff.set("usergroup", group);
                staff.set("user", Host.get().store.byId("bos_user", userId));
                staff.set("fromtype", fromType);
                Host.get().store.save(staff);
            }
        }
    }

    /** Rebuilds the tabs: one per standard, and the search tab in search mode; shows the selected. */
    public static void initTab(Tab tab, IFormView view) {
        Map<String, String> pages = tab.getPages();
        pages.clear();
        for (DynamicObject std : Host.get().store.rows("perm_usergroupstandard")) {
            pages.put(std.getString("id"), std.getString("name"));
        }
        if (view.getPageCache().get(SEARCH_MODE) != null) {
            pages.put(SEARCH_TAB, "搜索结果");
        }
        String selected = view.getPageCache().get(SELECTED_TAB);
        if (!pages.containsKey(selected)) {
            selected = pages.isEmpty() ? null : pages.keySet().iterator().next();
        }
        tab.selectTab(selected);
        if (selected != null) {
            tabSelected(selected, view, view.getModel());
        }
    }

    /** Fills the group grid "treeentryentity" (id, pid, usrgrp) with the tab's groups. */
    public static void tabSelected(String tabKey, IFormView view, IDataModel model) {
        view.getPageCache().put(SELECTED_TAB, tabKey);
        TableValueSetter vs = new TableValueSetter("id", "pid", "usrgrp");
        if (SEARCH_TAB.equals(tabKey)) {
            String ids = view.getPageCache().get("pageCache_searchResultIds");
            for (Object id : ids == null ? List.of() : JSON.parseArray(ids)) {
                long groupId = ((Number) id).longValue();
                vs.addRow(groupId, 0L, groupId);
            }
        } else {
            for (Object[] g : groupTree(Long.valueOf(tabKey))) {
                long groupId = ((DynamicObject) g[0]).getLong("id");
                vs.addRow(groupId, g[1] == null ? 0L : g[1], groupId);
            }
        }
        model.beginInit();
        model.deleteEntryData("treeentryentity");
        ((AbstractFormDataModel) model).batchCreateNewEntryRow("treeentryentity", vs);
        model.endInit();
        view.updateView("treeentryentity");
    }

    public static void addSearchTab(Tab tab, IFormView view) {
        view.getPageCache().put(SEARCH_MODE, "1");
        tab.getPages().put(SEARCH_TAB, "搜索结果");
        tab.selectTab(SEARCH_TAB);
    }

    public static void exitSearchMode(Tab tab, IFormView view) {
        view.getPageCache().remove(SEARCH_MODE);
        view.getPageCache().remove("pageCache_searchResultIds");
        tab.getPages().remove(SEARCH_TAB);
        if (SEARCH_TAB.equals(tab.getCurrentTab())) {
            initTab(tab, view);
        }
    }

    /** Opens the group of the row for editing. */
    public static void hyperLinkClick(int row, IFormView view, TreeEntryGrid grid, CloseCallBack closeCallBack) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("bos_usrgrp");
        p.setPkId(grid.getEntryData().getDataEntitys()[row].getPkValue());
        p.setStatus(OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setCloseCallBack(closeCallBack);
        view.showForm(p);
    }
}
