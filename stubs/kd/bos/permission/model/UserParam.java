// Stand-in of the platform's kd.bos.permission.model.UserParam: one user to update, and the outcome
// that the user service reports on it.
package kd.bos.permission.model;

import java.util.Map;

public class UserParam {
    private long id;
    private Map<String, Object> dataMap;
    private boolean success;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
