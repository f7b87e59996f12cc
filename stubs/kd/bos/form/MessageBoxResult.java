// Stand-in of the platform's kd.bos.form.MessageBoxResult: the OK button answers Yes.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
