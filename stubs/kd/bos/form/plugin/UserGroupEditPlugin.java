// Stand-in of the platform's plugin of the group form bos_usrgrp: a new group takes its parent and standard.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class UserGroupEditPlugin extends AbstractFormPlugin {
    /** Without a standard, the parent's; without a parent either, the default standard. */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (getModel().getDataEntity().getPkValue() != null) {
            return;
        }
        Object std = getView().getFormShowParameter().getCustomParam("FormShowParameter_usrGrpStd");
        getModel().setValue("parent", getView().getFormShowParameter().getCustomParam("FormShowParameter_parentGroup"));
        DynamicObject parent = getModel().getDataEntity().getDynamicObject("parent");
        getModel().setValue("usrgrpstd", std != null ? std : parent != null ? parent.get("usrgrpstd_id") : 1404221671421785088L);
    }
}
