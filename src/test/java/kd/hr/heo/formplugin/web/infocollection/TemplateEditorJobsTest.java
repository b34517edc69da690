/*
 * Drives the registration template editor heo_colltemplate, loaded with template 5 from a script
 * file, through its group tree, field grid, add/edit dialogs, delete, drag, save and preview. Most
 * assertions read the tree as text in the form id(name (count))[children]. A group's count
 * includes its sub-groups' fields, and the root's count is the sum of the first-level groups.
 * `groups` returns the flat entryentity rows, where sub-groups sit beside first-level groups.
 */
package kd.hr.heo.formplugin.web.infocollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.heo.RunnerCase;

/** The registration template editor (heo_colltemplate): its group tree, the four dialogs and the list. */
public class TemplateEditorJobsTest extends RunnerCase {

    /**
     * Node id of the tree's root, used both in the expected tree text and to select the root.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF";

    /** Anchor pages 11 (mandatory), 12, 13 (mandatory) with fields; template 5: group 1 (2 fields) with sub-group 2 (1), group 4 (0). */
    private void template() {
        // The seed script is read line by line and run as commands. An IOException is wrapped so
        // the tests need no throws clause.
        try {
            List<String> lines = Files.readAllLines(Paths.get("src/test/resources/runner/infosub-template.txt"), StandardCharsets.UTF_8);
            run(lines.toArray(new String[0]));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        run("open heo_colltemplate pk=5");
    }

    private String tree() {
        return String.valueOf(view().state("treeviewap").get("nodes"));
    }

    private DynamicObjectCollection groups() {
        return view().getModel().getEntryEntity("entryentity");
    }

    @Test
    public void treeShowsGroupsWithTheirFieldCounts() {
        template();
        // Group 1 shows 3, its own 2 fields plus 1 in sub-group 2. The root shows 3 + 0 from
        // groups 1 and 4.
        assertEquals("[" + ROOT + "(全部信息组 (3))[1(Basic info* (3))[2(Extra* (1))], 4(Contact (0))]]", tree());
    }

    @Test
    public void addFieldOffersTheGroupsOptionalFieldsNotYetOnIt() {
        template();
        // The field is first removed from sub-group 2, so the add-field dialog on group 1 has
        // exactly one field to offer.
        run("node treeviewap 2", "select subentryentity 0", "click lbldeletefield", "answer OK", "node treeviewap 1", "click lbladdfield");
        DynamicObjectCollection offered = view().getModel().getEntryEntity("allentryentity");
        assertEquals(1, offered.size());
        assertEquals("Nickname", offered.get(0).getString("textfield"));
        run("select allentryentity 0", "click btnadd", "click btnconfirm");
        // Group 1's count stays 3 (its 2 own fields plus the new one, with Extra now at 0). The
        // new field 23 is the third row.
        assertTrue(tree().contains("1(Basic info* (3))[2(Extra* (0))]"));
        assertEquals(23L, groups().get(0).getDynamicObjectCollection("subentryentity").get(2).getLong("field"));
    }

    @Test
    public void aFieldIsOfferedOnceInAGroupAndItsSubGroupsAndAgainOnceDeleted() {
        template();
        run("node treeviewap 1", "click lbladdfield");
        // Every optional field of group 1's anchor page is already on the group or its sub-group,
        // so nothing is offered.
        assertTrue(view().getModel().getEntryEntity("allentryentity").isEmpty());
        run("close", "node treeviewap 2", "select subentryentity 0", "click lbldeletefield", "answer OK", "click lbladdfield");
        assertEquals(1, view().getModel().getEntryEntity("allentryentity").size());
        // Adding the field back makes the offer list empty again.
        run("select allentryentity 0", "click btnadd", "click btnconfirm", "click lbladdfield");
        assertTrue(view().getModel().getEntryEntity("allentryentity").isEmpty());
    }

    @Test
    public void addFieldDialogAsksForARowAndAFieldNeedsAGroup() {
        template();
        // Add with no row selected and confirm with nothing added each leave a tip, in that order.
        run("node treeviewap 1", "click lbladdfield", "click btnadd", "click btnconfirm");
        assertEquals("tip: 请选择需要移动的数据", view().getMessages().get(0));
        assertEquals("tip: 请选择数据数据后保存", view().getMessages().get(1));
        // The root is not a group, so add-field stays on the editor with a tip instead of opening
        // a dialog.
        run("close", "node treeviewap " + ROOT, "click lbladdfield");
        assertEquals("heo_colltemplate", view().getMeta().id);
        assertTrue(view().getMessages().contains("tip: 请在子节点上添加数据"));
    }

    @Test
    public void addedGroupKeepsItsAnchorPagesMandatoryFlagAndMandatoryFields() {
        template();
        // Add-group on the root offers the one anchor page that is not yet used.
        run("node treeviewap " + ROOT, "click lbladdgroup");
        assertEquals(1, view().getModel().getEntryEntity("allentryentity").size());
        run("select allentryentity 0", "click btnadd", "click btnconfirm");
        assertTrue(tree(), tree().contains("3(Family* (1))"));
        // The new group is the fourth entryentity row, after 1, 2 and 4. It keeps the anchor
        // page's mandatory flag and its mandatory field 26.
        DynamicObject family = groups().get(3);
        assertEquals("true", family.getString("ismustinput"));
        assertEquals(26L, family.getDynamicObjectCollection("subentryentity").get(0).getLong("field"));
    }

    @Test
    public void subGroupNeedsANewNameAndAGroupKeepsItsAlias() {
        template();
        // A sub-group named Extra already exists under group 1, so the name is refused until it is
        // changed to More.
        run("node treeviewap 1", "click lbladdgroup", "set txtchildname Extra", "click btnconfirm");
        assertEquals("tip: 该子信息组已存在，请变更子信息组名称", view().getMessages().get(0));
        run("set txtchildname More", "click btnconfirm");
        assertTrue(tree().contains("[2(Extra* (1)), 3(More* (0))]"));
        // A sub-group cannot take a sub-group of its own.
        run("node treeviewap 2", "click lbladdgroup");
        assertTrue(view().getMessages().contains("tip: 子信息组无法添加子信息组"));
        run("node treeviewap 1", "click lbleditgroup");
        // Editing a first-level group leaves its mandatory box enabled, and setting an alias
        // renames the node.
        assertEquals(true, view().state("ismustinput").get("enabled"));
        run("set txtalias Basics", "click btnconfirm");
        assertTrue(tree().contains("1(Basics* (3))"));
    }

    @Test
    public void mandatoryFieldsStayAndOptionalOnesGo() {
        template();
        // Field 0 of group 1 is mandatory and stays. Field 1 is optional, and deleting it drops
        // the count from 3 to 2.
        run("node treeviewap 1", "select subentryentity 0", "click lbldeletefield", "answer OK");
        assertTrue(view().getMessages().contains("tip: 存在不可删除字段，请确保所有字段可删除"));
        run("select subentryentity 1", "click lbldeletefield", "answer OK");
        assertTrue(tree().contains("1(Basic info* (2))"));
    }

    @Test
    public void aFirstLevelGroupGoesWithItsSubGroupsAfterConfirmingASubGroupAtOnce() {
        template();
        // A sub-group goes without confirmation, reducing the rows from 3 to 2.
        run("node treeviewap 2", "click lbldelete");
        assertEquals(2, groups().size());
        // A first-level group asks first. Cancel keeps it, and OK removes group 1 with its
        // sub-groups, leaving only group 4.
        run("node treeviewap 1", "click lbldelete", "answer Cancel");
        assertEquals(2, groups().size());
        run("click lbldelete", "answer OK");
        assertEquals(1, groups().size());
        assertEquals("4", groups().get(0).getString("nodeid"));
    }

    @Test
    public void draggingAGroupBelowAnotherKeepsTheRootTotal() {
        template();
        // Dropping group 1 onto 4 moves it after 4. The root total stays 3.
        run("drag treeviewap 1 4");
        assertEquals("[" + ROOT + "(全部信息组 (3))[4(Contact (0)), 1(Basic info* (3))[2(Extra* (1))]]]", tree());
        // Sub-group 2 and group 4 are on different levels, so the drag is refused.
        run("drag treeviewap 2 4");
        assertTrue(view().getMessages().contains("tip: 非同级节点，无法拖拽"));
    }

    @Test
    public void fieldsMoveAndTheAllMandatoryBoxSetsOptionalFields() {
        template();
        // Moving field row 1 to the top makes field 22 first. The all-mandatory box then sets
        // isneed on it.
        run("node treeviewap 1", "select subentryentity 1", "click lblstick", "set chkfieldinput true");
        DynamicObjectCollection fields = groups().get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(22L, fields.get(0).getLong("field"));
        assertEquals(true, fields.get(0).get("isneed"));
        // Moving down needs exactly one selected row, so two rows give a tip.
        run("select subentryentity 0 1", "click lbllower");
        assertTrue(view().getMessages().contains("tip: 请选择一行数据"));
    }

    @Test
    public void saveStoresTheTreeAndShowsTheTemplateReadOnly() {
        template();
        // The added sub-group More makes 4 stored entryentity rows. After saving, the form is
        // read-only with the modify button shown.
        run("node treeviewap 1", "click lbladdgroup", "set txtchildname More", "click btnconfirm", "op save");
        assertEquals(4, stored("heo_colltemplate", 5).getDynamicObjectCollection("entryentity").size());
        assertEquals(OperationStatus.VIEW, view().getStatus());
        assertEquals(true, view().state("bar_modify").get("visible"));
        assertEquals(false, view().state("flexpanelap1").get("enabled"));
    }

    @Test
    public void loginPreviewShowsTheTemplatesLookAndACaptcha() {
        template();
        run("click lblpreview");
        assertEquals("heo_colltemplate_login", view().getMeta().id);
        assertEquals("入职信息采集平台", text("lblloginname"));
        // The captcha labels are random, so only their character classes are checked.
        assertTrue(String.valueOf(text("num1")).matches("[A-Z]"));
        assertTrue(String.valueOf(text("num2")).matches("[0-9]"));
    }

    @Test
    public void listPreviewShowsTheFourPagesOfTheTemplateInPreview() {
        template();
        // Preview from the list opens heo_colltemplate_view. Dismissing the second tip hides it
        // and opens the collect and promise pages in preview mode, while the view stays open.
        run("close", "list heo_colltemplate", "select 5", "op preview");
        assertEquals("heo_colltemplate_view", view().getMeta().id);
        assertTrue(String.valueOf(text("lbltips1")).startsWith("您当前预览的是Standard的登录页样例"));
        run("click btnknow2");
        assertEquals(false, view().state("flextipsap2").get("visible"));
        assertTrue(printed().contains("opened heo_colltemplate_collect {templateId=5, isPreview=true} from heo_colltemplate_view"));
        assertTrue(printed().contains("opened heo_colltemplate_promise {templateId=5, isPreview=true} from heo_colltemplate_view"));
        assertFalse(view().isClosed());
        // A double-click on row 5 opens the template read-only.
        run("close", "dblclick 5");
        assertEquals(OperationStatus.VIEW, view().getStatus());
    }
}
