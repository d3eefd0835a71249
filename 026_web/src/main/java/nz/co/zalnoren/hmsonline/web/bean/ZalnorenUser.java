package nz.co.zalnoren.hmsonline.web.bean;

/** Representation of ZalnorenUser data. */
public class ZalnorenUser {

    private String userName;
    private String ediAccountName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEDIAccountName() {
        return ediAccountName;
    }

    public void setEDIAccountName(String ediAccountName) {
        this.ediAccountName = ediAccountName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
