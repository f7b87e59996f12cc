/*
 * Backs a per-user field permission report on top of the user permission report plugin. It keeps
 * the parent's filter panel and defaults, sets the users filter to the current user, and writes an
 * access log entry. A query needs only a non-empty user list. Each result row, both when the
 * server packages it and before export, has its control-field id swapped for the field's display
 * name through the shared dataHandle step.
 */
package kd.bos.permission.formplugin.query;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.formplugin.constant.form.QueryPermReportConst;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.util.StringUtils;

public class UserFieldPermFormRpt extends UserPermissionFormRpt {

    /**
     * 初始化参数，包含默认过滤条件和显示字段
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        // The parent defaults run first, so the users value set below replaces whatever the parent
        // put there; Long.parseLong throws NumberFormatException if the context's user id string
        // is not numeric.
        super.initDefaultQueryParam(queryParam);
        // 查询当前用户
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        Object[] user = new Object[] {curUserId};
        this.getModel().setValue("users", user);

        //  记录访问日志
        PermQueryReportUtil.writeLog("83bfebc8000037ac", "perm_fieldperm_report", QueryPermReportConst.getOP_NAME_LOGIN(), QueryPermReportConst.getOP_DESC_LOGINSUCCESS());
    }

    /**
     * 校验查询参数是否合法，子类可继承重写自己的校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection users = filter.getDynamicObjectCollection("users");
        // Unlike the parent, full-function users are not filtered out here, so any non-empty user
        // collection passes.
        if(users == null || users.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("查询条件“用户”不能为空。", "UserPermissionFormRpt_1", "bos-permission-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 处理服务器端查询的原始结果集，一行数据触发一次事件
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // packageData fires once per row, and dataHandle changes that row object in place.
        DynamicObject rowData = e.getRowData();
        this.dataHandle(rowData);
    }

    /**
     * Gets the entity number from the row's objtype reference and the id from ctrlfield. It loads
     * that entity's metadata and scans the parsed property maps for the first whose field_id
     * equals the id, then writes that map's field_name into ctrlField. For example, ctrlfield
     * "amount" with a map {field_id=amount, field_name=Amount} sets ctrlField to "Amount". If
     * nothing matches, the row is left unchanged.
     */
    private void dataHandle(DynamicObject rowData) {
        DynamicObject entity = rowData.getDynamicObject("objtype");
        // Stays empty when objtype is null, which makes the check below skip the metadata lookup.
        String entityNum = "";
        if(entity != null){
            entityNum = entity.getString("number");
        }
        String ctrlField = rowData.getString("ctrlfield");
        if(StringUtils.isNotEmpty(ctrlField) && StringUtils.isNotEmpty(entityNum)){
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
            List<Map<String, String>> maps = new ChoiceFieldPageCustomQuery().parseProperty(entityType);
            for(Map<String, String> map : maps){
                String key = map.get("field_id");
                if(ctrlField.equals(key)){
                    String fieldName = map.get("field_name");
                    rowData.set("ctrlField", fieldName);
                    break;
                }
            }
        }
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
                                     NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        // Export rows are run through the same translation after the parent's processing, so
        // exported data gets the resolved field names too.
        for(DynamicObject rowData : data){
            this.dataHandle(rowData);
        }
    }

    /**
     * 注册表单事件，所有事件监听在此统一注册
     */
    @Override
    public void registerListener(EventObject e) {
        // The parent's registerListener already calls initF7, which installs the same four F7
        // filters, so addF7Filter runs a second time here.
        super.registerListener(e);

        //初始化设置F7显示标准（新版F7）
        BasedataEdit cloudF7 = this.getControl("cloudfilter");
        BasedataEdit appF7 = this.getControl("apps");
        BasedataEdit objectTypeCtrl = this.getControl("objecttypes");
        BasedataEdit userF7 = this.getControl("users");
        PermQueryReportUtil.addF7Filter(cloudF7, appF7, objectTypeCtrl, userF7, getModel());
    }
}
