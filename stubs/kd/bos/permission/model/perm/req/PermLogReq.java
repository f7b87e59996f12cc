// Stand-in of the platform's kd.bos.permission.model.perm.req.PermLogReq: what a permission log
// entry records about the operation, kept as the log map's keys.
package kd.bos.permission.model.perm.req;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class PermLogReq {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Boolean signPermLog;

    public Boolean getSignPermLog() {
        return signPermLog;
    }

    /** The log map: busi_from, busi_type, form_identity, op, opbtn, ... */
    public Map<String, Object> toLogMap() {
        return new LinkedHashMap<>(values);
    }

    public void setSignPermLog(Boolean signPermLog) {
        this.signPermLog = signPermLog;
    }

    public void setBusiFrom(String busiFrom) {
        values.put("busi_from", busiFrom);
    }

    public void setBusiType(String busiType) {
        values.put("busi_type", busiType);
    }

    public void setFormIdentity(String formIdentity) {
        values.put("form_identity", formIdentity);
    }

    public void setOp(String op) {
        values.put("op", op);
    }

    public void setOpbtn(String opbtn) {
        values.put("opbtn", opbtn);
    }

    public void setInterfaceMethod(String interfaceMethod) {
        values.put("interface_method", interfaceMethod);
    }

    public void setOpItemId(String opItemId) {
        values.put("op_item_id", opItemId);
    }

    public void setOpItemNumber(String opItemNumber) {
        values.put("op_item_number", opItemNumber);
    }

    public void setOpItemName(String opItemName) {
        values.put("op_item_name", opItemName);
    }

    public void setOperTime(Date operTime) {
        values.put("oper_time", operTime);
    }

    public void setClientType(String clientType) {
        values.put("client_type", clientType);
    }

    public void setClientIp(String clientIp) {
        values.put("client_ip", clientIp);
    }
}
