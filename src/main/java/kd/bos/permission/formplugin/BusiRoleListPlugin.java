/*
 * Runs the business-role list page. It filters rows by the current user's types and opens the role
 * edit form and the user or user-group assignment forms as main tabs. It also removes a role's
 * relation rows once the role is deleted. Each child tab it opens is recorded as a JSON set of
 * page ids in the page cache, and beforeClosed blocks closing the list while any of those views is
 * still open. A delete works in two phases that share instance fields: beforeDoOperation snapshots
 * the selected roles into parallel lists, and afterDoOperation cleans up and logs only the roles
 * whose deletion succeeded.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.enumeration.OperationTypeEnum;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/*
 * 业务角色管理列表页面
 */
public class BusiRoleListPlugin extends AbstractListPlugin implements RowClickEventListener{
	/**
	 * Resource project name passed to every ResManager.loadKDString call here, so the localized
	 * messages resolve against this module's resources.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static Log logger = LogFactory.getLog(BusiRoleListPlugin.class);

    /*
     * 待操作单据
     */
    public static final String BIZROLEASSIGNUSER = "perm_bizroleassignuser"; 
    
    public static final String BIZROLEASSIGNUSRGRP = "perm_bizroleassignusrgrp";
    
    /**
     * Custom parameter key; when the list's show parameter carries a value under it, that value
     * replaces the form id used to open a role for editing.
     */
    public static final String FSP_BIZROLE_EDIT_FORMNUM = "formShowParm_BizRoleEditFormNum";
    
    /*
     * 按钮
     */
    public static final String BTN_NEW = "tblnew";  
    
    /*
     * 分配用户按钮
     */
    public static final String BTN_ASSIGNUSER = "tblassignuser";
    
    /*
     * 分配用户组按钮
     */
    public static final String BTN_ASSIGNUSRGRP = "tblassignusrgrp";
    
    /*
     * 回调时使用
     */
    public static final String CLOSECALLBACK_EDIT = "closeEditForm";
    
    /**
     * Key of the list control whose selection feeds the assign forms and which is refreshed when
     * they close.
     */
    public static final String BILLLIST = "billlistap";
    
    /**
     * Control-type number resolved once in initialize. getCtrlTypeEntityNum reads it, so it must
     * be assigned before that method runs.
     */
    private String curCtrlType = "";
    
    private String curCtrlTypeEntNum = "";
    
    public static final String PROP_DIM_ENTITYNUM = "dimentitynum";
    
    /*
     * 参数设置 - 日志
     */
    private EnumPermBusiType enumBusiType = null;
    
    /**
     * Together with enumBusiType, set by beforeDoOperation on a delete and copied unchanged into
     * every log record that ready2PermLog writes.
     */
    private String busiFrom = "";
    
    /**
     * The id, number, name and preData lists are parallel: index i in each describes the same
     * selected role. ready2PermLog relies on this when it picks out the rows of roles that were
     * actually deleted.
     */
    private List<Long> logRoleIdList = null;
    
    private List<String> logRoleNumberList = null;
    
    private List<String> logRoleNameList = null;
    
    /**
     * Before-image of each role, captured while the role still exists so it can be paired with the
     * after-image taken once the delete has succeeded.
     */
    private List<String> preDataList = null;
    
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Copies the list's own custom parameters into the form being opened, for example the
        // dimension, so the edit page sees them. Keys that already exist are overwritten by the
        // list's values.
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Map<String, Object> originalCustParams = getView().getFormShowParameter().getCustomParams();
        customParams.putAll(originalCustParams);
        
        // When a custom edit form is configured, the bill opens in that form instead of the
        // default one.
        String customBizRoleEditFormNum=getBizRoleEditFormNum();
        if(StringUtils.isNotEmpty(customBizRoleEditFormNum)){
        	e.getParameter().setFormId(customBizRoleEditFormNum);
        }
        
        //记录请求子页面
        String pkValue = String.valueOf(getFocusRowPkId());
        // Child page id in the form listPageId_perm_busirole_pk; for example, list page P1 and row
        // 42 give P1_perm_busirole_42. It is recorded only when no view with that id is open yet,
        // so beforeClosed can later find the tab.
        String pageId = getView().getPageId()+"_perm_busirole_"+pkValue;
        IFormView iFormView = getView().getView(pageId);

