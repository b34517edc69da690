// Stand-in for the HR base module's dynamic page plug-in base (template editor and previews).
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicListBasePlugin extends AbstractFormPlugin {
}
