// Stand-in of the platform's kd.bos.form.operate.AbstractOperate.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
