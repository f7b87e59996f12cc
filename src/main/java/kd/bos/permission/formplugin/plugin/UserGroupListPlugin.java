package kd.bos.permission.formplugin.plugin;

import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 用户组列表插件（旧版，已由 UserGroupListNewPlugin 取代；仅其类作日志名使用）
 */
public class UserGroupListPlugin extends AbstractTreeListPlugin {
}
