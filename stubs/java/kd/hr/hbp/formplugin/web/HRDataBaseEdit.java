// Stand-in for the HR base module's base-data edit plug-in base.
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class HRDataBaseEdit extends AbstractBasePlugIn {
}
