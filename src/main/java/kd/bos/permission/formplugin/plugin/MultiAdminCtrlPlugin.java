/*
 * Drives a form listing the admin types of the single enabled admin scheme, each as a user row
 * showing password strategy name and lock state, and lets the current user unlock an admin, reset
 * an admin's password, edit the shared password strategy or open the control-scope form.
 * refreshPage rebuilds the grid and writes the scheme id, the single-admin flag and the current
 * user's permitted scopes into the page cache. itemClick, checkScope, showFunctionPage and
 * confirmCallBack later read those cache keys, so refreshPage must have run first; afterBindData
 * and every successful action call it again. preOpenForm blocks opening on license, scheme and
 * user checks before any of this runs.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 多级管理界面控制插件
 */
public class MultiAdminCtrlPlugin extends AbstractFormPlugin
{
  private static final Log logger = LogFactory.getLog(MultiAdminCtrlPlugin.class);
  
  private static final String BOS_USER_ENTITY = "bos_user";
  
  /**
   * Toolbar item keys compared against ItemClickEvent.getItemKey() in itemClick; the same keys are
   * used as control keys when hiding or showing buttons.
   */
  private static final String ITEM_PSW_STRATEGY = "pswstrategy";
  
  private static final String ITEM_UNLOCK = "unlock";
  
  private static final String ITEM_RESET_PSW = "resetpsw";
  
  private static final String ITEM_CONTROL_SCOPE = "controlscope";
  
  private static final String ITEM_REFRESH = "refresh";
  
  /**
   * Action id given to the password-strategy form's CloseCallBack and matched in closedCallBack so
   * only that form's closing triggers a refresh.
   */
  private static final String PSW_STRATEGY_CLOSE_CALLBACK = "psw_strategy_close_callback";
  
  @Override
  public void initialize()
  {
    // Without this registration itemClick would never receive clicks from the "toolbarap" toolbar.
    addItemClickListeners(new String[] { "toolbarap" });
  }
  
  @Override
  public void afterBindData(final EventObject e)
  {
    refreshPage();
  }

