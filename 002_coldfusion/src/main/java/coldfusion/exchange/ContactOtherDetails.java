/*
 * Groups seven optional text fields of a contact as a serializable bean. Each field stays null
 * until set, and every setter stores its argument unchanged, so nulls and empty strings are kept
 * as given.
 */
package coldfusion.exchange;

/**
 * The secondary fields of a contact.
 */
public class ContactOtherDetails implements java.io.Serializable {

    /**
     * All fields are Strings, which are Serializable, so default Java serialization writes every
     * one of them. No field depends on another, so they can be set in any order.
     */
    private String assistant;
    private String department;
    private String manager;
    private String nickname;
    private String office;
    private String partner;
    private String profession;

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }
}
