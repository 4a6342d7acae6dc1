/*
 * Finds a class's own getter and setter for a Java field name by building "get" or "set" plus the
 * capitalised name, and matching on name and parameter count among the declared methods. It then
 * calls them, turning reflection failures into MappingException. Only declared methods are
 * searched, so accessors inherited from a superclass are not found.
 */
package com.bralelio.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.bralelio.exception.MappingException;
import com.bralelio.persistence.mapping.MappedEntity;

/**
 * Finds and calls the getters and setters of a MappedEntity's Java fields.
 */
public class ReflectionHelper {

	public static Method getDeclaredGetter(Class<?> clazz, String javaFieldName) throws MappingException {
		// For example "title" gives getTitle with no parameters.
		return getDeclaredMethod(clazz, "get" + capitalize(javaFieldName), 0);
	}

	public static Method getDeclaredSetter(Class<?> clazz, String javaFieldName) throws MappingException {
		return getDeclaredMethod(clazz, "set" + capitalize(javaFieldName), 1);
	}

	public static Object invokeGetter(MappedEntity entity, Method getter) throws MappingException {
		try {
			return getter.invoke(entity);
		} catch (IllegalAccessException e) {
			// Raised when Java access rules forbid calling the method from here.
			throw new MappingException("cannot call " + getter.getName() + ": " + e.getMessage());
		} catch (InvocationTargetException e) {
			// Reports the exception the getter itself threw, as its cause.
			throw new MappingException(getter.getName() + " failed: " + e.getCause());
		}
	}

	/**
	 * A value of the wrong type lets Method.invoke's IllegalArgumentException through.
	 */
	public static void invokeSetter(MappedEntity entity, Method setter, Object value) throws MappingException {
		try {
			setter.invoke(entity, value);
		} catch (IllegalAccessException e) {
			throw new MappingException("cannot call " + setter.getName() + ": " + e.getMessage());
		} catch (InvocationTargetException e) {
			throw new MappingException(setter.getName() + " failed: " + e.getCause());
		}
	}

	private static Method getDeclaredMethod(Class<?> clazz, String name, int parameterCount) throws MappingException {
		for (Method method : clazz.getDeclaredMethods()) {
			// The first method with a matching name and parameter count wins, and parameter types
			// are not checked; getDeclaredMethods returns methods in no fixed order, so among
			// same-name overloads either may be chosen.
			if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) {
				return method;
			}
		}
		throw new MappingException("no method " + name + " with " + parameterCount + " parameters on " + clazz);
	}

	private static String capitalize(String javaFieldName) {
		// "title" becomes "Title"; an empty name makes substring throw
		// StringIndexOutOfBoundsException.
		return javaFieldName.substring(0, 1).toUpperCase() + javaFieldName.substring(1);
	}
}
