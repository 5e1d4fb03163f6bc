/*
 * Wraps Java reflection lookups and calls, turning checked reflection exceptions into
 * RuntimeException. Lookup comes in two styles: by exact parameter types through Class.getMethod
 * and getConstructor, which throw when nothing fits, and by argument values through
 * getMethod(Class, String, Object...), which picks among public methods of that name and returns
 * null when none fits. getInstance and invoke with arguments use the value-based lookup and return
 * null when it finds nothing; newInstance derives parameter types from the arguments' runtime
 * classes.
 */
package com.quanenix.platform.ui.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class ReflectUtil
{
	public static boolean isStatic(Method method)
	{
		return (method.getModifiers() & Modifier.STATIC) > 0;
	}

	public static boolean isAbstract(Class classToCheck)
	{
		return (classToCheck.getModifiers() & Modifier.ABSTRACT) > 0;
	}

	public static Method getMethod(Class parentClass, String methodName)
	{
		// An empty Class array picks the exact-types overload, so a missing no-argument method
		// throws rather than returning null.
		return getMethod(parentClass, methodName, new Class[] {});
	}

	public static Method getMethod(Class parentClass, String methodName, Class parameterType)
	{
		return getMethod(parentClass, methodName, new Class[] { parameterType });
	}

	public static Method getMethod(Class parentClass, String methodName, Class... parameterTypes)
	{
		try
		{
			return parentClass.getMethod(methodName, parameterTypes);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Method[] getMethodsWithName(Class parentClass, String methodName)
	{
		List<Method> list = new ArrayList<Method>();
		// getMethods covers public methods only, including inherited ones.
		Method[] methods = parentClass.getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			Method method = methods[i];
			if (method.getName().equals(methodName))
			{
				list.add(method);
			}
		}
		return list.toArray(new Method[list.size()]);
	}

	public static Constructor getConstructor(Class parentClass, Class... parameterTypes)
	{
		try
		{
			return parentClass.getConstructor(parameterTypes);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Object getInstance(String className, String methodName, Object... params)
	{
		try
		{
			Class<?> c = Class.forName(className);
			Method m = getMethod(c, methodName, params);
			if (m == null)
			{
				return null;
			}
			// The target is null, so the method found must be static.
			return m.invoke(null, params);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Object newInstance(String className, Object... params)
	{
		try
		{
			return newInstance(Class.forName(className), params);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("all")
	public static Object newInstance(Class parentClass, Object... params)
	{
		try
		{
			Class[] parameterTypes = new Class[params.length];
			for (int i = 0; i < params.length; i++)
			{
				// Runtime classes must equal the declared constructor types exactly; e.g. passing
				// an ArrayList to a constructor taking List finds nothing and throws.
				parameterTypes[i] = params[i].getClass();
			}
			Constructor c = getConstructor(parentClass, parameterTypes);
			return c.newInstance(params);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Object invoke(Object obj, String methodName)
	{
		try
		{
			// Uses the exact-types lookup with no parameters, so a missing method throws instead
			// of returning null.
			Method m = getMethod(obj.getClass(), methodName);
			return m.invoke(obj);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Object invoke(Object obj, String methodName, Object... params)
	{
		try
		{
			Method m = getMethod(obj.getClass(), methodName, params);
			if (m == null)
			{
				return null;
			}
			// A null lookup result returns null without invoking; argument errors from invoke are
			// RuntimeExceptions and pass through unwrapped.
			return m.invoke(obj, params);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Method getMethod(Class cls, String method, Object... params)
	{
		Method[] methods = getMethodsWithName(cls, method);
		if (methods == null || methods.length == 0)
		{
			return null;
		}

		// A single candidate is returned without checking the arguments, so a count or type
		// mismatch surfaces only when it is invoked.
		if (methods.length == 1)
		{
			return methods[0];
		}

		// With overloads, the first method in getMethods order whose parameters accept the
		// arguments wins.
		for (Method m : methods)
		{
			Class<?>[] types = m.getParameterTypes();
			if (isMatch(types, params))
			{
				return m;
			}
		}
		return null;
	}

	private static boolean isMatch(Class<?>[] types, Object[] params)
	{
		if (types.length != params.length)
		{
			return false;
		}

		for (int i = 0; i < types.length; i++)
		{
			if (!isMatch(types[i], params[i]))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean isMatch(Class<?> type, Object obj)
	{
		// A primitive parameter accepts only its own wrapper class; there is no widening, so an
		// Integer does not match a long parameter, since isAssignableFrom is false for primitives.
		if (type.isPrimitive())
		{
			if (type == int.class && obj.getClass() == Integer.class)
			{
				return true;
			}

			if (type == long.class && obj.getClass() == Long.class)
			{
				return true;
			}

			if (type == boolean.class && obj.getClass() == Boolean.class)
			{
				return true;
			}

			if (type == float.class && obj.getClass() == Float.class)
			{
				return true;
			}

			if (type == double.class && obj.getClass() == Double.class)
			{
				return true;
			}

			if (type == byte.class && obj.getClass() == Byte.class)
			{
				return true;
			}

			if (type == short.class && obj.getClass() == Short.class)
			{
				return true;
			}

			if (type == char.class && obj.getClass() == Character.class)
			{
				return true;
			}
		}
		return type.isAssignableFrom(obj.getClass());
	}

}
