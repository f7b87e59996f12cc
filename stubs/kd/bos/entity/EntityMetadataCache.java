// Stand-in of the platform's kd.bos.entity.EntityMetadataCache: entity metadata from the
// database's t_meta_formdesign (fnumber) and t_meta_formdesign_l (display name per language).
package kd.bos.entity;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class EntityMetadataCache {
    /** Null when the entity has no metadata row. */
    public static MainEntityType getDataEntityType(String number) {
        String sql = "select d.fnumber, l.fname from t_meta_formdesign d left join t_meta_formdesign_l l"
            + " on l.fid = d.fid and l.flocaleid = ? where d.fnumber = ?";
        return DB.query(DBRoute.meta, sql, new Object[] {RequestContext.get().getLang().name(), number},
            rs -> rs.next() ? new MainEntityType(rs.getString(1), new LocaleString(rs.getString(2))) : null);
    }
}
