package nz.co.zalnoren.hmsonline.web.bean;

/** Representation of ZalnorenCommand data. */
public class ZalnorenCommand {

    private String command;
    private String timeStamp;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

}
