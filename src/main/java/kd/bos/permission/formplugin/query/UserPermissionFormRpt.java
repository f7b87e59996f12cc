/*
 * Drives the filter panel and validation of the user permission report. initialize sets the entity
 * type of the selectdimtype field. registerListener installs the F7 filters and the objecttypes
 * selection listener. afterCreateNewData fills the dimension-type combo from the permission
 * control-type tables and sets the default dimension type, organization and user. propertyChanged
 * switches between the organization F7 and the generic dimension F7 when the dimension type
 * changes. Before a query runs, verifyQuery requires users and removes full-function users from
 * the filter; initDefaultQueryParam resets users and logs the access.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.QueryPermReportConst;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 用户权限查询报表的基础功能：过滤
 */
public class UserPermissionFormRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only to record dimension types whose entity metadata cannot be loaded.
     */
    private static final Log logger = LogFactory.getLog(UserPermissionFormRpt.class);

    // 运行时缓存，记录要查询权限的实体
    public static final String PGCACHEKEY_HASRIGHT_ENTNUMS = "PGCACHE_HASRIGHT_ENTNUMS";

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        super.setSortAndFilter(list);
        // 过虑枚举
        for (SortAndFilterEvent event : list) {
            // The listed columns are skipped and keep the parent's settings; every other column
            // gets sorting and filtering enabled.
            if(event.getColumnName().equals("objtype")
                    || event.getColumnName().equals("permitemid")
                    || event.getColumnName().equals("userid")
                    || event.getColumnName().equals("worknumber")
                    || event.getColumnName().equals("isenabled")
                    || event.getColumnName().equals("islocked")
                    ){
                continue;
            }
            event.setSort(true);
            event.setFilter(true);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        if(PermFormCommonUtil.isSingleOrg()){
            this.getView().setVisible(Boolean.FALSE, new String[]{"orgs"});
        }

        //初始化F7组合
        ItemClassTypeEdit selectDimTypeEdit = this.<ItemClassTypeEdit>getControl("selectdimtype");

        // Joins the localized name table to the control-type table for the current language, which
        // is bound as a parameter, and yields localized name to business object id.
        StringBuilder sql = new StringBuilder("select a.fname as name,b.fbizobjectid as id from t_perm_ctrltype_l a ");
        sql.append("join t_perm_ctrltype b on a.fid=b.fid ").append("where a.flocaleid = ? ");
        Object[] params = new Object[] {RequestContext.get().getLang().name()};
        Map<String, String> map = DB.query(DBRoute.permission, sql.toString(), params, resultSet -> {
            // Keyed by localized name, so when two types share a name, the later row overwrites
            // the earlier one.
            Map<String, String> result = new HashMap<>(8);
            while (resultSet.next()) {
                String name = resultSet.getString("name");
                String number = resultSet.getString("id");
                // These two ids are never offered as dimension types.
                if("bos_objecttype".equals(number) || "epm_model".equals(number)){
                    continue;
                }
                result.put(name, number);
            }
            return result;
        });

        // 最后的结果只展示存在的维度
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, String> entry = iterator.next();
            String entNum = entry.getValue();
            MainEntityType dataEntityType = null;
            boolean occurException = false;
            try {
                dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
            }catch (Exception e2){
                //实体不存在
                logger.info("Perm DimType " + entNum + " Not Found ");
                occurException = true;
            }
            if (occurException || dataEntityType == null) {
                iterator.remove();
            }


        }

        // Each item uses the entity number as both id and value, with the localized name as
        // caption; the order follows HashMap iteration, not the names.
        List<ComboItem> propertyItems = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setId(entry.getValue());
            comboItem.setValue(entry.getValue());
            comboItem.setCaption(new LocaleString(entry.getKey()));

            propertyItems.add(comboItem);
        }

        selectDimTypeEdit.setComboItems(propertyItems);
        //默认值为组织维度
        this.getModel().setValue("selectdimtype", "bos_org");
        this.getView().setVisible(Boolean.FALSE, new String[]{"dims"});
        this.getView().setVisible(!PermFormCommonUtil.isSingleOrg(), new String[]{"orgs"});

        // 默认设置值
        long curOrg = RequestContext.get().getOrgId();
        Object[] org = new Object[] {curOrg};
        this.getModel().setValue("orgs", org);

        // 查询当前用户
        long curUserId = RequestContext.get().getCurrUserId();
        Object[] user = new Object[] {curUserId};
        this.getModel().setValue("users", user);
    }

    /**
     * 注册表单事件，所有事件监听在此统一注册
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.initF7();

        //需要在registerListener中添加监听器
        BasedataEdit edit = this.getView().getControl("objecttypes");
        // The BeforeF7Select listener has to be attached during registration so that
        // beforeF7Select runs for the objecttypes F7.
        edit.addBeforeF7SelectListener(this);
    }

    /**
     * 插件初始化方法，界面数据模型未初始化，所有平台数据都不允许操作
     */
    @Override
    public void initialize() {
        super.initialize();

        String selectDimType = "";
        try {
            // Reading the model can throw this early because the data model is not initialized
            // yet; the catch then falls back to bos_org.
            selectDimType = (String) this.getModel().getValue("selectdimtype");
        }catch (Exception e){
            // 默认组织
            selectDimType="bos_org";
        }

        //设定选择维度属性
        ItemClassTypeProp dimTypeProp  = (ItemClassTypeProp) this.getModel().getProperty("selectdimtype");
        //获取要查询的维度实体
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(selectDimType);
        // Gives the selectdimtype item-class field the entity type of the chosen dimension as its
        // starting item type.
        dimTypeProp.setItemType(mainEntityType);
    }
    /**
     * 初始化F7过滤条件
     */
    private void initF7() {
        //初始化设置F7显示标准（新版F7）
        BasedataEdit cloudF7 = this.getControl("cloudfilter");
        BasedataEdit appF7 = this.getControl("apps");
        BasedataEdit objectTypeCtrl = this.getControl("objecttypes");
        BasedataEdit userF7 = this.getControl("users");
        PermQueryReportUtil.addF7Filter(cloudF7, appF7, objectTypeCtrl, userF7, getModel());
    }

    /**
     * 初始化参数，包含默认过滤条件和显示字段
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // 查询当前用户
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        Object[] user = new Object[] {curUserId};
        this.getModel().setValue("users", user);

        //  记录访问日志
        PermQueryReportUtil.writeLog("83bfebc8000037ac", "userspermreport", QueryPermReportConst.getOP_NAME_LOGIN(), QueryPermReportConst.getOP_DESC_LOGINSUCCESS());
    }

    /**
     * Reacts only to selectdimtype and reads the new value from the first entry of the change set.
     */
    public void propertyChanged(PropertyChangedArgs e){
        String propName = e.getProperty().getName();

        if(propName.equals("selectdimtype")){

            Object newValue = e.getChangeSet()[0].getNewValue();

            // Organization dimension: dims is reset to 0L and hidden, and orgs is shown unless
            // single-org and refilled with the current org.
            if("bos_org".equals(newValue)){
                // 组织维度：显示组织F7并默认当前组织
                long curOrg = RequestContext.get().getOrgId();
                Object[] org = new Object[] {curOrg};
                this.getView().setVisible(!PermFormCommonUtil.isSingleOrg(), new String[]{"orgs"});
                this.getModel().setValue("dims", 0L);
                this.getView().setVisible(Boolean.FALSE, new String[]{"dims"});
                this.getModel().setValue("orgs", org);

            }else{
                // 需要根据维度名展示F7控件
                String dimTypeName = PermCommonUtil.getDimTypeName((String) newValue);
                Map<String, Object> captionInfo = new HashMap<>(1);
                captionInfo.put("caption", new LocaleString(dimTypeName));
                this.getView().updateControlMetadata("dims", captionInfo);
                // 清空组织F7
                this.getModel().setValue("orgs", null);

                // 显示维度F7，隐藏组织F7
                this.getView().setVisible(Boolean.TRUE, new String[]{"dims"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"orgs"});
            }
        }
    }



    /**
     * 校验查询参数是否合法，子类可继承重写自己的校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection users = filter.getDynamicObjectCollection("users");
        if(users == null || users.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("查询条件“用户”不能为空。", "UserPermissionFormRpt_1", "bos-permission-formplugin", new Object[0]));
            return false;
        }
        StringBuilder sb = new StringBuilder();
        // Iterator.remove takes full-function users out of the filter's own collection, so the
        // query proceeds only for the rest.
        Iterator<DynamicObject> iterator = users.iterator();
        while (iterator.hasNext()) {
            DynamicObject selectedUser = iterator.next();
            long userId = selectedUser.getLong("id");
            boolean superUser = SuperUserCache.isSuperUser(userId);
            if(superUser){
                sb.append( selectedUser.getString("name")).append(',');
                iterator.remove();
            }
        }
        if(sb.length() > 0){
            // Drops the trailing comma from the joined names.
            sb.deleteCharAt(sb.length()-1);
            // If every selected user was removed, the query is stopped.
            if(users.size() == 0){//说明所筛选的用户都是全功能用户
                this.getView().showMessage(ResManager.loadKDString("该用户为“全功能用户”，拥有全部权限（除“管理员专用功能”之外）。"
                        , "UserPermissionFormRpt_2", "bos-permission-formplugin", new Object[0]));
                return false;
            }
            this.getView().showMessage(ResManager.loadResFormat("选中用户包含全功能用户[%1]，拥有全部权限（除管理员专用功能），已跳过查询。"
                    , "UserPermissionFormRpt_3", "bos-permission-formplugin", new Object[]{sb.toString()}));
            return true;
        }
        return true;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        // Only delegates to the parent.
        super.preOpenForm(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //默认条件是单据字段是不显示的。所以需要另外设置
        ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setF7ClickByFilter(false);

    }
}
