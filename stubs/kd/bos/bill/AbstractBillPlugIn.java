// Stand-in of the platform's kd.bos.bill.AbstractBillPlugIn.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
