/*
 * Checks the onboarding chart pages as they are loaded by the work table's chart card and by the
 * statistics page, using the processing data and the chart data files. Each chart's series is read
 * as text from the state of its chartap control and matched by contains. Expected series are
 * therefore text fragments in the order of the chart's own labels.
 */
package kd.hr.heo.formplugin.web.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.hr.heo.formplugin.web.processing.ProcessingCase;

/**
 * The chart pages of report/, embedded by the work table's chart card (OnbrdChartCardEdit,
 * heo_onbrdworktables) and by the statistics page heo_chartstatistics.
 */
public class ReportJobsTest extends ProcessingCase {

    /**
     * Loads both data files, and every test calls it first.
     */
    private void charts() {
        file("processing-data.txt");
        file("processing-chartdata.txt");
    }

    /**
     * Returns the text of the chart control's state on one chart page.
     */
    private String series(String chartPage) {
        return state(chartPage, "chartap");
    }

    @Test
    public void theChartCardEmbedsItsChartsOverTheWorktableOrgsThisYear() {
        charts();
        run("open onbrdworktablegridplugin", "open heo_onbrdworktables");
        // The card opens with time scope 4, the date range disabled and the gender panel hidden.
        assertEquals("4", view().getModel().getValue("cmbtimescope"));
        assertEquals(Boolean.FALSE, view().state("datescope").get("enabled"));
        assertEquals(Boolean.FALSE, view().state("panelgender").get("visible"));
        assertTrue(series("chartstatischartageplugin").contains("[20岁以下=null, 21岁-30岁=1, 31岁-40岁=1, 41岁-50岁=null, 51岁-60岁=null, 60以上=null, 未知=4]"));
        assertTrue(series("chartstatischarteducationplugin").contains("[Master=2, Bachelor=1]"));
        // Picking admin org 12 and reopening the card narrows the education chart to one Master.
        run("close", "pick adminorg 12", "open heo_onbrdworktables");
        assertTrue(series("chartstatischarteducationplugin").contains("[Master=1]"));
    }

    @Test
    public void aCustomRangeRedrawsTheChartsAndMoreOpensTheStatistics() {
        charts();
        // Time scope 5 enables the date range.
        run("open onbrdworktablegridplugin", "open heo_onbrdworktables", "set cmbtimescope 5");
        assertEquals(Boolean.TRUE, view().state("datescope").get("enabled"));
        run("set dtstartdate 2020-01-01", "set dtenddate 2020-12-31");
        // A 2020 range shows the message panel of the age chart.
        assertEquals(Boolean.TRUE, page("chartstatischartageplugin").state("panelmessage").get("visible"));
        run("click lblmore");
        assertEquals("heo_chartstatistics", view().getMeta().id);
        // The (Object) cast makes String.valueOf take its Object overload. The statistics page
        // receives the card's conditions, with org scope and business unit empty.
        assertEquals("{bdorganscope=null, dtenddate=2020-12-31, dtstartdate=2020-01-01, hrbu=null, cmbtimescope=5, mainKey=heo_chartstatistics}",
            String.valueOf((Object) view().getFormShowParameter().getCustomParam("parentParam")));
    }

    @Test
    public void theStatisticsPageCountsEachChartFromTheStoredRecords() {
        charts();
        run("open heo_chartstatistics");
        assertTrue(series("chartstatischartgenderplugin").contains("[男=3, 女=3, 未知=null]"));
        assertTrue(series("chartstatischartmarriageplugin").contains("[Married=1]"));
        assertTrue(series("chartstatischartprocreateplugin").contains("[One child=1]"));
        assertTrue(series("chartstatischartjobgradeplugin").contains("[P5=1]"));
        assertTrue(series("chartstatischartjoblevelplugin").contains("[L2=1]"));
        assertTrue(series("chartstatischartjobplugin").contains("[Engineering=1]"));
        assertTrue(series("chartstatischartbreakplugin").contains("[Other offer=1]"));
        assertTrue(series("chartstatischartworkxpplugin").contains("[应届毕业生=null, 1-3年=1, 3-5年=null, 5-10年=1, 10年以上=null]"));
        // The department chart is a histogram whose x values and series share one order, Sales
        // then R&D, three persons each.
        assertEquals("{x=[Sales, R&D], series={各部门入职人数=[3, 3]}, name=各部门入职人数}",
            state("chartstatischartdepplugin", "histogramchart"));
    }

    @Test
    public void experienceAndEducationFollowTheConditionsTheStatisticsWereOpenedWith() {
        charts();
        // Opening the page with a 2020 range through parentParam shows the message panel on both
        // the experience chart and the education chart.
        run("open heo_chartstatistics parentParam=json:{\"cmbtimescope\":\"5\",\"dtstartdate\":\"2020-01-01\",\"dtenddate\":\"2020-12-31\"}");
        assertEquals(Boolean.TRUE, page("chartstatischartworkxpplugin").state("panelmessage").get("visible"));
        assertEquals(Boolean.TRUE, page("chartstatischarteducationplugin").state("panelmessage").get("visible"));
    }
}
