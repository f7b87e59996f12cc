/*
 * Form-side plugin for the business-role permission report. It sets which report columns can be
 * sorted and filtered, and wires the cloud, app and object-type pickers so each narrows the next.
 * It also blocks a query when no business role is chosen. registerListener runs initF7 and then
 * adds this plugin as a before-F7 listener on the object-type and business-role pickers, and
 * beforeF7Select turns off filter-on-click in the list each of those pickers opens.
 */
package kd.bos.permission.formplugin.query;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;


public class BizRolePermissionFormRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener{
    /**
     * Resource project name passed to ResManager when the localized error text is loaded.
     */
    public final static String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        super.setSortAndFilter(list);
        // Every column except the six listed identifier and name columns becomes sortable and
        // filterable; those six keep whatever super.setSortAndFilter gave them.
        for (SortAndFilterEvent event : list) {
        	if(event.getColumnName().equals("bizroleid")||event.getColumnName().equals("bizrolename")||event.getColumnName().equals("orgid")
        			||event.getColumnName().equals("orgname")||event.getColumnName().equals("entitytype")||event.getColumnName().equals("permitemid")){
        		continue;
        	}
            event.setSort(true);
            event.setFilter(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.initF7();
        BasedataEdit objectTypes = this.getView().getControl("objecttypes");
        BasedataEdit bizrole = this.getView().getControl("selectbizrole");
        objectTypes.addBeforeF7SelectListener(this);
        bizrole.addBeforeF7SelectListener(this);
    }

    private void initF7() {
        BasedataEdit cloudF7 = this.getControl("cloudfilter");
        PermQueryReportUtil.setCloudFilterForStdBlackList(cloudF7);

        // The order of setup matters: the app picker filters on the value of cloudfilter and the
        // object-type picker on apps, so a chosen cloud narrows the apps and a chosen app narrows
        // the object types.
        BasedataEdit appF7 = this.getControl("apps");
        PermQueryReportUtil.setAppFilter(appF7, this.getModel(), "cloudfilter");

        BasedataEdit objectTypeCtrl = this.getControl("objecttypes");
        PermQueryReportUtil.setBizObjectFilter(objectTypeCtrl, this.getModel(), "apps");
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection bizRoles = filter.getDynamicObjectCollection("selectbizrole");
        // Only a null collection is rejected; the data plugin's query also returns null when there
        // are no roles, so this check stops the report before that happens.
        if (bizRoles == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("查询条件“业务角色”不能为空。", "BizRolePermissionFormRpt_0", SYSTEM_TYPE));
            return false;
        }
        return true;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

	@Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setF7ClickByFilter(false);
    }
}
