/*
 * Drives the algorithm and length combo boxes of a scheme edit form from the map returned by
 * SchemeUtil.getSupportAlgorithms. initialize loads the map once per plugin instance, and
 * afterBindData fills the algorithm list from its keys. A change of algorithm reloads the length
 * list from that algorithm's entry. On submit, the number field is trimmed before the operation
 * continues.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.util.SchemeUtil;

/**
 * 编辑方案插件
 */
public class SchemeEditPlugin extends AbstractBasePlugIn {

    private static final String OP_SUBMIT = "submit";

    /**
     * Key view of lenSupport; afterBindData reads it, so it depends on initialize having run
     * first.
     */
    private Set<String> transformations;

    /**
     * Maps each algorithm name to the lengths it supports; the first length in each list becomes
     * the default selection.
     */
    private Map<String, List<Integer>> lenSupport;

    @Override
    public void initialize() {
        super.initialize();

        lenSupport = SchemeUtil.getSupportAlgorithms();
        transformations = lenSupport.keySet();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        ComboEdit algorithmEdit = getView().getControl("algorithm");
        List<ComboItem> comboItems = createAlgorithmComboItems(transformations);
        algorithmEdit.setComboItems(comboItems);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (StringUtils.equals(e.getProperty().getName(), "algorithm")) {
            String algorithm = (String) this.getModel().getValue("algorithm");
            ComboEdit lengthEdit = getView().getControl("length");

            // An algorithm missing from the map gives null, which createLengthComboItems turns
            // into an empty list, and then the length combo and its value are left as they were.
            List<Integer> lengths = lenSupport.get(algorithm);
            List<ComboItem> comboItems = createLengthComboItems(lengths);
            if (!comboItems.isEmpty()) {
                lengthEdit.setComboItems(comboItems);
                // The first supported length is stored as text to match the combo item values; for
                // lengths [128, 256] it sets "128".
                getModel().setValue("length", lengths.get(0).toString());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate op = (FormOperate) e.getSource();
        if (StringUtils.equals(op.getOperateKey(), OP_SUBMIT)) {
            // Surrounding whitespace is removed before submit; a null number stays null, and
            // updateView shows the trimmed value.
            DynamicObject dataEntity = getModel().getDataEntity(true);
            String number = dataEntity.getString("number");
            dataEntity.set("number", number == null ? null : number.trim());
            this.getView().updateView("number");
        }
    }

    private List<ComboItem> createAlgorithmComboItems(Set<String> algorithms) {
        if (CollectionUtils.isEmpty(algorithms)) {
            return new ArrayList<>(0);
        }

        // Id, value and caption are all the algorithm name, and the item order follows the key
        // set's iteration order.
        List<ComboItem> items = new ArrayList<>(algorithms.size());
        for (String algorithm : algorithms) {
            ComboItem item = new ComboItem();
            item.setId(algorithm);
            item.setValue(algorithm);
            item.setCaption(new LocaleString(algorithm));
            items.add(item);
        }

        return items;
    }

    private List<ComboItem> createLengthComboItems(List<Integer> lengths) {
        if (CollectionUtils.isEmpty(lengths)) {
            return new ArrayList<>(0);
        }

        List<ComboItem> items = new ArrayList<>(lengths.size());
        // Each length becomes text for id, value and caption, so 256 yields an item with "256" in
        // all three.
        for (int length : lengths) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(length));
            item.setValue(String.valueOf(length));
            item.setCaption(new LocaleString(String.valueOf(length)));
            items.add(item);
        }

        return items;
    }
}
