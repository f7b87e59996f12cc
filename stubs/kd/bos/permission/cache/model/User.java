// Stand-in of the platform's kd.bos.permission.cache.model.User: a user as the permission cache
// holds it, read from a bos_user store row (department and position from the first row of its
// entry "entryentity": dpt, position) and its forbidden flag.
package kd.bos.permission.cache.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class User {
    private final DynamicObject row;
    private final String forbidden;

    public User(DynamicObject row, String forbidden) {
        this.row = row;
        this.forbidden = forbidden;
    }

    public Long getDpId() {
        return (Long) row.get("entryentity.dpt_id");
    }

    public String getPosition() {
        return row.getString("entryentity.position");
    }

    public Date getFuserdisabletime() {
        return row.getDate("disabletime");
    }

    public Long getFuserdisablerid() {
        return (Long) row.get("disabler_id");
    }

    public Object getFavatar() {
        return row.get("picturefield");
    }

    public Object getFtruename() {
        return row.get("name");
    }

    public Object getFnumber() {
        return row.get("number");
    }

    public Object getFphone() {
        return row.get("phone");
    }

    public Object getFemail() {
        return row.get("email");
    }

    public Object getFgender() {
        return row.get("gender");
    }

    public Object getFislocked() {
        return row.get("islocked");
    }

    public Object getFisforbidden() {
        return forbidden;
    }
}