        if (iFormView == null) {
            recordOpenedChildPage(pageId);
        }
    }
    
    /**
     * Checks run in a fixed order: the special-user flag skips everything, a non-empty unable-info
     * message cancels the open and shows that text, and otherwise the admin check applies.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) 
    {
        super.preOpenForm(e);

        FormShowParameter fsp = e.getFormShowParameter();
        String showFormSpecial = fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            //为特殊用户执行的操作展示页面
            return;
        }
        
        String unableShowInfo = fsp.getCustomParam("formShowParm_show_unableInfo");
        //提示不能打开页面信息
        if(StringUtils.isNotEmpty(unableShowInfo)){
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        // The cast assumes this form is always opened as a list. Lookup (selection) mode skips the
        // admin check.
        ListShowParameter lsp = (ListShowParameter) fsp;
        if (!lsp.isLookUp()) {
            PermCommonUtil.showMesIfUserIsNotAdmin(e);
        }
    }
    
    
    /**
     * Resolves the control type before its entity number because getCtrlTypeEntityNum looks up the
     * entity by curCtrlType.
     */
    @Override
    public void initialize() {
        super.initialize();
        curCtrlType=getCtrlType();
        curCtrlTypeEntNum=getCtrlTypeEntityNum();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Each assign button opens the same flow; only the target form id differs.
        switch (itemKey) {
            case BTN_ASSIGNUSER:
                showBizRoleAssignUser(BIZROLEASSIGNUSER);
                break;
            case BTN_ASSIGNUSRGRP:
                showBizRoleAssignUser(BIZROLEASSIGNUSRGRP);
                break;
            default:
                break;
        }
    }
    

    @SuppressWarnings("unchecked")
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A close whose source mentions switchbizrole skips the open-child check entirely.
        String source = e.getSource().toString();
        if (source.contains("switchbizrole")) {
            return;
        }
        String childPageSetJson = getPageCache().get("childPageSet");
        if (StringUtils.isNotEmpty(childPageSetJson)) {
            Set<String> childPageSet = JSON.parseObject(childPageSetJson, Set.class);

            // The first recorded child that still has a live view cancels the close and shows a
            // message. Ids whose views are already closed are simply passed over, even though they
            // stay in the set.
            for (String childPageId : childPageSet) {
                IFormView view = getView().getView(childPageId);
                if ( view != null) {
                    getView().showMessage(ResManager.loadKDString("当前存在未关闭的“业务角色”编辑页签或“分配用户”页签，请先关闭", "BizRoleListPlugin_5", SYSTEM_TYPE, new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    
    /**
     * Does nothing when no row is selected and shows a tip when more than one is selected. Exactly
     * one selected role is passed to the assign form as "id", with FromList set to "true".
     */
    private void showBizRoleAssignUser(String formId) {
        BillList billList = this.getControl(BILLLIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        
        if((selectedRows!=null)&&!selectedRows.isEmpty()){
        	if(selectedRows.size()>1){
        		this.getView().showTipNotification(ResManager.loadKDString("只能选择一个业务角色。", "BizRoleListPlugin_1", SYSTEM_TYPE,
                new Object[0]));
        		return;
        	}
        	 
            Map<String, Object> param = new HashMap<String, Object>();
            Long bizroleId=(Long) selectedRows.get(0).getPrimaryKeyValue();
            param.put("id",bizroleId);
            param.put("FromList","true");
            
            showForm(formId, param, new CloseCallBack(this, CLOSECALLBACK_EDIT));
        }
        
    }
    
    /**
     * Refreshes the list after an assign form closes, so changes made there show up in the list.
     */
    public void closedCallBack(ClosedCallBackEvent e){
      if(e.getActionId().equals(CLOSECALLBACK_EDIT)){
          BillList billList = this.getControl(BILLLIST);
          billList.refresh();
      }
    }
    
    /**
     * Opens formId as a main tab for the role in params. A tab that is already open is brought to
     * the front instead of being opened again, and a role locked elsewhere is opened read-only.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack) {
        if (params == null) {
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        IFormView fv=null;
        
        // The page id is built from role, form and list page, for example
        // 42-perm_bizroleassignuser-P1. Because it is deterministic, a second click on the same
        // role and form finds the existing view.
        String bizRoleId= params.get("id").toString();
        String newPageId=bizRoleId+"-"+formId+"-"+getView().getPageId();
        fsp.setPageId(newPageId);
        fv=getView().getView(newPageId);
        
       
        if(fv!=null){
       	   // 页签存在
       	   Tab tab=(Tab) getView().getParentView().getControl("_submaintab_");

       	   if(tab!=null){
       		   tab.activeTab(newPageId);
       		   getView().sendFormAction(getView().getParentView());
       	   }else{
       		   tab=(Tab) getView().getParentView().getParentView().getControl("_submaintab_");

           	   if(tab!=null){
           		   tab.activeTab(newPageId);
           		   getView().sendFormAction(getView().getParentView().getParentView());
           	   }
       	   }
           return;
        }
        
        StringBuilder sbErrorInfo = new StringBuilder();
        // Each assign form uses its own mutex operation key, so a user assignment and a user-group
        // assignment on the same role lock separately.
        String opkey ;
        if(formId.equals(BIZROLEASSIGNUSER)){
        	opkey="donothing_bizroleassignuser";
        }else{
        	opkey="donothing_bizroleassignusrgrp";
        }
        
        // When the lock on this role is not granted, the error text is shown and the form still
        // opens, but in VIEW status; otherwise it opens in EDIT status.
        boolean require = MutexHelper.require("perm_busirole", bizRoleId, opkey, sbErrorInfo);
        if(!require){
        	 getView().showMessage(sbErrorInfo.toString()); 
             fsp.setStatus(OperationStatus.VIEW);
        }else{
        	fsp.setStatus(OperationStatus.EDIT);
        }
        
        // Recorded before showing the form so beforeClosed on the list knows about this tab.
        recordOpenedChildPage(newPageId);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(formId);

        //传入自定义参数
        fsp.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        fsp.getCustomParams().putAll(params);

        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }

        getView().showForm(fsp);
    }
    
    public void setFilter(SetFilterEvent e) {
        QFilter resultFilter = null;
        // 过滤能够使用业务角色管理
        String curUserType = RequestContext.get().getUserType();
        List<String> userTypeList = new ArrayList<>();
        if (StringUtils.isNotEmpty(curUserType)) {
            String[] userTypes = curUserType.split(",");
            for (String userType : userTypes) {
                if (!StringUtils.isEmpty(userType)) {
                    // 用户类型7需过滤掉
                    if (!"7".equals(userType)) {
                        userType = userType.trim();
                        userTypeList.add(userType);
                    }
                }
            }
        }
        if (userTypeList != null && !userTypeList.isEmpty()) {
            QFilter userTypeFilter = null;
            for (String userType : userTypeList) {
                if (userTypeFilter == null) {
                    // Four patterns match a stored comma list that contains the type in the
                    // middle, as the whole value, at the end or at the start. For type 1 they
                    // match "3,1,5", "1", "3,1" and "1,4", but not "11" or "12,4". The patterns
                    // for each type are OR-ed onto the previous ones.
                    userTypeFilter = new QFilter("usertype", "like", "%," + userType + ",%").or(new QFilter("usertype", "=", userType)).or(new QFilter("usertype", "like", "%," + userType)).or(new QFilter("usertype", "like", userType + ",%"));
                } else {
                    userTypeFilter = userTypeFilter.or(new QFilter("usertype", "like", "%," + userType + ",%")).or(new QFilter("usertype", "=", userType)).or(new QFilter("usertype", "like", "%," + userType)).or(new QFilter("usertype", "like", userType + ",%"));
                }
            }
            resultFilter = userTypeFilter;
        }
        e.getQFilters().add(resultFilter);
    }
    
    private String getCtrlType() {        
    	// Page-cache value first, so the lookup below runs at most once per page.
    	String ctrlType = getPageCache().get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(ctrlType)) {
            return ctrlType;
        }
        ctrlType = getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (StringUtils.isEmpty(ctrlType)) {
            ctrlType = "DIM_ORG";
        } else {
            // A non-empty parameter is taken as a business object id and mapped to the control
            // type's number. If no perm_ctrltype matches, the raw parameter value is kept as the
            // type.
            DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number", (new QFilter[] { new QFilter("bizobjectid", "=", ctrlType) }));
            if (curCtrlTypeObj != null) {
                ctrlType = curCtrlTypeObj.getString("number");
            }
        }
        // Cached even in the default DIM_ORG case, so later calls return at the first check.
        getPageCache().put("FormShowParam_dimension", ctrlType);

        return ctrlType;
    }
    
    /**
     * 从缓存中获取控制类型实体id
     * @return 控制类型实体编码
     */
    private String getCtrlTypeEntityNum() {        
        // Resolution order is page cache, then the show parameter, then a perm_ctrltype lookup by
        // the current control-type number. Whatever is found is cached under the same key.
        String ctrlTypeEntNum = getPageCache().get("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }
        ctrlTypeEntNum = getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id", (new QFilter[] { new QFilter("number", "=", curCtrlType) }));
        // Null when no control type has the number held in curCtrlType.
        ctrlTypeEntNum = curCtrlTypeObj == null ? null : curCtrlTypeObj.getString("bizobjectid.id");
        getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);

        return ctrlTypeEntNum;
    }
    
    /*
     * 获取自定义“业务角色”编辑页面，如果不存在则返回null。
     */
    private String getBizRoleEditFormNum(){
    	String bizRoleEditFormNum = getView().getFormShowParameter().getCustomParam(FSP_BIZROLE_EDIT_FORMNUM);
    	if (StringUtils.isNotEmpty(bizRoleEditFormNum)) {
    		return bizRoleEditFormNum;
        } 
    	
    	return null;
    }

    /*
     * 删除前记录权限日志所需数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }

        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();
        // Snapshots are taken only for the delete operation and only while permission logging is
        // on; with no selected rows the lists are left as they were.
        if ("delete".equals(operationKey) && PermCommonUtil.isEnablePermLog()) {
            String langStr = RequestContext.get().getLang().name();
            
            // 权限日志参数
            enumBusiType = EnumPermBusiType.BUSI_ROLE_DEL;
            busiFrom = ConstantsHelper.getBusiRoleDelBusifrom();

            Object[] selectedIdArr = args.getListSelectedData().getPrimaryKeyValues();
            if(null == selectedIdArr || 0 == selectedIdArr.length){
                return;
            }
            int size = selectedIdArr.length;
            logRoleIdList = new ArrayList<>(size);
            logRoleNumberList = new ArrayList<>(size);
            logRoleNameList = new ArrayList<>(size);
            preDataList = new ArrayList<>(size);
            
            // Primary keys are cast to Long, so the list's key type must be Long.
            List<Long> selectedIdList = Stream.of(selectedIdArr).map(x-> ((Long)x)).collect(Collectors.toList());
            Map<Long,Map<String, Object>> roleMap = PermBusiRoleHelper.getRoleMap(selectedIdList, langStr);
            // The lists are filled in the map's iteration order, so they stay index-aligned with
            // each other but not necessarily with the selection order. Ids missing from roleMap
            // get no entry.
            for (Map.Entry<Long,Map<String, Object>> entry : roleMap.entrySet()) {
                Long key = entry.getKey();
                Map<String, Object> value = entry.getValue();
                logRoleIdList.add(key);
                logRoleNumberList.add((String) value.get("fnumber"));
                logRoleNameList.add((String) value.get("fname"));
                
                // The false flag requests the before-delete image; ready2PermLog later requests
                // the after image with true.
                preDataList.add(PermBusiRoleLogHelper.busiRoleEventImage(key,langStr,false));
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) 
    {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only successfully deleted ids are processed, so roles that failed to delete keep their
        // relation rows and get no log entry.
        if(OperationTypeEnum.DELETE.getType().equals(operateKey)){
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            if (CollectionUtils.isEmpty(successPkIds)){
                return;
            }
            for (Object successPkId : successPkIds) 
            {
                Long bizRoleId = (Long) successPkId;
                // Relation rows are removed one role at a time, before logging. Each role gets its
                // own operation-log entry whether its cleanup succeeded or failed.
                deleteBizRoleRelation(bizRoleId);
            }
            
            ready2PermLog(operateKey,successPkIds);
        }
    }
    
    /*
     * 记录权限日志
     */
    private void ready2PermLog(String operateKey,List<Object> successPkIds) {
        // Uses the snapshot lists filled by beforeDoOperation for this same delete.
        if(CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        if(!PermCommonUtil.isEnablePermLog()){
            return;
        }
        if("delete".equals(operateKey))
        {
            List<Integer> indexList = new ArrayList<>(successPkIds.size());
            // Finds the snapshot positions of the deleted roles. With logRoleIdList [10, 20, 30]
            // and successPkIds [30, 10], indexList becomes [0, 2], so role 20 is left out.
            for(int i=0;i<logRoleIdList.size();i++){
                if(successPkIds.contains(logRoleIdList.get(i))){
                    indexList.add(i);
                }
            }
            if(CollectionUtils.isEmpty(indexList)){
                return;
            }
            
            int size = indexList.size();
            String langStr = RequestContext.get().getLang().name();
            List<Long> sucLogRoleIdList = new ArrayList<>(size);
            List<String> sucLogRoleNameList = new ArrayList<>(size);
            List<String> sucLogRoleNumberList = new ArrayList<>(size);
            List<String> sucPreDataList = new ArrayList<>(size);
            List<String> sucAfterDataList = new ArrayList<>(size);
            for(Integer index : indexList){
                Long id = logRoleIdList.get(index);
                sucLogRoleIdList.add(id);
                sucLogRoleNameList.add(logRoleNameList.get(index));
                sucLogRoleNumberList.add(logRoleNumberList.get(index));
                sucPreDataList.add(preDataList.get(index));
                
                // The after image is built per role after deletion and paired with the same
                // index's before image.
                String afterData = PermBusiRoleLogHelper.busiRoleEventImage(id, langStr, true);
                sucAfterDataList.add(afterData);
            }
            
            String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getDel();
            busiRoleEvent2PermLogList(operateKey, opbtn, sucLogRoleIdList, sucLogRoleNameList, sucLogRoleNumberList, sucPreDataList, sucAfterDataList, busiFrom, enumBusiType);
        }
    }
    
    /**
     * 业务角色事件次要关联信息写入业务日志
     * @param op 操作
     * @param opbtn 操作按钮
     * @param opItemIdList 操作对象 id
     * @param opItemNameList 操作对象 name
     * @param opItemNumberList 操作对象 number
     * @param busiFrom 业务来源
     * @param enumBusiType 业务类型
     */
    @SuppressWarnings("unchecked")
    private void busiRoleEvent2PermLogList(String op, String opbtn, List<Long> opItemIdList, List<String> opItemNameList,List<String> opItemNumberList, List<String> preDataList, List<String> afterDataList,String busiFrom, EnumPermBusiType enumBusiType){
        // Builds one log record per role, reading index i from every list, so all lists must be
        // the same length as opItemIdList.
        try {
            String appId = this.getView().getFormShowParameter().getAppId();
            // cloud_id comes from the app of the currently shown view, while app_id is looked up
            // from the perm_busirole form number; the two can refer to different apps.
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            
            String formNum = "perm_busirole";
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            int size = opItemIdList.size();
            List<Map<String, Object>> list = new ArrayList<>(size);
            for(int i=0;i<size;i++){
            	String opItemId =  String.valueOf(opItemIdList.get(i));
            	String opItemName = opItemNameList.get(i);
                String opItemNumber = opItemNumberList.get(i);
                String preData = preDataList.get(i);
                String afterData = afterDataList.get(i);
                
                Map<String, Object> map = new HashMap();
                // Each record gets its own log number from PermLogUtil.
                map.put("number", PermLogUtil.getPermLogFnumber());
                map.put("busi_from", busiFrom);
                map.put("busi_type", enumBusiType.getBusiType());
               
                map.put("cloud_id", cloudId);
                map.put("app_id", appIdByFormNum);
                map.put("form_identity", formNum);
                
                map.put("op", op);
                map.put("opbtn", opbtn);

                map.put("interface_method", "kd.bos.permission.formplugin.BusiRoleListPlugin.busiRoleEvent2PermLogList");
                
                map.put("op_item_id", opItemId);
                map.put("op_item_number", opItemNumber);
                map.put("op_item_name", opItemName);
                
                map.put("pre_data", preData); //事件前数据
                map.put("after_data", afterData); //事件后数据

                list.add(map);
            }
            // The whole batch is sent in a single BDLogInfo of PERM type.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        }catch (Exception e){
            // Any failure while building or sending the batch is only logged, so the delete that
            // already finished is unaffected.
            logger.error("BusiRoleListPlugin.busiRoleEvent2PermLogList error, opItemIdList:{}, opItemNameList:{}", opItemIdList, opItemNameList, e);
        }
    }
    
    /**
     * 删除数据时，同步删除业务角色相关的关联信息
     * 包括如下*
     * 1.t_perm_bizroleperm  2.t_perm_bizroledisperm  3.t_perm_bizroleorg  4.t_perm_bizrolecomrole  5.t_perm_userbizrole
     * @param bizRoleId
     */
    private void deleteBizRoleRelation(Long bizRoleId) {
        // Stays true unless a statement throws; the outcome decides which suffix is appended to
        // processInfo.
        boolean result = true;
        StringBuilder processInfo = new StringBuilder();
        // The message prefix carries the role id, for example "business role (id = 42)
        // relations--", and the result suffix is appended after the deletes.
        processInfo.append(ResManager.loadKDString("业务角色(id = ", "BizRoleListPlugin_6", SYSTEM_TYPE, new Object[0])).append(bizRoleId).append(ResManager.loadKDString(")关联信息--", "BizRoleListPlugin_7", SYSTEM_TYPE, new Object[0]));
        try {
            //t_perm_bizroleperm
            String bizRolePermSql = "DELETE FROM T_PERM_BIZROLEPERM WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRolePermSql, null);
            
            //t_perm_bizroledisperm
            String bizRoleDisPermSql = "DELETE FROM T_PERM_BIZROLEDISPERM WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleDisPermSql, null);
            
            //t_perm_bizroleorg
            String bizRoleOrgSql = "DELETE FROM T_PERM_BIZROLEORG WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleOrgSql, null);
            
            //t_perm_bizrolecomrole
            String bizRoleComRoleSql = "DELETE FROM T_PERM_BIZROLECOMROLE WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleComRoleSql, null);
            
            //t_perm_userbizrole
            String userBizRoleSql = "DELETE FROM T_PERM_USERBIZROLE WHERE FBIZROLEID = " + bizRoleId;
            DB.execute(DBRoute.permission, userBizRoleSql, null);
        } catch (Exception e) {
            // An exception stops the remaining statements, while statements that already ran stay
            // applied. The error is written to the logger and the failure suffix is used.
            result = false;
            logger.error("[deleteBizRoleRelation]删除业务角色：id =" + bizRoleId + "关联信息异常:" + e.getMessage());
        }
        
        if(result){
            processInfo.append(ResManager.loadKDString("删除成功", "BizRoleListPlugin_8", SYSTEM_TYPE, new Object[0]));
        }else{
            processInfo.append(ResManager.loadKDString("删除失败", "BizRoleListPlugin_9", SYSTEM_TYPE, new Object[0]));
        }
        // One operation-log entry per role on perm_busirole, whether its cleanup succeeded or
        // failed.
        PermFormCommonUtil.addLog(ResManager.loadKDString("删除业务角色相关信息", "BizRoleListPlugin_10", SYSTEM_TYPE, new Object[0]), processInfo.toString(), "perm_busirole");
        
    }
    
    /**
     * Read-modify-write of the JSON set in the page cache. Adding an id already present leaves the
     * set unchanged, so repeated opens of the same tab do not create duplicates.
     */
    @SuppressWarnings("unchecked")
    private void recordOpenedChildPage(String childPageId) {
        String childPageSetJson = getPageCache().get("childPageSet");
        Set<String> childPageSet;
        if (StringUtils.isNotEmpty(childPageSetJson)) {
            childPageSet = JSON.parseObject(childPageSetJson, HashSet.class);
        } else {
            childPageSet = new HashSet<>(8);
        }

        childPageSet.add(childPageId);
        getPageCache().put("childPageSet", JSON.toJSONString(childPageSet));
    }
}
