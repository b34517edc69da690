/*
 * Package-private holder for one list row's computed values: elapsed time, status text, remaining
 * time, and the left and right operation captions. The constructor sets them once and they are
 * only read through getters. A null string is what ProcessDataProvider passes for a status that
 * has no such text.
 */
package kd.hr.heo.formplugin.web.collaboration;

/**
 * 办理列表字段展示
 **/
class ProcessFieldProvider {

    private double consumeTime;
    private String dealStatus;
    private double leftTime;
    private String leftOp;
    private  String rightOp;

    public ProcessFieldProvider(double consumeTime, String dealStatus, double leftTime,
        String leftOp, String rightOp) {
        this.consumeTime = consumeTime;
        this.dealStatus = dealStatus;
        this.leftTime = leftTime;
        this.leftOp = leftOp;
        this.rightOp = rightOp;
    }

    public double getConsumeTime() {
        return consumeTime;
    }

    public String getDealStatus() {
        return dealStatus;
    }

    public double getLeftTime() {
        return leftTime;
    }

    public String getLeftOp() {
        return leftOp;
    }

    public String getRightOp() {
        return rightOp;
    }
}
