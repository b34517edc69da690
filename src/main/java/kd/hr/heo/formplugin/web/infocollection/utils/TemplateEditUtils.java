/*
 * Builds form controls and entity properties at runtime, each call creating a fresh instance. The
 * control getters give a control the caller's key and attach it to the plugin's current view. The
 * property getters name a property by apKey, wrap the display text in a LocaleString and mark it
 * dbIgnore. Controls and properties are built separately, and nothing here links a control to its
 * property.
 */
package kd.hr.heo.formplugin.web.infocollection.utils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.field.AdminDivisionEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Every member is static and keeps no state, so results are never shared between calls and callers
 * may change them freely.
 */
public class TemplateEditUtils {
    /**
     * Label keyed by the given key; its view is whatever plugin.getView() returns at the moment of
     * the call, so a control built before the view changes stays bound to the old one.
     */
    public static Label getLabel(String key,AbstractFormPlugin plugin) {
        final Label label = new Label();
        label.setKey(key);
        label.setView(plugin.getView());
        return label;
    }

    /**
     * Container bound to the plugin's view the same way as the other controls, with no child
     * controls added.
     */
    public static Container getContainer(String key,AbstractFormPlugin plugin) {
        final Container container = new Container();
        container.setKey(key);
        container.setView(plugin.getView());
        return container;
    }

    /**
     * PictureEdit with only key and view set; pairs naturally with getPictureProp when the same
     * key is passed as apKey.
     */
    public static PictureEdit getPictureEdit(String key,AbstractFormPlugin plugin) {
        final PictureEdit pictureEdit = new PictureEdit();
        pictureEdit.setKey(key);
        pictureEdit.setView(plugin.getView());
        return pictureEdit;
    }

    /**
     * AdminDivisionEdit with only key and view set; no field key is assigned, unlike
     * getBasedataEdit.
     */
    public static AdminDivisionEdit getAdminDivisionEdit(String key,AbstractFormPlugin plugin) {
        final AdminDivisionEdit adminDivisionEdit = new AdminDivisionEdit();
        adminDivisionEdit.setKey(key);
        adminDivisionEdit.setView(plugin.getView());
        return adminDivisionEdit;
    }

    /**
     * ComboEdit with key and view only; combo items are not populated here and must be supplied by
     * the caller.
     */
    public static ComboEdit getComboEdit(String key,AbstractFormPlugin plugin) {
        final ComboEdit comboEdit = new ComboEdit();
        comboEdit.setKey(key);
        comboEdit.setView(plugin.getView());
        return comboEdit;
    }

    /**
     * Plain FieldEdit for field types that need no specialised control.
     */
    public static FieldEdit getFieldEdit(String key,AbstractFormPlugin plugin) {
        final FieldEdit fieldEdit = new FieldEdit();
        fieldEdit.setKey(key);
        fieldEdit.setView(plugin.getView());
        return fieldEdit;
    }
    /**
     * DateEdit with key and view only; no date format or range is configured.
     */
    public static DateEdit getDateEdit(String key,AbstractFormPlugin plugin) {
        final DateEdit dateEdit = new DateEdit();
        dateEdit.setKey(key);
        dateEdit.setView(plugin.getView());
        return dateEdit;
    }

    /**
     * DecimalEdit with key and view only; scale and precision are left at their defaults.
     */
    public static DecimalEdit getDecimalEdit(String key,AbstractFormPlugin plugin) {
        final DecimalEdit decimalEdit = new DecimalEdit();
        decimalEdit.setKey(key);
        decimalEdit.setView(plugin.getView());
        return decimalEdit;
    }

    /**
     * Multi-select base data control; unlike getBasedataEdit it sets neither a field key nor a
     * display property.
     */
    public static MulBasedataEdit MulBasedataEdit(String key,AbstractFormPlugin plugin) {
        final MulBasedataEdit prop = new MulBasedataEdit();
        prop.setKey(key);
        prop.setView(plugin.getView());
        return prop;
    }
    /**
     * TextEdit bound to the key and the plugin's current view.
     */
    public static TextEdit getTextEdit(String key,AbstractFormPlugin plugin) {
        final TextEdit textEdit = new TextEdit();
        textEdit.setKey(key);
        textEdit.setView(plugin.getView());
        return textEdit;
    }
    /**
     * The only control getter that also sets a field key (equal to key) and a display property,
     * "name", which is used to show the referenced record.
     */
    public static BasedataEdit getBasedataEdit(String key,AbstractFormPlugin plugin) {
        BasedataEdit basedataEdit = new BasedataEdit();
        basedataEdit.setKey(key);
        basedataEdit.setFieldKey(key);
        basedataEdit.setDisplayProp("name");
        basedataEdit.setView(plugin.getView());
        return  basedataEdit;
    }

