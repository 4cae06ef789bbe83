package standins;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * STAND-IN (tests only, not shipped): an OpenGL ES 1.1 that draws nothing, for machines without a
 * GPU. Every GL10/GL11 call is accepted; glGenTextures/glGenBuffers hand out fresh names,
 * glGetString answers plain strings, glGetError answers 0, everything else returns 0/false/null.
 * Calls are counted by name so tests can see that the game drew.
 */
public final class StubGL implements InvocationHandler
{
	private int nextName = 1;
	public final java.util.Map<String, Integer> calls = new java.util.HashMap<String, Integer>();

	public static GL11 create()
	{
		return (GL11) Proxy.newProxyInstance(StubGL.class.getClassLoader(),
				new Class[] { GL11.class, GL11Ext.class, GL10Ext.class }, new StubGL());
	}

	/** The handler behind a GL made by create(). */
	public static StubGL of(Object gl)
	{
		return (StubGL) Proxy.getInvocationHandler(gl);
	}

	public int count(String method)
	{
		synchronized (calls)
		{
			Integer n = calls.get(method);
			return n == null ? 0 : n.intValue();
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class)
		{
			if (name.equals("equals"))
				return Boolean.valueOf(proxy == args[0]);
			if (name.equals("hashCode"))
				return Integer.valueOf(System.identityHashCode(proxy));
			return "StubGL";
		}
		synchronized (calls)
		{
			calls.put(name, Integer.valueOf(count(name) + 1));
		}
		if (name.equals("glGenTextures") || name.equals("glGenBuffers"))
		{
			int n = ((Integer) args[0]).intValue();
			if (args[1] instanceof int[])
			{
				int[] names = (int[]) args[1];
				int offset = ((Integer) args[2]).intValue();
				for (int i = 0; i < n; i++)
					names[offset + i] = nextName++;
			}
			else
			{
				IntBuffer names = (IntBuffer) args[1];
				for (int i = 0; i < n; i++)
					names.put(names.position() + i, nextName++);
			}
			return null;
		}
		if (name.equals("glGetString"))
		{
			switch (((Integer) args[0]).intValue())
			{
			case GL10.GL_VENDOR:
				return "stand-in";
			case GL10.GL_RENDERER:
				return "StubGL";
			case GL10.GL_VERSION:
				return "OpenGL ES-CM 1.1";
			default:
				return "";
			}
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return Boolean.FALSE;
		// Queries such as glGetIntegerv leave the caller's array untouched here, unlike real GL,
		// which writes the value into it.
		if (type == int.class)
			return Integer.valueOf(0);
		return null;
	}
}
