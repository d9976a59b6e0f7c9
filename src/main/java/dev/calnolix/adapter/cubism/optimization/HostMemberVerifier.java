/*
 * Checks that a class has a method or field with an exact JVM descriptor, and throws a reflective
 * exception if it does not. For a method, the parameter count parsed from the descriptor narrows
 * the overloads from `MethodHandleCache`. Declared overloads are searched before the wider
 * overload list, and a candidate matches when its rebuilt descriptor string is equal. The found
 * method is passed to `HostHandles.unreflect`, and any `ReflectiveOperationException` from it
 * reaches the caller. A field matches when its type's descriptor equals the one given.
 */
package dev.calnolix.adapter.cubism.optimization;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.reflect.MethodHandleCache;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Confirms a host method or field exists with the expected descriptor.
 */
public final class HostMemberVerifier
{
	private static final String MEMBER_SEPARATOR = ".";
	private static final String FIELD_SEPARATOR = ":";

	private HostMemberVerifier()
	{
	}

	public static void requireMethod(final Class<?> owner, final String name, final String descriptor) throws ReflectiveOperationException
	{
		Objects.requireNonNull(owner, "owner");
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(descriptor, "descriptor");
		HostHandles.unreflect(find(owner, name, descriptor));
	}

	public static void requireField(final Class<?> owner, final String name, final String descriptor) throws ReflectiveOperationException
	{
		Objects.requireNonNull(owner, "owner");
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(descriptor, "descriptor");
		final HostHandles.HostField field = HostHandles.field(owner, name);
		// For example, an int field has descriptor "I" and a String field has
		// "Ljava/lang/String;".
		if (!field.type().descriptorString().equals(descriptor))
		{
			// The message reads like "pkg.Owner.name:I".
			throw new NoSuchFieldException(owner.getName() + MEMBER_SEPARATOR + name + FIELD_SEPARATOR + descriptor);
		}
	}

	private static Method find(final Class<?> owner, final String name, final String descriptor) throws NoSuchMethodException
	{
		final int arity = arity(descriptor);
		for (final Method candidate : MethodHandleCache.declaredOverloads(owner, name, arity))
		{
			if (descriptor(candidate).equals(descriptor))
			{
				return candidate;
			}
		}
		// Reached only when no declared overload matches the descriptor.
		for (final Method candidate : MethodHandleCache.overloads(owner, name, arity))
		{
			if (descriptor(candidate).equals(descriptor))
			{
				return candidate;
			}
		}
		// The message joins name and descriptor directly, as in "pkg.Owner.run(I)V".
		throw new NoSuchMethodException(owner.getName() + MEMBER_SEPARATOR + name + descriptor);
	}

	private static String descriptor(final Method method)
	{
		// Rebuilding from return and parameter types gives the same form as the requested
		// descriptor, such as "(ILjava/lang/String;)V".
		return MethodType.methodType(method.getReturnType(), method.getParameterTypes()).descriptorString();
	}

	private static int arity(final String descriptor)
	{
		// For "(I[JLjava/lang/String;)V", scanning from index 1 counts I, then [J, then the String
		// type up to its ';', and stops at ')' with 3.
		int parameters = 0;
		int index = 1;
		while (index < descriptor.length() && descriptor.charAt(index) != ')')
		{
			while (index < descriptor.length() && descriptor.charAt(index) == '[')
			{
				index++;
			}
			if (index >= descriptor.length())
			{
				break;
			}
			if (descriptor.charAt(index) == 'L')
			{
				final int end = descriptor.indexOf(';', index);
				// A reference type with no closing ';' ends the scan, keeping the parameters
				// counted so far.
				if (end < 0)
				{
					break;
				}
				index = end + 1;
			}
			else
			{
				index++;
			}
			parameters++;
		}
		return parameters;
	}
}
