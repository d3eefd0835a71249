package com.ixtero.forms.api;

import java.util.List;

/** Content parsed from a non-XML message; fields are read by name. */
public interface ParsedContent extends Content {

	public String getFieldValue(String fieldName) throws FormsException;

	public List getFieldValues(String fieldName) throws FormsException;
}
