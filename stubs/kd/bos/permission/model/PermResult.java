// Stand-in of the platform's kd.bos.permission.model.PermResult: code 0 is success.
package kd.bos.permission.model;

public class PermResult {
    private final int code;
    private final String msg;

    public PermResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
