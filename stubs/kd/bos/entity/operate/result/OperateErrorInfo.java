// Stand-in of the platform's kd.bos.entity.operate.result.OperateErrorInfo.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private final String errorCode;

    public OperateErrorInfo(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
