package nz.co.zalnoren.hmsonline.web.bean;

/** Representation of MessageType data. */
public class MessageType {

    private String application;
    private String standard = "";
    private String version = "";
    private String event = "";

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getStandard() {
        return standard;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

}
