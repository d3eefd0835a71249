package nz.co.zalnoren.hmsonline.web.sg.bean;

/**
 * Sg send message
 * 
 */
public interface Send {
}
