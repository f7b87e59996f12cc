// Stand-in of the platform's kd.bos.orm.query.QFilter: evaluated in memory against DynamicObjects;
// a filter on a reference compares its id.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nest.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nest.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Evaluates left to right, and binding tighter than or. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        boolean pending = result;
        List<Boolean> ors = new ArrayList<>();
        for (Object[] n : nest) {
            boolean r = ((QFilter) n[1]).test(row);
            if ("and".equals(n[0])) {
                pending = pending && r;
            } else {
                ors.add(pending);
                pending = r;
            }
        }
        ors.add(pending);
        return ors.contains(Boolean.TRUE);
    }

    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if ("1".equals(property) && value != null) {
            return "1".equals(String.valueOf(value));
        }
        Object value = row.get(property);
        Object actual = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        switch (cp) {
            case "=":
                return same(actual, this.value);
            case "!=":
            case "<>":
                return !same(actual, this.value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && String.valueOf(actual).matches(likeRegex(String.valueOf(this.value)));
            case "not like":
                return actual == null || !String.valueOf(actual).matches(likeRegex(String.valueOf(this.value)));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return compare(actual, this.value);
            default:
                throw new IllegalArgumentException("QFilter operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    private boolean compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return false;
        }
        int c;
        if (actual instanceof Number || expected instanceof Number) {
            c = Double.compare(Double.parseDouble(actual.toString()), Double.parseDouble(expected.toString()));
        } else if (actual instanceof java.util.Date && expected instanceof java.util.Date) {
            c = ((java.util.Date) actual).compareTo((java.util.Date) expected);
        } else {
            c = actual.toString().compareTo(expected.toString());
        }
        switch (cp) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }

    private static String likeRegex(String pattern) {
        StringBuilder sb = new StringBuilder("(?s)");
        for (char ch : pattern.toCharArray()) {
            sb.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Objects.equals(truth(a), truth(b));
        }
        return a.toString().equals(b.toString());
    }

    private static Boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** An expression in SQL form, for DataSet.filter. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(selfString());
        for (Object[] n : nest) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }

    private String selfString() {
        if (cp.endsWith("in")) {
            StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(" (");
            String sep = "";
            for (Object v : values()) {
                sb.append(sep).append(literal(v));
                sep = ",";
            }
            return sb.append(values().isEmpty() ? "NULL" : "").append(')').toString();
        }
        if (cp.startsWith("is")) {
            return property + " " + cp;
        }
        return property + " " + cp + " " + literal(value);
    }

    private static String literal(Object v) {
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }

    /** The filter, nested ones included, as JSON text. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", value);
        JSONArray nested = new JSONArray();
        for (Object[] n : nest) {
            nested.add(new Object[] {n[0], ((QFilter) n[1]).toJson()});
        }
        o.put("nest", nested);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), o.get("value"));
        for (Object n : o.getJSONArray("nest")) {
            JSONArray pair = (JSONArray) n;
            f.nest.add(new Object[] {pair.getString(0), fromJson(pair.getJSONObject(1))});
        }
        return f;
    }
}
