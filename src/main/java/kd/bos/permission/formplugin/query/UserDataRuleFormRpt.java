/*
 * Extends the user permission report so that it lists data rules in a form people can read. When
 * the report opens, the users filter defaults to the signed-in user and an entry is logged, and a
 * query is accepted only if at least one user is chosen. Each row passes through dataHandle both
 * when it is packaged for display and before export, so the screen and the exported file show the
 * same text. dataHandle turns the raw property key into the property's display name, and turns a
 * serialized filter condition into a filter script.
 */
package kd.bos.permission.formplugin.query;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.permission.formplugin.constant.form.QueryPermReportConst;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

public class UserDataRuleFormRpt extends UserPermissionFormRpt{

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);

        // The session user id is a string and is parsed to a long, and the users field is given an
        // array of ids that holds one entry.
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        Object[] user = new Object[]{curUserId};
        getModel().setValue("users",user);

        PermQueryReportUtil.writeLog("83bfebc8000037ac", "perm_datarule_report", QueryPermReportConst.getOP_NAME_LOGIN(), QueryPermReportConst.getOP_DESC_LOGINSUCCESS());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection users = filter.getDynamicObjectCollection("users");
        // A query is rejected only when the user filter is missing or empty.
        if (users == null || users.isEmpty()) {
            getView().showErrorNotification(
                    ResManager.loadKDString("查询条件“用户”不能为空。", "UserPermissionFormRpt_1",
                            "bos-permission-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        dataHandle(rowData);
    }

    /**
     * Rewrites the row in place. A propkey of "-" or one without exactly one comma stays as it is,
     * and the datarule stays as stored unless it is non-empty JSON containing "filterRow" and an
     * entity number is known.
     */
    private void dataHandle(DynamicObject rowData) {
        DynamicObject entity = (DynamicObject) rowData.get("objtype");
        String entityNum = "";
        if (entity != null) {
            entityNum = entity.getString("number");
        }

        String propkey = rowData.getString("propkey");
        if (!"-".equals(propkey)) {
            String[] split = propkey.split(",");
            if (split.length == 2) {
                // The display name is looked up on the objtype entity before entityNum is
                // reassigned. For propkey "orderform,amount", "amount" is resolved against
                // objtype, and the datarule is then built against "orderform".
                String propKeyName = getPropKeyName(entityNum, split[1]);
                entityNum = split[0];
                rowData.set("propkey", propKeyName);
            }
        }

        String dataRuleJson = rowData.getString("datarule");
        if ((StringUtils.isNotEmpty(dataRuleJson)) && (StringUtils.isNotEmpty(entityNum))
                && (dataRuleJson.contains("filterRow"))) {
            // The rule is deserialized, bound to the entity metadata and given time and user
            // services before it is built. Only the second element of the script array is kept,
            // and an empty result leaves the JSON in the row.
            FilterCondition condition = SerializationUtils.fromJsonString(dataRuleJson, FilterCondition.class);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
            FilterBuilder builder = new FilterBuilder(entityType, condition);
            builder.setTimeService(new TimeService());
            builder.setUserService(new UserService());
            builder.buildFilter();
            String dataRule = builder.buildFilterScript()[1];
            if (StringUtils.isNotEmpty(dataRule)) {
                rowData.set("datarule", dataRule);
            }
        }
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);

        // Export data does not pass through packageData, so each exported row is rewritten here.
        for (DynamicObject rowData : data) {
            dataHandle(rowData);
        }
    }

    /**
     * Falls back to the raw key when the entity, the property or its display name is missing, so a
     * row always keeps some text.
     */
    private String getPropKeyName(String entNum, String propKey) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
        if (dataEntityType == null) {
            return propKey;
        }
        DynamicProperty property = dataEntityType.getProperty(propKey);
        if (property == null) {
            return propKey;
        }
        LocaleString displayName = property.getDisplayName();
        if (displayName == null) {
            return propKey;
        }
        return displayName.toString();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册云、应用、对象类型、用户的F7过滤条件
        BasedataEdit cloudF7 = getControl("cloudfilter");
        BasedataEdit appF7 = getControl("apps");
        BasedataEdit objectTypeCtrl = getControl("objecttypes");
        BasedataEdit userF7 = getControl("users");
        // The four controls are passed together so the helper can link their F7 filters against
        // the current model.
        PermQueryReportUtil.addF7Filter(cloudF7, appF7, objectTypeCtrl, userF7, getModel());
    }
}
