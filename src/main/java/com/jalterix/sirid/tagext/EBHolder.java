package com.jalterix.sirid.tagext;

/**
* Holds an object (an entity bean, or an array of values kept together) under a key,
* so that a Vector of holders can be put in order of the keys with Collections.sort.
* Keys compare as strings.
*/
public class EBHolder implements Comparable{
	private String fKey;
	private Object fObject;

	public EBHolder(String key, Object o){
		fKey = key;
		fObject = o;
	}

	public Object getObject(){ return fObject;}

	public int compareTo(Object o){
		return fKey.compareTo(((EBHolder)o).fKey);
	}
}
