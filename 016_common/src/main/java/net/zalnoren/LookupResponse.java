package net.zalnoren;

/**
 * Answer to a {@link LookupRequest}: the value bound to the name.
 */
public class LookupResponse extends ResponseImpl {

	private static final long serialVersionUID = 1L;

	private Object bindingValue;

	public Object getBindingValue() {
		return bindingValue;
	}

	public void setBindingValue(Object bindingValue) {
		this.bindingValue = bindingValue;
	}
}
