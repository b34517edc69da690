// Stand-in for the HR base module's bill edit plug-in base.
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class HRCoreBaseBillEdit extends AbstractBasePlugIn {
}
