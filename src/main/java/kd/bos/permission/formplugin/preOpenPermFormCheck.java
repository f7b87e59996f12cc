/*
 * A default method lets two cases through and hands every other user to showMesIfUserIsNotAdmin.
 */
package kd.bos.permission.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * 权限表单打开前的公共校验
 */
public interface preOpenPermFormCheck {

    /**
     * 打开权限表单前校验：特殊用户参数直接放行，cosmic用户放行，其他非管理员用户不能打开
     */
    default void preOpenPermForm(PreOpenFormEventArgs e) {
        // The parameter must equal the string "true"; a Boolean true value does not match this
        // check.
        if ("true".equals(e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"))) {
            return;
        }
        if (PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId())) {
            return;
        }
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }
}
