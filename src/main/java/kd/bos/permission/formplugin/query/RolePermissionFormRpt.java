/*
 * Form-side plugin for the role permission report. It makes most columns sortable and filterable,
 * and wires the cloud, app and object-type pickers so each narrows the next. A query needs at
 * least one condition other than the permission item, and a log entry is written when the default
 * query parameters are set. The object-type picker is limited to entities that have permission
 * items; that id set is fetched once and kept as JSON in the page cache.
 */
package kd.bos.permission.formplugin.query;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.constant.form.QueryPermReportConst;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;


public class RolePermissionFormRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	/**
	 * Page cache key for the JSON set of entity ids that the object-type picker may show.
	 */
	public static final String PGCACHEKEY_HASRIGHT_ENTNUMS = "PGCACHE_HASRIGHT_ENTNUMS";

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> list) {
		super.setSortAndFilter(list);
		for (SortAndFilterEvent event : list) {
			// Only entitytype and permitem keep the base settings; every other column gets sort
			// and filter.
			if (event.getColumnName().equals("entitytype") || event.getColumnName().equals("permitem")) {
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
		BasedataEdit edit = this.getView().getControl("selectentitytype");
		edit.addBeforeF7SelectListener(this);
	}

	/**
	 * Returns the cached set, or an empty set when nothing is cached. The caller treats an empty
	 * set as a cache miss, so a set that was empty when first fetched is fetched again on each
	 * open.
	 */
	private Set<String> getHasRightEntNumsFromCache() {
		String hasRightEntNumsCache = this.getPageCache().get(PGCACHEKEY_HASRIGHT_ENTNUMS);
		if (StringUtils.isNotEmpty(hasRightEntNumsCache)) {
			return SerializationUtils.fromJsonString(hasRightEntNumsCache, Set.class);
		}

		return new HashSet<>(8);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		// The query is rejected when all five conditions are empty, or when only the permission
		// item is set; any other combination goes on to the base check.
		if (filterInfo.getString("selectperm") == null && filterInfo.getString("selectrole") == null && filterInfo.getString("selectapp") == null
				&& filterInfo.getString("selectentitytype") == null && filterInfo.getString("selectcloud") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入查询项。", "RolePermissionFormRpt_0", "bos-permission-formplugin"));
			return false;
		}

		else if (filterInfo.getString("selectperm") != null && filterInfo.getString("selectrole") == null && filterInfo.getString("selectapp") == null
				&& filterInfo.getString("selectentitytype") == null && filterInfo.getString("selectcloud") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("不能只查询权限项。", "RolePermissionFormRpt_1", "bos-permission-formplugin"));
			return false;
		}

		return super.verifyQuery(queryParam);
	}

	private void initF7() {
		BasedataEdit cloudF7 = this.getControl("selectcloud");
		PermQueryReportUtil.setCloudFilterForStdBlackList(cloudF7);

		BasedataEdit appF7 = this.getControl("selectapp");
		PermQueryReportUtil.setAppFilter(appF7, this.getModel(), "selectcloud");

		BasedataEdit objectTypeCtrl = this.getControl("selectentitytype");
		// Runs each time the picker opens: it reads the id set from the page cache, fills the
		// cache on first use, and limits the picker to those ids.
		objectTypeCtrl.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {

			Set<String> hasPermitemEntity = this.getHasRightEntNumsFromCache();
			if (hasPermitemEntity.isEmpty()) {
				hasPermitemEntity = PermQueryReportUtil.getRightEntityId();
				this.getPageCache().put(PGCACHEKEY_HASRIGHT_ENTNUMS,
						SerializationUtils.toJsonString(hasPermitemEntity));
			}

			QFilter filter = new QFilter("id", "in", hasPermitemEntity);
			objectTypeCtrl.setQFilter(filter);

		});

		// The object-type control is tied to selectapp in the same way the app picker is tied to
		// selectcloud above.
		PermQueryReportUtil.setBizObjectFilter(objectTypeCtrl, this.getModel(), "selectapp");
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		// A log entry is written each time the default query parameters are set up, that is, when
		// the report opens.
		PermQueryReportUtil.writeLog("83bfebc8000037ac", "role_perm_report", QueryPermReportConst.getOP_NAME_LOGIN(), QueryPermReportConst.getOP_DESC_LOGINSUCCESS());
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
