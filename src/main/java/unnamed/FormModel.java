/*
 * Collects the names and current values of a Form's text, file, folder and hidden fields by
 * walking its selected item group and looking up each item's entry.
 */
package unnamed;

import java.util.Vector;

/**
 * The field values of a form.
 */
public final class FormModel {
    private Form form;

    public FormModel(Form form) {
        this.form = form;
    }

    /** {names, values} of the form's fields, hidden ones included, in page order. */
    public String[][] getValues() {
        Vector names = new Vector();
        Vector values = new Vector();
        ItemGroup group = this.form.selectedGroup;
        for (int i = 0; i < group.count; i++) {
            byte[] item = Form.cellData(group, i);
            // Text, break and file-row items are skipped; entry[0] holds the field name and
            // entry[1] its value.
            if (Form.isInputType(item[0]) || item[0] == Form.HIDDEN) {
                Object[] entry = (Object[]) this.form.entries.elementAt(ItemGroup.readIndex(item, ItemList.entryKey, 0));
                names.addElement(entry[0]);
                values.addElement(entry[1]);
            }
        }
        // Index i of both rows describes the same field; with no fields both arrays are empty.
        String[][] result = new String[2][names.size()];
        names.copyInto(result[0]);
        values.copyInto(result[1]);
        return result;
    }
}
