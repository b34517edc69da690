/*
 * Holds a handler's name, a consumed time as a double and a deal status, set through the
 * constructor or setters.
 */
package kd.hr.heo.formplugin.web.collaboration;

/**
 * 字段页面对应数值
 */
class FieldProvider {
    private String dealPerson;
    private double consumeTime;
    private String dealStatus;

    /**
     * No checks are made, so null strings are stored as given.
     */
    public FieldProvider(String dealPerson, double consumeTime,String dealStatus) {
        this.dealPerson = dealPerson;
        this.consumeTime = consumeTime;
        this.dealStatus = dealStatus;
    }

    public String getDealStatus() {
		return dealStatus;
	}

	public void setDealStatus(String dealStatus) {
		this.dealStatus = dealStatus;
	}

	public String getDealPerson() {
        return dealPerson;
    }

    public void setDealPerson(String dealPerson) {
        this.dealPerson = dealPerson;
    }

    public double getConsumeTime() {
        return consumeTime;
    }

    public void setConsumeTime(double consumeTime) {
        this.consumeTime = consumeTime;
    }

}
