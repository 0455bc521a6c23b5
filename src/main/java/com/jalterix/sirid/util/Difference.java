package com.jalterix.sirid.util;

/**
 * A field of an entity whose value was changed, as DifferenceFinder finds it.
 */
public class Difference {
	private String fFieldName;
	private Object fInitialValue;
	private Object fNewValue;

	public Difference(String fieldName, Object initialValue, Object newValue){
		fFieldName = fieldName;
		fInitialValue = initialValue;
		fNewValue = newValue;
	}

	/** The name of the field in lower case, e.g. "title" */
	public String getFieldName(){ return fFieldName;}

	/** The value before the change */
	public Object getInitialValue(){ return fInitialValue;}

	/** The value after the change */
	public Object getNewValue(){ return fNewValue;}
}
