/*
 * Holds one card's handling person, collaboration comment and attachment names; consume is not set
 * by the constructor and stays null until setConsume is called.
 */
package kd.hr.heo.formplugin.web.collaboration;

class CardFieldProvider{
    private String dealPerson;
    private String collabComment;
    private String[] accessory;
    private String consume;

    public CardFieldProvider(String dealPerson,String collabComment,String[] accessory){
        this.dealPerson = dealPerson;
        this.collabComment = collabComment;
        this.accessory = accessory;
    }

    public String getDealPerson() {
        return dealPerson;
    }

    public String getCollabComment() {
        return collabComment;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this object's
     * content.
     */
    public String[] getAccessory() {
        return accessory;
    }

    public String getConsume() {
        return consume;
    }

    public void setConsume(String consume) {
        this.consume = consume;
    }
}
