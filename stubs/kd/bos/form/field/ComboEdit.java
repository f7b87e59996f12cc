// Stand-in of the platform's kd.bos.form.field.ComboEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean mustInput;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /**
     * Stored only; the platform makes the field required.
     */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