  /**
   * 刷新页面。
   */
  private void refreshPage()
  {
    // Looks up the scheme by enable = true and reads only its first result; its entry rows hold
    // the admin types shown in the grid.
    DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache("perm_adminscheme", "id,entryentity.admintype", new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
    long adminSchemeId = adminScheme.getLong("id");
    Map<String, String> paramMap = new HashMap<>(16);
    paramMap.put("formShowParameter_adminSchemeId", String.valueOf(adminSchemeId));
    // Stored here as well as in paramMap, so the key is written twice to the page cache with the
    // same value.
    getPageCache().put("formShowParameter_adminSchemeId", String.valueOf(adminSchemeId));
    DynamicObjectCollection collection = adminScheme.getDynamicObjectCollection("entryentity");
    List<Long> adminIds = new ArrayList<>(8);
    for (DynamicObject dynamicObject : collection)
    {
      // Each admintype id is later used as a bos_user id, both in the user filter below and as the
      // target of unlock and reset.
      Long id = dynamicObject.getLong("admintype.id");
      adminIds.add(id);
    }
    // The flag is written only when the scheme has exactly one admin type; with two or more it is
    // not put at all, and showFunctionPage forwards whatever the cache then holds.
    if (adminIds.size() == 1)
    {
      paramMap.put("formShowParameter_onlyOneAdmin", "true");
    }
    // 仅显示方案内维护的管理员，且显示被锁定字段。 清理缓存，防止用户数据更新的不一致。
    CacheMrg.clearDataEntityCache(BOS_USER_ENTITY);
    // Loaded after the bos_user cache is cleared, so islocked and pswstrategy reflect the stored
    // values rather than stale cached ones.
    Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache(BOS_USER_ENTITY,
        "id,islocked,pswstrategy", new QFilter[] { new QFilter("id", "in", adminIds) });
    // 先删除行数据
    this.getModel().deleteEntryData("entryentity");
    // Rows are deleted before beginInit so a refresh replaces the grid instead of appending to it;
    // beginInit/endInit wrap the batch row creation.
    this.getModel().beginInit();
    // Field order here (admintype, pswstrategyfield, lockfield) must match the value order passed
    // to addRow below.
    TableValueSetter vs = new TableValueSetter(new String[] {});
    vs.addField("admintype", new Object[] {});
    vs.addField("pswstrategyfield", new Object[] {});
    vs.addField("lockfield", new Object[] {});
    for (Long adminId : adminIds)
    {// 用户已不存在的管理员不显示。
      // Admin ids with no matching bos_user record get no row.
      DynamicObject user = users.get(adminId);
      if (user == null)
      {
        continue;
      }
      // Lock column holds localized text: "否" by default, replaced by "是" when islocked is true.
      String lockedText = ResManager.loadKDString("否", "MultiAdminCtrlPlugin_6", "bos-permission-formplugin");
      if (user.getBoolean("islocked"))
      {
        lockedText = ResManager.loadKDString("是", "MultiAdminCtrlPlugin_5", "bos-permission-formplugin");
      }
      String pswStrategyName = user.getString("pswstrategy.name");
      vs.addRow(new Object[] { adminId, pswStrategyName, lockedText });
    }
    ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
    // 管理员控制范围处理
    long currUserId = RequestContext.get().getCurrUserId();
    // User id 10 skips this block entirely, so no scope keys are cached for it; checkScope and the
    // button handlers instead let id 10 through directly.
    if (currUserId != 10)
    {// 如果不是超级管理员，负责人仅拥有部分管控权限
      // 隐藏密码策略和管控范围按钮。
      this.getView().setVisible(Boolean.FALSE, new String[] { ITEM_PSW_STRATEGY, ITEM_CONTROL_SCOPE });
      // The admin type's ordinal, together with the scheme id, selects the current user's
      // perm_multiadmin scope record.
      AdminType adminType = AdminUserCache.getAdminType(String.valueOf(currUserId));
      int ordinal = adminType.ordinal();
      DynamicObject adminScope = BusinessDataServiceHelper.loadSingle("perm_multiadmin",
          new QFilter[] { new QFilter("adminschemeid", "=", adminSchemeId).and("admintype", "=", ordinal) });
      // 可设置的管理员范围
      List<String> unlockScopeList = new ArrayList<>(8);
      // Both lists default to empty, so with no scope record checkScope later denies every target.
      List<String> resetPswScopeList = new ArrayList<>(8);
      // 其他控制范围
      boolean enablePswStrategy = false;
      // If no scope record exists, the password-strategy button stays hidden and both scope lists
      // stay empty.
      if (adminScope != null)
      {
        String unlockScope = adminScope.getString("unlockscope");
        if (StringUtils.isNotEmpty(unlockScope))
        {
          // Scope values are comma-separated user ids, e.g. "101,102" becomes ["101","102"]; these
          // are compared as strings in checkScope.
          String[] unlockScopeArr = unlockScope.split(",");
          unlockScopeList = Arrays.asList(unlockScopeArr);
        }
        String resetPswScope = adminScope.getString("resetpswscope");
        if (StringUtils.isNotEmpty(resetPswScope))
        {
          String[] resetPswScopeArr = resetPswScope.split(",");
          resetPswScopeList = Arrays.asList(resetPswScopeArr);
        }
        enablePswStrategy= adminScope.getBoolean("enablepswstrategy");
        // Re-shows the password-strategy button hidden above, but only when this admin type is
        // allowed to edit it.
        if (enablePswStrategy)
        {
          this.getView().setVisible(Boolean.TRUE, new String[] { ITEM_PSW_STRATEGY });
        }
      }
      // Serialized as JSON so the lists fit in the string page cache; the key names "unlockscope"
      // and "resetPswScope" must match what itemClick passes to checkScope.
      paramMap.put("unlockscope", SerializationUtils.toJsonString(unlockScopeList));
      paramMap.put("resetPswScope", SerializationUtils.toJsonString(resetPswScopeList));
      paramMap.put("enablePswStrategy", String.valueOf(enablePswStrategy));
    }
    // endInit must come before updateView so the grid is redrawn with the batch-created rows.
    this.getModel().endInit();
    this.getView().updateView("entryentity");
    // Every collected key is written at once; keys not added in this call keep whatever value the
    // cache already held.
    getPageCache().put(paramMap);
  }
  
  @Override
  public void itemClick(final ItemClickEvent evt)
  {
    String itemKey = evt.getItemKey();
    EntryGrid entryGrid = this.getControl("entryentity");
    int[] rowIndex = entryGrid.getSelectRows();
    // Password strategy, control scope and refresh work without a row; unlock and reset need one.
    if (!ITEM_PSW_STRATEGY.equals(itemKey) && !ITEM_CONTROL_SCOPE.equals(itemKey) && !ITEM_REFRESH.equals(itemKey))
    {
      if (rowIndex.length == 0)
      {
        // 未选中行时提示。
        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MultiAdminCtrlPlugin_1", "bos-permission-formplugin"), Integer.valueOf(2000));
        return;
      } 
    }
    // userId stays 0 for the password-strategy and control-scope items, so those forms receive "0"
    // as their userId parameter.
    long userId = 0;
    long currUserId = 0;
    switch (itemKey)
    {
    case ITEM_PSW_STRATEGY:// 密码策略
        currUserId = RequestContext.get().getCurrUserId();
        // The button is hidden for non-10 users unless enabled, and this repeats the check on
        // click; a missing cache value parses to false.
        if (currUserId != 10 && !Boolean.parseBoolean(getPageCache().get("enablePswStrategy")))
        {
          return;
        }
        // 打开弹出界面，编辑公共密码策略。
        // 以单据类型打开。
        BillShowParameter params = new BillShowParameter();
        params.setFormId("perm_pswstrategy");
        params.getOpenStyle().setShowType(ShowType.Modal);
        // 打开修改页面
        params.setPkId(123456789850648000L);
        params.setHasRight(true);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("userId", String.valueOf(userId));
        customMap.put("formShowParameter_adminSchemeId", getPageCache().get("formShowParameter_adminSchemeId"));
        params.setCustomParams(customMap);
        // On close, closedCallBack sees this action id and refreshes the grid so new strategy
        // names appear.
        params.setCloseCallBack(new CloseCallBack(this, PSW_STRATEGY_CLOSE_CALLBACK));
        this.getView().showForm(params);
        break;
    case ITEM_UNLOCK:// 解锁。
        // Only the first selected row is acted on, even when several are selected.
        userId = this.getModel().getEntryRowEntity("entryentity", rowIndex[0]).getLong("admintype.id");
        // 解锁时判断用户权限
        currUserId = RequestContext.get().getCurrUserId();
        // Self-unlock is refused before the scope check, so even user 10 cannot unlock itself.
        if (currUserId == userId)
        {
          this.getView().showTipNotification(ResManager.loadKDString("用户不可为自己解锁。", "MultiAdminCtrlPlugin_7", "bos-permission-formplugin"), Integer.valueOf(2000));
          return;
        }
        boolean inUnlockScope = checkScope("unlockscope", String.valueOf(userId));
        if (!inUnlockScope)
        {
          this.getView().showTipNotification(ResManager.loadKDString("无该管理员的解锁权限。", "MultiAdminCtrlPlugin_3", "bos-permission-formplugin"), Integer.valueOf(2000));
          return;
        }
        // 加事务，防止数据不成功。
        TXHandle txHandle = TX.required();
        // The save and the clearing of wrong-password counts run inside the transaction from
        // TX.required(); markRollback in the catch undoes the save on any exception.
        try
        {
          DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, BOS_USER_ENTITY,"id,islocked,errcount,lockedtime,username");
          // 判断是否锁定
          boolean isLocked = (Boolean) user.get("islocked");
          // Unlocking clears the lock flag, error count and lock time together, so the record
          // shows no partial lock state.
          if (isLocked)
          {
            user.set("islocked", false);
            user.set("errcount", 0);
            user.set("lockedtime", null);
            // 清除密码错误次数
            Account currentAccount = AccountUtils.getAccountById(RequestContext.get().getAccountId());
            // Clears the stored wrong-password count for the WEB client under the current account,
            // separately from the errcount field on the record.
            StrategeUtils.clearPasswordWrongTimes(currentAccount, user.get("id").toString(), LoginClientEnum.WEB.toString());
            SaveServiceHelper.save(new DynamicObject[] { user });
            // The operation log is written only after the save call returns without throwing.
            PermCommonUtil.addLog(ResManager.loadKDString("解锁", "UserGroupTreeListPlugin_23", "bos-permission-formplugin", new Object[0]), ResManager
                .loadKDString("用户：" + user.get("username") + ":解锁成功！", "UserGroupTreeListPlugin_24", "bos-permission-formplugin", new Object[0]), "perm_multiadminctrl", null);
            this.getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "UserGroupTreeListPlugin_4", "bos-permission-formplugin"), Integer.valueOf(2500));
          }
          else
          {
            getView().showTipNotification(ResManager.loadKDString("用户未锁定，无需解锁。", "UserGroupTreeListPlugin_5", "bos-permission-formplugin"), Integer.valueOf(7000));
            // Returning here still runs the finally block that closes the transaction, but skips
            // the refresh below.
            return;
          }
        }
        catch (final Exception e)
        {
          // After a failure the error is logged, the transaction marked for rollback and the
          // message shown; control then continues to refreshPage.
          logger.error(e.getMessage(), e);
          txHandle.markRollback();
          this.getView().showErrorNotification(e.getMessage());
        }
        finally
        {
          if (txHandle != null)
          {
            txHandle.close();
          }
        }
        // Reloads the grid so the lock column shows the new state.
        refreshPage();
        break;
    case ITEM_RESET_PSW:// 重置密码。
        userId = this.getModel().getEntryRowEntity("entryentity", rowIndex[0]).getLong("admintype.id");
        // 重置密码时判断用户权限
        currUserId = RequestContext.get().getCurrUserId();
        if (currUserId == userId)
        {
          this.getView().showTipNotification(ResManager.loadKDString("用户不可为自己重置密码。", "MultiAdminCtrlPlugin_8", "bos-permission-formplugin"), Integer.valueOf(2000));
          return;
        }
        // The key "resetPswScope" matches the key refreshPage uses for the reset list.
        boolean inResetPswScope = checkScope("resetPswScope", String.valueOf(userId));
        if (!inResetPswScope)
        {
          this.getView().showTipNotification(ResManager.loadKDString("无该管理员的重置密码权限。", "MultiAdminCtrlPlugin_4", "bos-permission-formplugin"), Integer.valueOf(2000));
          return;
        }
        // The system property "permission.manualResetPsw" chooses the flow: "true"
        // (case-insensitive) opens a manual password form; anything else, including unset, resets
        // to the default password after confirmation.
        String manualResetPsw = System.getProperty("permission.manualResetPsw");
        if (Boolean.parseBoolean(manualResetPsw))
        {// 开启modal界面，进行密码重置。
          showFunctionPage(userId, "bos_passwordsetting");
        }
        else
        {
          DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, BOS_USER_ENTITY);
          String userName = user.getString("name");
          // The "manualResetPsw" callback id is handled in confirmCallBack, which re-reads the
          // selected row when the user answers.
          getView().showConfirm(
              ResManager.loadResFormat("即将重置%s密码为初始密码。\r\n重置后%s用户以初始密码登录，通过手机或邮箱修改密码。", "MultiAdminCtrlPlugin_9", "bos-permission-formplugin",
                  new Object[] { userName, userName }
              ), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("manualResetPsw", this));
        }
        break;
    case ITEM_CONTROL_SCOPE:// 管控范围。
        currUserId = RequestContext.get().getCurrUserId();
        // Only user 10 may open control-scope settings; everyone else is silently ignored,
        // matching the hidden button.
        if (currUserId != 10)
        {
          return;
        }
        // 打开管控范围设置界面。
        showFunctionPage(userId, "perm_multiadminctrlscope");
        break;
    case ITEM_REFRESH:// 刷新界面
        refreshPage();
        break;
    default:
        break;
    }
  }
  
  /**
   * 检查能否操作该管理员
   * @param scope	范围
   * @param userId 判断的值
   * @return true：在范围内， false：不在范围内。
   */
  private boolean checkScope(String scope, String userId)
  {
    // 管理员类型权限判断
    long currUserId = RequestContext.get().getCurrUserId();
    // User 10 is in every scope without reading the cache, which matters because refreshPage
    // caches no scope lists for it.
    if (currUserId == 10)
    {
      return true;
    }
    else
    {
      // Parses the JSON list cached by refreshPage, e.g. ["101","102"] with userId "102" returns
      // true and "103" returns false.
      List<String> currentAdminScope = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(scope), List.class);
      // 判断是否在范围内
      return currentAdminScope.contains(userId);
    }
  }
  
  /**
   * 显示功能界面。
   * @param userId	用户ID
   * @param formId	formId
   */
  private void showFunctionPage(long userId, String formId)
  {
    // Opens the given form modally and passes the user id plus the scheme id and single-admin flag
    // that refreshPage cached.
    FormShowParameter params = new FormShowParameter();
    params.setFormId(formId);
    params.getOpenStyle().setShowType(ShowType.Modal);
    Map<String, Object> customMap = new HashMap<>(16);
    customMap.put("userId", String.valueOf(userId));
    customMap.put("formShowParameter_adminSchemeId", getPageCache().get("formShowParameter_adminSchemeId"));
    customMap.put("formShowParameter_onlyOneAdmin", getPageCache().get("formShowParameter_onlyOneAdmin"));
    params.setCustomParams(customMap);
    this.getView().showForm(params);
  }
  
  @Override
  public void closedCallBack(final ClosedCallBackEvent e)
  {
    // 密码策略界面关闭后刷新页面
    if (e.getActionId().equals(PSW_STRATEGY_CLOSE_CALLBACK))
    {
      // Only the password-strategy form's closing refreshes; other forms opened by
      // showFunctionPage set no close callback.
      refreshPage();
    }
  }
  
  @Override
  public void confirmCallBack(final MessageBoxClosedEvent e)
  {
    String callBackId = e.getCallBackId();
    // 确认弹出框
    if (callBackId.equals("manualResetPsw"))
    {
      // Only a Yes answer resets; Cancel or closing the box does nothing.
      if (e.getResult().equals(MessageBoxResult.Yes))
      {
        // Only the password field is placed in the data map, so the update sets the default
        // password and nothing else.
        String userDefaultPsw = UserServiceHelper.getUserDefaultPsw();
        List<UserParam> updateUsers = new ArrayList<>(10);
        UserParam userParam = new UserParam();
        EntryGrid entryGrid = this.getControl("entryentity");
        // The target is the first row selected when the box closes, not when the button was
        // pressed.
        int[] rowIndex = entryGrid.getSelectRows();
        long userId = this.getModel().getEntryRowEntity("entryentity", rowIndex[0]).getLong("admintype.id");
        // 更新用户ID
        userParam.setId(userId);
        // 仅设置初始密码，其他数据不设置。
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("password", userDefaultPsw);
        userParam.setDataMap(dataMap);
        updateUsers.add(userParam);
        // Success and error message come back on the UserParam itself, checked right after the
        // call.
        UserServiceHelper.update(updateUsers);
        if (!userParam.isSuccess())
        {
          String msg = userParam.getMsg();
          this.getView().showErrorNotification(ResManager.loadKDString("保存失败。" + msg, "AdminSchemeEditNewPlugin_2", "bos-permission-formplugin"));
        }
        else
        {
          getView()
              .showSuccessNotification(ResManager.loadKDString("重置密码成功。", "MultiAdminCtrlPlugin_10", "bos-permission-formplugin"));
        }
      }
    }
  }
  
  @Override
  public void preOpenForm(final PreOpenFormEventArgs e)
  {
    super.preOpenForm(e);
    // 5.0及以上版本需校验许可。
    float version;
    String productVersion = LicenseServiceHelper.getProductVersion();
    // The product version is parsed as a float; e.g. "5.1" gives 5.1 and requires the "SOP"
    // license group, while "4.0" skips the license check.
    version = Float.parseFloat(productVersion);
    if (version >= 5.0F)
    {
      LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("SOP");
      if (!checkResult.getHasLicense())
      {
        e.setCancel(true);
        e.setCancelMessage(checkResult.getMsg());
        return;
      }
    }
    // 判断当前方案，如果是超级管理员方案，则不打开该界面。
    DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache("perm_adminscheme", "id,entryentity.admintype", new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
    long adminSchemeId = adminScheme.getLong("id");
    // The form is pointless under the super-admin strategy, so opening is cancelled with a
    // message.
    if (adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID)
    {
      // 超级管理权限策略不需要该配置。
      e.setCancel(true);
      e.setCancelMessage(ResManager.loadKDString("超级管理权限策略不需要该配置。", "MultiAdminCtrlPlugin_0", "bos-permission-formplugin"));
      return;
    }
    // 界面只允许虚拟管理员或云·星瀚用户使用
    long currUserId = RequestContext.get().getCurrUserId();
    boolean adminUser = AdminUserCache.isAdminUser(String.valueOf(currUserId), "10");
    boolean isCosmic = PermCommonUtil.isCosmicUser(currUserId);
    // Either check is enough; after both pass, the bos_user cache is cleared so the first
    // refreshPage loads current lock data.
    if (!adminUser && !isCosmic)
    {
      e.setCancel(true);
      e.setCancelMessage(ResManager.loadKDString("只允许虚拟管理员使用该配置。", "MultiAdminCtrlPlugin_2", "bos-permission-formplugin"));
      return;
    }
    // 清理用户缓存，防止数据不一致。
    CacheMrg.clearDataEntityCache(BOS_USER_ENTITY);
  }
}
