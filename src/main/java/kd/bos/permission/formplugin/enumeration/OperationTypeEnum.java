/*
 * Maps each operation constant to the lowercase code that getType returns; delete is the only
 * constant.
 */
package kd.bos.permission.formplugin.enumeration;

/**
 * 操作类型
 */
public enum OperationTypeEnum {

    /**
     * 删除
     */
    DELETE("delete");

    private final String type;

    OperationTypeEnum(String type) {
        this.type = type;
    }

    /**
     * 操作编码
     */
    public String getType() {
        return type;
    }
}