    /**
     * Every property getter below follows one pattern: name is apKey, the display text is wrapped
     * in a LocaleString, and dbIgnore is true.
     */
    public static PictureProp getPictureProp(String displayName, String apKey) {
        final PictureProp pictureProp = new PictureProp();
        pictureProp.setName(apKey);
        pictureProp.setDisplayName(new LocaleString(displayName));
        pictureProp.setDbIgnore(true);
        return pictureProp;
    }

    public static AdminDivisionProp getAdminDivisionProp(String displayName, String apKey) {
        final AdminDivisionProp adminDivisionProp = new AdminDivisionProp();
        adminDivisionProp.setName(apKey);
        adminDivisionProp.setDisplayName(new LocaleString(displayName));
        adminDivisionProp.setDbIgnore(true);
        return adminDivisionProp;
    }

    /**
     * Besides the common settings, this one also sets an alias, as getBasedataProp does.
     */
    public static MuliLangTextProp getMuliLangTextProp(String displayName, String apKey) {
        final MuliLangTextProp muliLangTextProp = new MuliLangTextProp();
        muliLangTextProp.setName(apKey);
        muliLangTextProp.setAlias("");
        muliLangTextProp.setDisplayName(new LocaleString(displayName));
        muliLangTextProp.setDbIgnore(true);
        return muliLangTextProp;
    }

    /**
     * Integer property built with the common pattern only.
     */
    public static IntegerProp getIntegerProp(String displayName, String apKey) {
        final IntegerProp integerProp = new IntegerProp();
        integerProp.setName(apKey);
        integerProp.setDisplayName(new LocaleString(displayName));
        integerProp.setDbIgnore(true);
        return integerProp;
    }

    /**
     * Combo property with no items; callers add the options themselves.
     */
    public static ComboProp getComboProp(String displayName, String apKey) {
        final ComboProp comboProp = new ComboProp();
        comboProp.setName(apKey);
        comboProp.setDisplayName(new LocaleString(displayName));
        comboProp.setDbIgnore(true);
        return comboProp;
    }

    /**
     * Boolean property built with the common pattern only.
     */
    public static BooleanProp getBooleanProp(String displayName, String apKey) {
        final BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(apKey);
        booleanProp.setDisplayName(new LocaleString(displayName));
        booleanProp.setDbIgnore(true);
        return booleanProp;
    }

    /**
     * Date property built with the common pattern only.
     */
    public static DateProp getDateProp(String displayName, String apKey) {
        final DateProp dateProp = new DateProp();
        dateProp.setName(apKey);
        dateProp.setDisplayName(new LocaleString(displayName));
        dateProp.setDbIgnore(true);
        return dateProp;
    }

    /**
     * BigInt property built with the common pattern only.
     */
    public static BigIntProp getBigIntProp(String displayName, String apKey) {
        final BigIntProp bigIntProp = new BigIntProp();
        bigIntProp.setName(apKey);
        bigIntProp.setDisplayName(new LocaleString(displayName));
        bigIntProp.setDbIgnore(true);
        return bigIntProp;
    }

    /**
     * Long property built with the common pattern only.
     */
    public static  LongProp getLongProp(String displayName, String apKey) {
        final LongProp longProp = new LongProp();
        longProp.setName(apKey);
        longProp.setDisplayName(new LocaleString(displayName));
        longProp.setDbIgnore(true);
        return longProp;
    }

    /**
     * Text property built with the common pattern only; no length limit is set.
     */
    public static TextProp getTextProp(String displayName, String apKey) {
        final TextProp textProp = new TextProp();
        textProp.setName(apKey);
        textProp.setDisplayName(new LocaleString(displayName));
        textProp.setDbIgnore(true);
        return textProp;
    }

    /**
     * Copies the base entity id and the ref id property name from entityProperty, then looks up
     * the referenced entity type in EntityMetadataCache. The complex type and the ref id property
     * come from that lookup. entityProperty must be non-null, and the lookup result is used with
     * no null check.
     */
    public static BasedataProp getBasedataProp(final BasedataProp entityProperty, String displayName
                                 , String apKey) {
        BasedataProp entityProp = entityProperty;
        MainEntityType dataEntityType = EntityMetadataCache
                                        .getDataEntityType(entityProp.getBaseEntityId());
        final BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(apKey);
        basedataProp.setComplexType(dataEntityType);
        basedataProp.setBaseEntityId(entityProp.getBaseEntityId());
        // The id property is read from the looked-up entity type, not from entityProperty.
        basedataProp.setRefIdProp(dataEntityType.getProperty("id"));
        basedataProp.setRefIdPropName(entityProp.getRefIdPropName());
        basedataProp.setDisplayName(new LocaleString(displayName));
        basedataProp.setDbIgnore(true);
        basedataProp.setAlias("");
        return basedataProp;
    }

}
