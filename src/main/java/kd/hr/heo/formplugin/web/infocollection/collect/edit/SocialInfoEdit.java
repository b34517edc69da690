/*
 * Template view plugin that adds nothing to AbstractCollTemplateViewPlugin's behaviour.
 */
package kd.hr.heo.formplugin.web.infocollection.collect.edit;

import kd.hr.heo.formplugin.web.infocollection.collect.AbstractCollTemplateViewPlugin;

public class SocialInfoEdit extends AbstractCollTemplateViewPlugin {
}
