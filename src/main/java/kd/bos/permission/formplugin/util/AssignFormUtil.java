/*
 * Static helpers for assignment forms. entryChange and deletedRows turn change and delete events
 * into the entry data they touch. addIds and toSet keep a set of ids as a JSON string.
 * setFromParam and dimField read form open parameters. showStored queries the permission database
 * for the header object and refills an entry, and optionally a sub-entry, inside
 * beginInit/endInit. It reads the header field's primary key, so that field must be set, for
 * example by setFromParam, before showStored runs.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;

/**
 * 分配界面（角色分配用户、用户或用户组分配角色、用户禁用功能权限）共用：
 * 表头（角色、用户、用户组）确定后显示其已保存的分配；分录的变化与删除记为可能变化的用户或维度id。
 */
public final class AssignFormUtil {

    private AssignFormUtil() {
    }

    /**
     * propertyChanged 中分录字段的变化；表头字段变化时为null
     */
    public static ChangeData entryChange(IDataModel model, PropertyChangedArgs e) {
        // Only the first change in the set is examined, so the change set must not be empty, and
        // any further changes in the same event are ignored.
        ChangeData changeData = e.getChangeSet()[0];
        // This is an identity comparison: a change on the model's root object is a header field
        // change and yields null, while a change on any other object (an entry row) is returned.
        return changeData.getDataEntity() == model.getDataEntity() ? null : changeData;
    }

    /**
     * beforeDeleteRow 中要删除的分录行
     */
    public static List<DynamicObject> deletedRows(IDataModel model, BeforeDeleteRowEventArgs e) {
        List<DynamicObject> rows = new ArrayList<>();
        for (int index : e.getRowIndexs()) {
            // Each row index is resolved against the entry named by the event's entry property; in
            // beforeDeleteRow the rows still exist, so their data can be read here.
            rows.add(model.getEntryRowEntity(e.getEntryProp().getName(), index));
        }
        return rows;
    }

    /**
     * 把id（引用对象取其主键，空值不计）加入JSON形式的id集合，返回新的JSON
     */
    public static String addIds(String idsJson, Object... values) {
        Set<String> ids = toSet(idsJson);
        // toSet gives null for an empty or missing JSON string, so start from an empty set.
        if (ids == null) {
            ids = new HashSet<>();
        }
        for (Object value : values) {
            // A DynamicObject contributes its primary key and any other value is used as is. For
            // example, addIds("[\"1\"]", a role whose key is 5, null) yields a set of "1" and "5",
            // and duplicates collapse.
            Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (id != null && !id.toString().isEmpty()) {
                ids.add(id.toString());
            }
        }
        return SerializationUtils.toJsonString(ids);
    }

    /**
     * JSON形式的id集合，没有时为null
     */
    @SuppressWarnings("unchecked")
    public static Set<String> toSet(String idsJson) {
        // The result is copied into a new HashSet, so the caller always gets a mutable set
        // whatever collection the deserializer returns.
        return StringUtils.isEmpty(idsJson) ? null : new HashSet<>(SerializationUtils.fromJsonString(idsJson, Set.class));
    }

    /**
     * 打开参数中有表头对象的id时设置表头字段（随即显示其已保存的分配）
     */
    public static void setFromParam(IFormView view, String headKey, String paramKey) {
        Object id = view.getFormShowParameter().getCustomParam(paramKey);
        // With no such parameter the header field is left as it is.
        if (id != null) {
            view.getModel().setValue(headKey, id);
        }
    }

    /**
     * 用户、用户组分配界面维度分录的维度字段：组织维度（打开参数 isOrgDimType）为 org_number，否则为 dim_num
     */
    public static String dimField(IFormView view) {
        Object isOrgDimType = view.getFormShowParameter().getCustomParam("isOrgDimType");
        // String.valueOf turns a missing parameter into "null", which parses as false, so a
        // missing flag selects dim_num; both Boolean true and the string "true" select org_number.
        return Boolean.parseBoolean(String.valueOf(isOrgDimType)) ? "org_number" : "dim_num";
    }

    /**
     * 显示表头对象在当前维度类型下已保存的分配，不记为变化。sql 的参数依次为表头对象id、维度类型
     * （打开参数 dimTypeParam）；第一列相同的行为分录 entry 的一行，fields[0] 取第一列；有下级分录时
     * 每行查询结果为其一行，其余字段依次取其余各列，否则其余字段设在分录行上。空值不设。
     *
     * @return 查询结果
     */
    public static List<Object[]> showStored(IFormView view, String headKey, String dimTypeParam, String sql,
            String entry, String subEntry, String... fields) {
        IDataModel model = view.getModel();
        DynamicObject head = (DynamicObject) model.getValue(headKey);
        // With no header object the first SQL parameter is null; the second is taken as is from
        // the open parameter named by dimTypeParam.
        Object[] params = {head == null ? null : head.getPkValue(), view.getFormShowParameter().getCustomParam(dimTypeParam)};
        List<Object[]> rows = DB.query(DBRoute.permission, sql, params, rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                // Every column is copied by position, from 1-based JDBC column i+1 to array slot
                // i.
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                list.add(row);
            }
            return list;
        });
        // The rows are filled in init mode, so the setValue calls below do not raise change
        // events.
        model.beginInit();
        model.deleteEntryData(entry);
        int index = -1;
        Object left = null;
        for (Object[] row : rows) {
            // Result rows are grouped only while the first column repeats on adjacent rows, so the
            // SQL should order by that column. For example, (1,a),(1,b),(2,c) with a sub-entry
            // gives two entry rows, the first holding two sub-entry rows.
            boolean newRow = index < 0 || !Objects.equals(row[0], left);
            if (newRow) {
                left = row[0];
                index = model.createNewEntryRow(entry);
                model.setValue(fields[0], row[0], index);
            }
            // The entry row is made current so that createNewEntryRow on the sub-entry adds the
            // sub row under it.
            model.setEntryCurrentRowIndex(entry, index);
            int subIndex = subEntry == null ? index : model.createNewEntryRow(subEntry);
            // Without a sub-entry, only the first result row of a group fills the remaining
            // fields; in (1,a),(1,b) the value b is never set.
            for (int i = 1; i < fields.length && (newRow || subEntry != null); i++) {
                if (row[i] != null) {
                    model.setValue(fields[i], row[i], subIndex);
                }
            }
        }
        model.setEntryCurrentRowIndex(entry, 0);
        model.endInit();
        // The control is refreshed so the client shows the rows that were filled in init mode.
        view.updateView(entry);
        return rows;
    }
}
