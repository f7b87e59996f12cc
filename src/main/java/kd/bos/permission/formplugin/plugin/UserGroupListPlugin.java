package kd.bos.permission.formplugin.plugin;

import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 用户组列表插件
 */
public class UserGroupListPlugin extends AbstractTreeListPlugin {
}
