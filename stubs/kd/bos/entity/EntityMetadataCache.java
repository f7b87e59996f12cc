// Stand-in of the platform's kd.bos.entity.EntityMetadataCache: entity metadata from the
// database's t_meta_formdesign (fnumber) and t_meta_formdesign_l (display name per language);
// every entity reads as basedata (number, name). An entity object (bos_entityobject store row)
// with "controlfunction": false has no function-permission control.
package kd.bos.entity;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class EntityMetadataCache {
    /** Null when the entity has no metadata row. */
    public static MainEntityType getDataEntityType(String number) {
        String sql = "select d.fnumber, l.fname from t_meta_formdesign d left join t_meta_formdesign_l l"
            + " on l.fid = d.fid and l.flocaleid = ? where d.fnumber = ?";
        return DB.query(DBRoute.meta, sql, new Object[] {RequestContext.get().getLang().name(), number},
            rs -> rs.next() ? new BasedataEntityType(rs.getString(1), new LocaleString(rs.getString(2))) : null);
    }

    public static PermissionControlType getPermissionControlType(String number) {
        DynamicObject entity = Host.get().store.byId("bos_entityobject", number);
        return new PermissionControlType(entity == null || !entity.containsProperty("controlfunction")
            || entity.getBoolean("controlfunction"));
    }
}
