// Stand-in of the platform's kd.bos.base.AbstractBasePlugIn.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
