package kd.hr.heo.business.service;

import java.io.Serializable;

/**
 * The suggested next step of one pre-entry status, as configured in heo_preoebpstate: from the
 * status (its id, e.g. "1050") the onboarding goes on to the next status, through an operation
 * with a name to show ("我猜您要去" ...). The operation either opens a page (type "1": the form
 * "pageNumber" named "pageName") or runs a method of the page's plug-in (type "2": "method").
 * The last status has no next one.
 */
public class TracePageInfo implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable while the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Compared with equals against the code the bill carries, e.g. "1050". A numeric id and its
     * string do not match.
     */
    private String preEnrollStatusId;

    private String preEnrollStatusName;

    /**
     * When both the next id and the next name are empty, DisposeBPState does nothing for the
     * status.
     */
    private String nextPreEnrollStatusId;

    private String nextPreEnrollStatusName;

    private String operationName;

    /**
     * Only "1" and "2" lead to an action; any other value is ignored.
     */
    private String operationType;

    /**
     * Also the action id of the close callback of the opened page.
     */
    private String pageNumber;

    /**
     * Used as the caption only where the caller gives none.
     */
    private String pageName;

    /**
     * Only the name is configured. The overload is picked by which parameter types DisposeBPState
     * can supply.
     */
    private String method;

    /**
     * The id of the status this step starts from.
     */
    public String getPreEnrollStatusId() {
        return preEnrollStatusId;
    }

    /**
     * Sets the id of the status this step starts from.
     */
    public void setPreEnrollStatusId(String preEnrollStatusId) {
        this.preEnrollStatusId = preEnrollStatusId;
    }

    /**
     * The name of the status this step starts from.
     */
    public String getPreEnrollStatusName() {
        return preEnrollStatusName;
    }

    /**
     * Sets the name of the status this step starts from.
     */
    public void setPreEnrollStatusName(String preEnrollStatusName) {
        this.preEnrollStatusName = preEnrollStatusName;
    }

    /**
     * The id of the status the step leads to, or null for the last status.
     */
    public String getNextPreEnrollStatusId() {
        return nextPreEnrollStatusId;
    }

    /**
     * Sets the id of the status the step leads to.
     */
    public void setNextPreEnrollStatusId(String nextPreEnrollStatusId) {
        this.nextPreEnrollStatusId = nextPreEnrollStatusId;
    }

    /**
     * The name of the status the step leads to, or null for the last status.
     */
    public String getNextPreEnrollStatusName() {
        return nextPreEnrollStatusName;
    }

    /**
     * Sets the name of the status the step leads to.
     */
    public void setNextPreEnrollStatusName(String nextPreEnrollStatusName) {
        this.nextPreEnrollStatusName = nextPreEnrollStatusName;
    }

    /**
     * The name of the operation to show as the suggestion.
     */
    public String getOperationName() {
        return operationName;
    }

    /**
     * Sets the name of the operation to show as the suggestion.
     */
    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    /**
     * The kind of the operation: "1" opens a page, "2" runs a method.
     */
    public String getOperationType() {
        return operationType;
    }

    /**
     * Sets the kind of the operation.
     */
    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    /**
     * The form id of the page to open, for operation type "1".
     */
    public String getPageNumber() {
        return pageNumber;
    }

    /**
     * Sets the form id of the page to open.
     */
    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * The name of the page to open, its caption where none is given.
     */
    public String getPageName() {
        return pageName;
    }

    /**
     * Sets the name of the page to open.
     */
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /**
     * The name of the plug-in method to run, for operation type "2".
     */
    public String getMethod() {
        return method;
    }

    /**
     * Sets the name of the plug-in method to run.
     */
    public void setMethod(String method) {
        this.method = method;
    }
}
