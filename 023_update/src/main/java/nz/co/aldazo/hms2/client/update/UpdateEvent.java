package nz.co.aldazo.hms2.client.update;

import java.util.EventObject;

/**
 * An update event: the state of the update (an <code>UpdateStatus</code>
 * status value) and the update option.
 */
public class UpdateEvent extends EventObject {

	private static final long serialVersionUID = 2906425335734357407L;

	private final int state;

	private int updateOption = UpdateConstants.UPDATE_OPTION_UNKNOWN;

	public UpdateEvent(Object source, int state) {
		super(source);
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public int getUpdateOption() {
		return updateOption;
	}

	public void setUpdateOption(int updateOption) {
		this.updateOption = updateOption;
	}

}
