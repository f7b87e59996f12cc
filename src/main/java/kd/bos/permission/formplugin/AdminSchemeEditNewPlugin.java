/*
 * Drives the edit form of an admin permission-control scheme, whose grid lists virtual
 * administrator types and whose right-hand tree shows the function permissions assigned to the
 * selected type, with the complete permission tree on the left as the source. Row clicks, the
 * show-number toggle and entry deletion rebuild one or both trees through AllFuncPermTreeUtil and
 * UserFuncPermTreeUtil helpers, which are recreated from the current controls in each handler.
 * Shared state lives in the page cache: the selected admin type id, a permission-changed flag, the
 * scheme's last modify time and the deleted admin type ids. Saving checks uniqueness and the
 * stored version, then rewrites the scheme's entries and sub-entries in one transaction and
 * reloads the form.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 虚拟管理员权限控制策略
 */
public class AdminSchemeEditNewPlugin extends AbstractFormPlugin
		implements preOpenPermFormCheck, TreeNodeQueryListener {
	/**
	 * Helper for the left tree, rebuilt by initSysFuncPermTree and on every lazy-load request of
	 * that tree.
	 */
	private AllFuncPermTreeUtil sysFuncPermTreeUtil;
	private TreeView sysFuncPermTree; // 无权限标记的完整权限树
	/**
	 * Helper scoped to one admin type; add and remove of permission nodes use it straight after
	 * initFuncPermTree has rebuilt it for the selected type.
	 */
	private UserFuncPermTreeUtil assignedTreeUtil;
	private TreeView assignedTree; // 当前虚拟管理员权限树
	/**
	 * Entry grid field holding the row's admin type id, read from the grid's data entities.
	 */
	private static final String ADMINTYPE_ID = "admintype_id";
	/**
	 * Stored as the Date's toString text, and save compares it as a string against the freshly
	 * loaded record.
	 */
	private static final String PGKEY_LASTMODIFYTIME = "LastModifyTime"; // 缓存key：策略最后修改时间
	private Log logger = LogFactory.getLog(AdminSchemeEditNewPlugin.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The interface's shared pre-open check runs first; the cosmic-user check below can still
		// cancel opening.
		preOpenPermForm(e);

		// 仅cosmic用户可以使用此功能
		Long userId = RequestContext.get().getCurrUserId();
		if (!PermCommonUtil.isCosmicUser(userId)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是cosmic，不能使用此功能",
					"AdminSchemeEditNewPlugin_0", "bos-permission-formplugin"));
		}
	}

	// 初始化左边无权限标记的完整权限树
	private void initSysFuncPermTree() {
		// Clears the tree so the helper builds it from an empty control.
		sysFuncPermTree.deleteAllNodes();
		sysFuncPermTreeUtil = new AllFuncPermTreeUtil(sysFuncPermTree, null, null, true);
		sysFuncPermTreeUtil.initListener();
		sysFuncPermTreeUtil.initTree(true);
	}

	// 树形框取数据
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		TreeView source = (TreeView) treeNodeEvent.getSource();
		String key = source.getKey();
		// Lazy loading is dispatched by control key; both trees register this plugin as their
		// query listener in addListener.
		if ("sysfuncpermtree".equals(key)) {
			sysFuncPermTreeUtil = new AllFuncPermTreeUtil(this.getControl("sysfuncpermtree"), null, null, true);
			sysFuncPermTreeUtil.queryTreeNodeChildren(treeNodeEvent);
		} else if ("funcpermtree".equals(key)) {
			assignedTree = this.getControl("funcpermtree");
			// Children of the right tree are loaded for the selected admin type only; with no
			// single row selected the id is 0.
			long adminTypeId = getCurSelAdminTypeId();

			sysFuncPermTree = this.getControl("sysfuncpermtree");

			// 给用户虚拟管理员授权
			List<Long> adminTypeIdList = new ArrayList<>(1);
			adminTypeIdList.add(adminTypeId);
			// The left tree is passed as the source and the right tree as the only target.
			assignedTreeUtil = new UserFuncPermTreeUtil(sysFuncPermTree, new TreeView[] { assignedTree },
					adminTypeIdList, null, null, null); // 只有一个权限树控件，传入树形框数组
			assignedTreeUtil.queryTreeNodeChildren(treeNodeEvent);
		}
	}

	// 新增时刷新表单数据
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		refreshForm();
	}

	// 复制或修改时刷新表单数据
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Selecting row 0 and firing its click runs the grid's row-click listener, which rebuilds
		// both trees for the first admin type; with no rows nothing is loaded.
		EntryGrid entryGrid = this.getControl("entryentity");
		// 权限控制策略下有至少一个组织信息的话，默认选中第一个
		int entryCount = this.getModel().getEntryRowCount("entryentity");
		if (entryCount > 0) {
			entryGrid.selectRows(0);
			// 触发分录行单击事件
			entryGrid.entryRowClick(0);
		}
	}

	// 刷新表单数据
	public void refreshForm() {
		// Only a positive id in the custom parameters loads a saved scheme; a null or 0 id leaves
		// a new, empty form.
		Long adminSchemeId = (Long) this.getView().getFormShowParameter().getCustomParams().get("id");
		if (adminSchemeId == null || adminSchemeId == 0)
			return;
		this.getModel().setValue("adminschemeid", adminSchemeId);
		DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle(adminSchemeId, "perm_adminscheme");
		// 记录当前最后修改时间，用于校验数据是否被其他人修改过
		Date modifyTime = adminScheme.getDate("modifytime");
		Date createTime = adminScheme.getDate("createtime");
		// Falls back to the creation time when the record was never modified, so save always has a
		// timestamp to compare.
		this.getPageCache().put(PGKEY_LASTMODIFYTIME, null == modifyTime ? createTime.toString() : modifyTime.toString());

		this.getModel().setValue("number", adminScheme.get("number"));
		this.getModel().setValue("name", adminScheme.get("name"));
		this.getModel().setValue("description", adminScheme.get("description"));

		// 预置策略不可修改
		boolean isPreset = adminScheme.getBoolean("ispreset");
		// Preset schemes become read-only by disabling save, node add/remove, admin type
		// add/remove and the header fields.
		if (isPreset) {
			this.getView().setEnable(Boolean.FALSE, "baritem_save", "addnode", "delnode", "advconbaritemadd",
					"advconbaritemdel", "number", "name", "description");
		}

		DynamicObjectCollection adminTypeEntry = adminScheme.getDynamicObjectCollection("entryentity");
		// With no stored entries the grid keeps its current rows and no trees are loaded.
		if (adminTypeEntry == null || adminTypeEntry.isEmpty())
			return;

		// 重新加载权限树
		this.getModel().deleteEntryData("entryentity");
		// 遍历当前权限控制策略的所有虚拟管理员
		for (DynamicObject entryRow : adminTypeEntry) {
			// Each stored entry becomes a grid row; entrypk keeps the stored entry id, which save
			// writes back as the entry's id.
			int newEntryRow = this.getModel().createNewEntryRow("entryentity");
			DynamicObject adminType = entryRow.getDynamicObject("admintype");
			Long adminTypeId = adminType.getLong("id");
			this.getModel().setValue("admintype", adminTypeId, newEntryRow);
			this.getModel().setValue("entrypk", entryRow.get("id"), newEntryRow);

			// 当前虚拟管理员
			List<Long> adminTypeIdList = Collections.singletonList(adminTypeId);
			// One helper per stored admin type loads that type's saved permissions from the
			// database for this scheme.
			assignedTreeUtil = new UserFuncPermTreeUtil(sysFuncPermTree, new TreeView[] { assignedTree },
					adminTypeIdList, null, null, null); // 只有一个权限树控件，传入树形框数组
			// 加载当前虚拟管理员的树形框数据
			assignedTreeUtil.loadAdminSchemeFromDB(adminSchemeId, adminTypeId);
		}
	}

	// 展开树形框
	private void expandAssignedTree(TreeView assignedTree) {
		// Both node ids are cached by the user tree helper; the root's children are queried before
		// the cloud node is expanded.
		String sysCloudNodeId = getPageCache().get("userFuncPermTree_sysCloudNodeId");
		String rootNodeId = getPageCache().get("userFuncPermTree_rootNodeId");
		assignedTree.queryTreeNodeChildren(rootNodeId, sysCloudNodeId);
		assignedTree.expand(sysCloudNodeId);
	}

	// 展开左边的所有权限树
	private void expandSysFuncPermTree() {
		String sysCloudNodeId = getPageCache().get("allFuncPermTree_sysCloudNodeId");
		String rootNodeId = getPageCache().get("allFuncPermTree_rootNodeId");
		// The left tree is only expanded once its helper has cached a cloud node id.
		if (!StringUtils.isEmpty(sysCloudNodeId)) {
			sysFuncPermTree = this.getControl("sysfuncpermtree");
			// 加载权限树节点
			sysFuncPermTree.queryTreeNodeChildren(rootNodeId, sysCloudNodeId);
			// 展开云节点
			sysFuncPermTree.expand(sysCloudNodeId);
		}
	}

	@Override
	public void initialize() {
		super.initialize();

		// The left tree control is held in the field before listeners are registered.
		this.sysFuncPermTree = this.getControl("sysfuncpermtree");
		addListener();
	}

	private void addListener() {
		TreeView sysTreeView = this.getControl("sysfuncpermtree");
		sysTreeView.addTreeNodeQueryListener(this);

		TreeView assignedTreeView = this.getControl("funcpermtree");
		assignedTreeView.addTreeNodeQueryListener(this);

		EntryGrid entryGrid = this.getControl("entryentity");
		// A row click rebuilds the left tree, empties the cached admin type id and then reloads
		// the right tree.
		entryGrid.addRowClickListener(new RowClickEventListener() {
			// 分录行单击事件
			@Override
			public void entryRowClick(RowClickEvent evt) {
				// 重新初始化左边完整权限树
				initSysFuncPermTree();
				expandSysFuncPermTree();

				// 重新初始化树形框
				getPageCache().put("pageCache_CurSelAdminTypeId", ""); // 修改当前虚拟管理员ID
				// loadAssignedTree resolves the admin type through getCurSelAdminTypeId, which
				// reads the new grid selection only because the cached id was just emptied;
				// otherwise the previous type's permissions would load.
				loadAssignedTree();
			}
		});

		Button btnAddNode = this.getControl("addnode");
		btnAddNode.addClickListener(new ClickListener() {

			@Override
			public void click(EventObject event) {
				long curSelAdminTypeId = getCurSelAdminTypeId();
				// An id of 0 means no single grid row is selected.
				if (curSelAdminTypeId == 0) {
					getView().showTipNotification(ResManager.loadKDString("请选择“虚拟管理员”再进行操作。",
							"AdminSchemeEditNewPlugin_7", "bos-permission-formplugin"));
					return;
				}
				sysFuncPermTree = (TreeView) AdminSchemeEditNewPlugin.this.getControl("sysfuncpermtree");
				assignedTree = (TreeView) AdminSchemeEditNewPlugin.this.getControl("funcpermtree");
				List<String> checkedNodeIds = sysFuncPermTree.getTreeState().getCheckedNodeIds();
				// Only guards against an empty selection; addFuncPermNode itself is passed null.
				if (checkedNodeIds.isEmpty()) {
					getView().showTipNotification(ResManager.loadKDString("请选择功能权限再进行操作。",
							"AdminSchemeEditNewPlugin_8", "bos-permission-formplugin"));
					return;
				}

				// 初始化树形框
				initFuncPermTree();

				// Runs on the helper that initFuncPermTree has just bound to the selected admin
				// type, then the right tree is expanded to show the result.
				assignedTreeUtil.addFuncPermNode(null);
				expandAssignedTree(assignedTree);

				// The flag makes the next save ask for confirmation on existing schemes.
				getPageCache().put("pgcache_PermDataChanged", "true"); // 修改权限数据标记
			}
		});

		Button btnDelNode = this.getControl("delnode");
		btnDelNode.addClickListener(new ClickListener() {

			@Override
			public void click(EventObject event) {
				long curSelAdminTypeId = getCurSelAdminTypeId();
				if (curSelAdminTypeId == 0) {
					getView().showTipNotification(ResManager.loadKDString("请选择“虚拟管理员”再进行操作。",
							"AdminSchemeEditNewPlugin_7", "bos-permission-formplugin"));
					return;
				}

				// 初始化树形框
				initFuncPermTree();

				// Checked nodes are read from the right tree, which initFuncPermTree has just
				// fetched into the field.
				List<Map<String, Object>> checkedList = assignedTree.getTreeState().getCheckedNodes();
				if (checkedList.isEmpty()) {
					getView().showTipNotification(ResManager.loadKDString("请选择功能权限再进行操作。",
							"AdminSchemeEditNewPlugin_8", "bos-permission-formplugin"));
					return;
				}

				assignedTreeUtil.removeFuncPermNode(checkedList);
				getPageCache().put("pgcache_PermDataChanged", "true"); // 修改权限数据标记
			}
		});

		Toolbar adminTypeToolBar = this.getControl("advcontoolbar");
		adminTypeToolBar.addItemClickListener(new ItemClickListener() {
			// 处理工具栏点击事件
			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				// Only adding admin types is handled here; removing rows goes through the
				// deleteentry operation in beforeDoOperation and afterDoOperation.
				if ("advconbaritemadd".equals(itemKey)) {
					mulAdminTypeF7Click(); // 弹出虚拟管理员F7
				}
			}
		});

		Toolbar toolbar = this.getControl("toolbarmain");
		toolbar.addItemClickListener(new ItemClickListener() {

			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				if ("baritem_save".equals(itemKey)) {
					String permDataChanged = AdminSchemeEditNewPlugin.this.getPageCache()
							.get("pgcache_PermDataChanged");
					String adminSchemeIdStr = (String) AdminSchemeEditNewPlugin.this.getModel()
							.getValue("adminschemeid");
					// Confirmation is asked only when permissions changed on an already saved
					// scheme; new or unchanged schemes save at once, and the answer returns
					// through confirmCallBack.
					if (StringUtils.isNotEmpty(permDataChanged) && StringUtils.isNotEmpty(adminSchemeIdStr)) {
						String message = ResManager.loadKDString("修改“权限控制策略”，将对下级管理员的权限数据产生影响，是否确认继续操作？",
								"AdminSchemeEditNewPlugin_9", "bos-permission-formplugin");
						getView().showConfirm(message, MessageBoxOptions.YesNo,
								new ConfirmCallBackListener("confirmCallBack_save"));
					} else {
						save();
					}
				}
			}
		});

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Saves only for this callback id with a Yes answer; No or other callbacks do nothing.
		if (callBackId.equals("confirmCallBack_save")
				&& messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			save();
		}
	}

	// 初始化树形框
	private void initFuncPermTree() {
		// Rebinds the right-tree helper to the currently selected admin type and registers its
		// listeners.
		assignedTree = this.getControl("funcpermtree");
		long adminTypeId = getCurSelAdminTypeId();
		sysFuncPermTree = this.getControl("sysfuncpermtree");
		List<Long> adminTypeIdList = new ArrayList<>(1);
		adminTypeIdList.add(adminTypeId);
		assignedTreeUtil = new UserFuncPermTreeUtil(sysFuncPermTree, new TreeView[] { assignedTree }, adminTypeIdList,
				null, null, null); // 只有一个权限树控件，传入树形框数组
		assignedTreeUtil.initListener();
	}

	private void loadAssignedTree() {
		assignedTree = this.getControl("funcpermtree");

		String adminSchemeStrId = (String) this.getModel().getValue("adminschemeid");
		// The scheme id is kept as text in the model; empty text becomes 0 before parsing.
		if (StringUtils.isEmpty(adminSchemeStrId))
			adminSchemeStrId = "0"; // 新增时，adminSchemeStrId为null
		long adminSchemeId = Long.parseLong(adminSchemeStrId);

		assignedTree.deleteAllNodes();

		// The super-admin strategy shows one placeholder node and loads no data.
		if (adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID) { // 预置策略，权限同左边授权树
			TreeNode rootNode = new TreeNode("", "all",
					ResManager.loadKDString("同左边授权树内容", "AdminSchemeEditNewPlugin_11",
							"bos-permission-formplugin"));
			assignedTree.addNode(rootNode);
			return;
		}

		// 插入树形框根节点
		TreeNode rootNode = new TreeNode("", "root#FIRST",
				ResManager.loadKDString("已分配", "AdminSchemeEditNewPlugin_1", "bos-permission-formplugin"));
		// The helper loads the admin type's permissions beneath this root node.
		assignedTree.addNode(rootNode);
		rootNode.setIsOpened(true);

		// 当前虚拟管理员
		long adminTypeId = getCurSelAdminTypeId();

		// 初始化树形框
		initFuncPermTree();

		// For a new scheme the id is 0 here.
		assignedTreeUtil.loadAdminSchemeFromDB(adminSchemeId, adminTypeId);
		expandAssignedTree(assignedTree);
	}

	// 弹出虚拟管理员F7
	private void mulAdminTypeF7Click() {
		MulBasedataEdit mulAdminTypeF7 = this.getControl("muladmintypef7");
		// The multi-select value is reset between beginInit and endInit, so each pick starts from
		// an empty value.
		getModel().beginInit();
		this.getModel().setValue("muladmintypef7", null);
		getModel().endInit();
		// Before the picker opens, admin types already in the grid are filtered out; with rows
		// holding types 5 and 7 the list shows only ids not in (5, 7).
		mulAdminTypeF7.addBeforeF7SelectListener(evt -> {
			int rowCount = this.getModel().getEntryRowCount("entryentity");
			List<Long> adminTypeList = new ArrayList<>(rowCount);
			for (int i = 0; i < rowCount; i++) {
				DynamicObject adminType = (DynamicObject) this.getModel().getValue("admintype", i);
				// 跳过未设置虚拟管理员的行
				if (adminType != null) {
					long adminTypeId = adminType.getLong("id");
					adminTypeList.add(adminTypeId);
				}
			}

			List<QFilter> qList = new ArrayList<>();
			qList.add(new QFilter("id", "not in", adminTypeList));
			((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));

		});
		// Opens the picker in code; the chosen types arrive through propertyChanged.
		mulAdminTypeF7.click();
	}

	/*
	 * 多选框虚拟管理员更改、展示角标切换
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		String propName = e.getProperty().getName();
		if ("muladmintypef7".equals(propName)) {
			if (!(newValue instanceof DynamicObjectCollection))
				return;
			DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
			if (doc.isEmpty())
				return;
			List<Long> adminTypeIds = new ArrayList<>(doc.size());
			for (int index = 0; index < doc.size(); index++) {
				DynamicObject selAdminType = doc.get(index);
				// Within the multi-select collection, fbasedataid_id holds each picked base data
				// id.
				adminTypeIds.add(selAdminType.getLong("fbasedataid_id"));
			}
			// Duplicates are dropped, so picks 9, 4, 9 add two rows; hash order decides which row
			// is created last.
			Set<Long> selAdminTypeIds = new HashSet<>(adminTypeIds);

			// Ends as the index of the last created row, which is then selected and clicked so
			// both trees load for it.
			int newRowIndex = 0;
			for (Long id : selAdminTypeIds) {
				newRowIndex = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("admintype", id, newRowIndex);
			}

			// 默认选中最后一行
			EntryGrid entryGrid = this.getControl("entryentity");
			entryGrid.selectRows(newRowIndex, true);
			entryGrid.entryRowClick(newRowIndex);
		} else if ("shownum".equals(propName)) {
			// 展示角标被切换了
			getPageCache().put("isShowNum", String.valueOf(newValue));

			// 1.加载左侧树
			initSysFuncPermTree();
			expandSysFuncPermTree();

			// 2.加载右侧树型框
			initFuncPermTree();
			// Unlike loadAssignedTree, the scheme id comes from the custom parameters; for the
			// super-admin strategy the right tree is not reloaded.
			Long adminSchemeId = (Long) this.getView().getFormShowParameter().getCustomParams().get("id");
			if (adminSchemeId == null)
				adminSchemeId = 0L;
			if (adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID)
				return;

			assignedTreeUtil.loadAdminSchemeFromDB(adminSchemeId, getCurSelAdminTypeId());
			expandAssignedTree(assignedTree);
		}
	}

	// 获取当前选择的分录行虚拟管理类行ID
	private long getCurSelAdminTypeId() {
		// A cached id wins; otherwise it is derived from the grid and cached, so callers must
		// empty the cache whenever the selection changes.
		String curSelAdminTypeId = getPageCache().get("pageCache_CurSelAdminTypeId");
		if (StringUtils.isNotEmpty(curSelAdminTypeId))
			return Long.parseLong(curSelAdminTypeId);
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		// Returns 0 when no row, several rows or row -1 is selected, or when the grid has no data;
		// e.g. row 2 selected with admin type 1001 caches "1001".
		if (selectRows == null || selectRows.length != 1 || selectRows[0] == -1) {
			return 0;
		}
		EntryData entryData = entryGrid.getEntryData();
		if (entryData == null) {
			return 0;
		}
		DynamicObject[] dataEntitys = entryData.getDataEntitys();
		if (dataEntitys == null || dataEntitys.length == 0) {
			return 0;
		}
		DynamicObject adminType = dataEntitys[selectRows[0]];
		long adminTypeId = adminType.getLong(ADMINTYPE_ID);
		getPageCache().put("pageCache_CurSelAdminTypeId", adminTypeId + "");
		return adminTypeId;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Runs before the row is removed, while the selection still points at the row being
		// deleted.
		if ("deleteentry".equals(operateKey)) {
			long adminTypeId = getCurSelAdminTypeId();

			// Drops that admin type's cached node and parent maps.
			getPageCache().remove("nodeMap$" + adminTypeId);
			getPageCache().remove("parentMap$" + adminTypeId);

			String delAdminTypeIds = getPageCache().get("pgCache_delAdminTypeIds");
			Set<String> delAdminTypeIdsSet;
			if (StringUtils.isNotEmpty(delAdminTypeIds)) {
				// The deleted ids are kept as a JSON string set; deleting type 30 after ["12"]
				// stores ["12","30"].
				delAdminTypeIdsSet = JSON.parseObject(delAdminTypeIds, Set.class);
			} else {
				delAdminTypeIdsSet = new HashSet<String>(8);
			}
			delAdminTypeIdsSet.add(String.valueOf(adminTypeId));
			getPageCache().put("pgCache_delAdminTypeIds", JSON.toJSONString(delAdminTypeIdsSet));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();
		// After removal the changed flag is set and the cached id emptied so the tree reload
		// follows the new selection.
		if ("deleteentry".equals(operateKey)) {
			// 删除虚拟管理员分录行，标记权限数据已修改
			getPageCache().put("pgcache_PermDataChanged", "true"); // 修改权限数据标记

			EntryGrid entryGrid = this.getControl("entryentity");
			EntryData entryData = entryGrid.getEntryData();

			if (entryData != null) {
				DynamicObject[] dataEntitys = entryData.getDataEntitys();
				// With no rows left the right tree is reloaded for admin type 0, which shows only
				// the root node.
				if (dataEntitys == null || dataEntitys.length == 0) {
					getPageCache().put("pageCache_CurSelAdminTypeId", ""); // 修改当前虚拟管理员ID
					loadAssignedTree();
					return;
				}
				// Otherwise the first remaining row is selected before the reload.
				entryGrid.selectRows(0);
				getPageCache().put("pageCache_CurSelAdminTypeId", ""); // 修改当前虚拟管理员ID
			}
			loadAssignedTree();
		}
	}

	// 保存
	private void save() {
		// Save steps run in order: uniqueness checks, version check, non-empty grid, then the
		// transactional write and form refresh.
		String adminSchemeIdStr = (String) this.getModel().getValue("adminschemeid");
		Long adminSchemeId = StringUtils.isEmpty(adminSchemeIdStr) ? 0L : Long.parseLong(adminSchemeIdStr);
		String number = (String) this.getModel().getValue("number");
		// The name is compared using its value in the current locale only.
		String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
		String lastModifyTime = this.getPageCache().get(PGKEY_LASTMODIFYTIME);

		assignedTree = this.getControl("funcpermtree");

		// 编码与名称是否重复
		QFilter numberFilter = new QFilter("number", "=", number).and("id", "<>", adminSchemeId);
		QFilter nameFilter = new QFilter("name", "=", name).and("id", "<>", adminSchemeId);
		if (QueryServiceHelper.queryOne("perm_adminscheme", "id", new QFilter[] { numberFilter }) != null) {
			this.getView().showErrorNotification(ResManager.loadKDString("“编码”已存在，保存失败。",
					"AdminSchemeEditNewPlugin_3", "bos-permission-formplugin"));
			return;
		}
		if (QueryServiceHelper.queryOne("perm_adminscheme", "id", new QFilter[] { nameFilter }) != null) {
			this.getView().showErrorNotification(ResManager.loadKDString("“名称”已存在，保存失败。",
					"AdminSchemeEditNewPlugin_4", "bos-permission-formplugin"));
			return;
		}

		DynamicObject adminSchemeObj = null;
		try {
			// 修改 判断数据版本
			if (adminSchemeId != 0) {
				adminSchemeObj = BusinessDataServiceHelper.loadSingle(adminSchemeId, "perm_adminscheme");
				Date modifyTime = adminSchemeObj.getDate("modifytime");
				Date createTime = adminSchemeObj.getDate("createtime");
				String modTime = null == modifyTime ? createTime.toString() : modifyTime.toString();
				if (lastModifyTime != null && !lastModifyTime.equals(modTime)) {
					this.getView().showErrorNotification(ResManager.loadKDString("当前数据已被更改或删除，请退出重新编辑。",
							"AdminSchemeEditNewPlugin_11", "bos-permission-formplugin"));
					return;
				}
			}
		} catch (Exception ex) {
			// Any exception while reloading is logged and reported with the same message as a
			// version mismatch.
			logger.error(ex);
			this.getView().showErrorNotification(ResManager.loadKDString("当前数据已被更改或删除，请退出重新编辑。",
					"AdminSchemeEditNewPlugin_11", "bos-permission-formplugin"));
			return;
		}

		EntryGrid entryGrid = this.getControl("entryentity");
		EntryData entryData = entryGrid.getEntryData();
		// A grid without data or rows blocks saving before any write.
		if (entryData == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("未选择“虚拟管理员”，保存失败。",
					"AdminSchemeEditNewPlugin_2", "bos-permission-formplugin"));
			return;
		}
		DynamicObject[] entryRowObjsFromView = entryData.getDataEntitys();
		if (entryRowObjsFromView == null || entryRowObjsFromView.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("未选择“虚拟管理员”，保存失败。",
					"AdminSchemeEditNewPlugin_2", "bos-permission-formplugin"));
			return;
		}
		// All writes use this transaction handle; the inner catch marks it for rollback and
		// try-with-resources closes it.
		try (TXHandle txHandle = TX.required()) {
			try {
				// New schemes get a generated id and are created disabled ("0") with status "C",
				// not preset and not allowing business operations.
				if (adminSchemeId == 0) {
					adminSchemeObj = BusinessDataServiceHelper.newDynamicObject("perm_adminscheme");
					adminSchemeId = DB.genLongId("perm_adminscheme");
					adminSchemeObj.set("id", adminSchemeId);
					adminSchemeObj.set("creator", RequestContext.get().getCurrUserId());
					adminSchemeObj.set("enable", "0");
					adminSchemeObj.set("isallowbizoperate", false);
					adminSchemeObj.set("ispreset", false);
					adminSchemeObj.set("status", "C");
				}

				adminSchemeObj.set("number", number);
				adminSchemeObj.set("name", name);
				adminSchemeObj.set("description", this.getModel().getValue("description"));

				// 权限数据：管理员对应权限数据
				DynamicObjectCollection adminTypeColFromDB = adminSchemeObj.getDynamicObjectCollection("entryentity");
				DynamicObjectType adminTypeObjType = adminTypeColFromDB.getDynamicObjectType();
				adminTypeColFromDB.clear();

				// 逐个虚拟管理员收集已分配的功能权限
				List<Integer> blankAdminTypeList = new LinkedList<>(); // 没选择功能权限的空虚拟管理员
				for (int i = 0; i < entryRowObjsFromView.length; i++) {
					long adminTypeIdFromView = entryRowObjsFromView[i].getLong(ADMINTYPE_ID);
					long entryId = entryRowObjsFromView[i].getLong("entrypk");

					DynamicObject newAdminTypeObj = new DynamicObject(adminTypeObjType);
					newAdminTypeObj.set("admintype", adminTypeIdFromView);
					newAdminTypeObj.set("id", entryId);

					/* 权限数据子分录 */
					DynamicObjectCollection newPermDataCol = newAdminTypeObj.getDynamicObjectCollection("subentryentity");
					DynamicObjectType permDataObjType = newPermDataCol.getDynamicObjectType();

					List<Long> adminTypeIdList = new ArrayList<>(1);
					adminTypeIdList.add(adminTypeIdFromView);
					// A helper scoped to this row's admin type supplies the final permissions
					// chosen in the tree.
					this.assignedTreeUtil = new UserFuncPermTreeUtil(sysFuncPermTree, new TreeView[] { assignedTree },
							adminTypeIdList, null, null, null);

					List<Map<String, String>> curPermData = assignedTreeUtil.getCurPermData(); // 该树形框最后选择好的功能权限点
					// Admin types without permissions are not saved and their grid indexes are
					// recorded; with rows 0 to 2 and row 1 empty, two entries are saved and grid
					// row 1 is removed afterwards.
					if (curPermData.isEmpty()) {
						blankAdminTypeList.add(i);
						continue; // 该管理员没选功能权限，就不保存
					}

					// 将权限数据依次存入子分录
					for (Map<String, String> permData : curPermData) {
						// Each permission map yields the app id, entity number and permission item
						// stored in the bizapp, entity and permitem sub-entry fields.
						String appId = permData.get("appId");
						String entityNumber = permData.get("entityNumber");
						String permItemId = permData.get("permItemId");
						DynamicObject permDataObj = new DynamicObject(permDataObjType);
						permDataObj.set("bizapp", appId);
						permDataObj.set("entity", entityNumber);
						permDataObj.set("permitem", permItemId);
						newPermDataCol.add(permDataObj); // 存入保存动态对象
					}
					adminTypeColFromDB.add(newAdminTypeObj);
				}

				// 保存授权
				SaveServiceHelper.save(new DynamicObject[] { adminSchemeObj });
				String enable = adminSchemeObj.getString("enable");
				// Only for enabled schemes; new schemes are created with "0", so this branch
				// applies to existing enabled schemes.
				if (enable.equals("1")) {
					UpgradeAdminUtil.upgrade(1, new StringBuilder(), 2);
					List<Long> adminTypeList = new ArrayList<>(3);
					adminTypeList.add(1L);
					adminTypeList.add(2L);
					adminTypeList.add(3L);
					StringBuilder curAdminTypeIdStr = new StringBuilder(); // 将要更新的用户id
					for (DynamicObject adminType : adminTypeColFromDB) {
						Long adminTypeId = adminType.getLong(ADMINTYPE_ID);
						// adminTypeId is a Long, so remove(Object) drops the matching value rather
						// than an index.
						adminTypeList.remove(adminTypeId);
						curAdminTypeIdStr.append("'").append(adminTypeId).append("',");
					}
					// Strips the trailing comma; the length check skips the update when no entry
					// was saved. Saved types 2 and 50 give '2','50', leaving 1 and 3 for the next
					// update.
					if (curAdminTypeIdStr.length() > 1) {
						curAdminTypeIdStr.deleteCharAt(curAdminTypeIdStr.length() - 1);
						String sql = new StringBuilder("update t_sec_user set fenable = '1' where fid in (")
								.append(curAdminTypeIdStr).append(")").toString();
						DB.execute(DBRoute.basedata, sql);
					}

					// Ids from the fixed list of three that no saved entry uses get fenable '0'.
					if (!adminTypeList.isEmpty()) {
						StringBuilder delAdminTypeIdStr = new StringBuilder(); // 将要更新的补充用户id
						for (Long adminTypeId : adminTypeList)
							delAdminTypeIdStr.append("'").append(adminTypeId).append("',");
						delAdminTypeIdStr.deleteCharAt(delAdminTypeIdStr.length() - 1);
						String sql = new StringBuilder("update t_sec_user set fenable = '0' where fid in (")
								.append(delAdminTypeIdStr).append(")").toString();
						DB.execute(DBRoute.basedata, sql);
					}
				}

				// Rows without permissions are removed from the grid, and the first remaining
				// row's admin type is cached directly so the tree reload uses it.
				if (!blankAdminTypeList.isEmpty()) {
					this.getModel().deleteEntryRows("entryentity",
							blankAdminTypeList.stream().mapToInt(Integer::intValue).toArray());
					DynamicObject[] curEntryRows = entryGrid.getEntryData().getDataEntitys();
					if (curEntryRows.length != 0) {
						entryGrid.selectRows(0);
						getPageCache().put("pageCache_CurSelAdminTypeId", "");
						getPageCache().put("pageCache_CurSelAdminTypeId", curEntryRows[0].getString("admintype_id"));
						loadAssignedTree();
					}
				}
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdminSchemeEditNewPlugin_5",
						"bos-permission-formplugin"));
				// Permission caches are cleared once the scheme is written.
				PermissionServiceHelper.clearAllCache();

				// 数据刷新
				this.getModel().setValue("adminschemeid", adminSchemeId);
				this.getView().getFormShowParameter().setCustomParam("id", adminSchemeId);
				refreshForm();
				int entryCount = this.getModel().getEntryRowCount("entryentity");
				// Reselecting row 0 rebuilds both trees for the reloaded entries.
				if (entryCount > 0) {
					entryGrid.selectRows(0);
					entryGrid.entryRowClick(0);
				}

				// 刷新父视图列表
				IFormView parentView = this.getView().getParentView();
				// The parent list is refreshed by clicking its refresh toolbar item and sending
				// the action to that view.
				if (parentView != null) {
					Toolbar toolbar = parentView.getControl("toolbarap");
					toolbar.itemClick("tblrefresh", "refresh");
					this.getView().sendFormAction(parentView);
				}

			} catch (Exception ex) {
				// Errors are logged at info level and the exception message is appended to the
				// failure notice.
				logger.info("AdminSchemeEditNewPlugin: " + ex.getMessage());
				// 标记事务回滚
				txHandle.markRollback();
				this.getView().showErrorNotification(ResManager.loadKDString("保存失败。" + ex.getMessage(),
						"AdminSchemeEditNewPlugin_6", "bos-permission-formplugin"));
			}
		}
	}
}
