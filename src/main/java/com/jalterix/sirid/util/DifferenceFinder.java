package com.jalterix.sirid.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Finds the fields of an entity that a modification changed, for the audit log.
 *
 * The constructor reads every field of the entity, i.e. calls each of its getters that takes no
 * parameters (for an entity, the getters of its interfaces). Call fetchSecondaryAttributes with the
 * entity after the setters have run; getDifferences then gives the fields whose values are not the same.
 * A field is named as its getter without "get", in lower case: getTitle gives "title".
 */
public class DifferenceFinder {
	private Vector fNames = new Vector();
	private Vector fInitialValues = new Vector();
	private Vector fNewNames = new Vector();
	private Vector fNewValues = new Vector();

	public DifferenceFinder(Object entity){
		readAttributes(entity, fNames, fInitialValues);
	}

	public void fetchSecondaryAttributes(Object entity){
		fNewNames = new Vector();
		fNewValues = new Vector();
		readAttributes(entity, fNewNames, fNewValues);
	}

	/** The changed fields, in order of their names. Empty if nothing changed. */
	public Difference[] getDifferences(){
		Vector differences = new Vector();
		for (int i = 0; i < fNames.size(); i++){
			int loc = fNewNames.indexOf(fNames.elementAt(i));
			if (loc == -1) continue;
			Object initialValue = fInitialValues.elementAt(i);
			Object newValue = fNewValues.elementAt(loc);
			if (initialValue == null ? newValue != null : !initialValue.equals(newValue)){
				differences.add(new Difference((String)fNames.elementAt(i), initialValue, newValue));
			}
		}
		return (Difference[])differences.toArray(new Difference[0]);
	}

	/** Puts the field names (sorted) and their values to the given vectors. A getter that fails is left out. */
	private static void readAttributes(Object entity, Vector names, Vector values){
		Hashtable getters = getGetters(entity);
		Vector sortedNames = new Vector(getters.keySet());
		Collections.sort(sortedNames);
		for (int i = 0; i < sortedNames.size(); i++){
			String name = (String)sortedNames.elementAt(i);
			try{
				Object value = ((Method)getters.get(name)).invoke(entity, new Object[0]);
				names.add(name);
				values.add(value);
			}catch(Exception e){}
		}
	}

	/** Field name -> getter. Entities are reached through their interfaces (they are remote objects). */
	private static Hashtable getGetters(Object entity){
		Hashtable getters = new Hashtable();
		Class[] interfaces = entity.getClass().getInterfaces();
		if (interfaces.length == 0){
			addGetters(entity.getClass().getMethods(), getters);
		}else{
			for (int i = 0; i < interfaces.length; i++)
				addGetters(interfaces[i].getDeclaredMethods(), getters);
		}
		return getters;
	}

	private static void addGetters(Method[] methods, Hashtable getters){
		for (int i = 0; i < methods.length; i++){
			String name = methods[i].getName();
			if (!name.startsWith("get") || name.length() <= 3 || name.equals("getClass")) continue;
			if (methods[i].getParameterTypes().length != 0 || Modifier.isStatic(methods[i].getModifiers())) continue;
			getters.put(name.substring(3).toLowerCase(), methods[i]);
		}
	}
}
