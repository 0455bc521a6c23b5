/*
 * Stand-in for the JBoss naming client and its EJB container: the application server that served
 * the session beans (DbApi, AutoReminder) over JNDI. It runs the beans inside this process.
 */
package org.jnp.interfaces;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Hands out a naming context whose lookup(name) takes a session bean's remote interface class
 * name and returns a home for it (a Proxy of name + "Home"). The home's create() makes a new
 * name + "Bean" and returns a Proxy of the remote interface that calls the bean. The provider URL
 * in the environment is not contacted.
 */
public class NamingContextFactory implements InitialContextFactory {

  public Context getInitialContext(Hashtable environment) throws NamingException {
    return new BeanContext(environment);
  }

  /** Loads a class through the thread's context class loader (the webapp's one in Jetty). */
  static Class loadClass(String className) throws ClassNotFoundException {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader != null) {
      try {
        return Class.forName(className, true, loader);
      } catch (ClassNotFoundException ex) { /* try our own loader */ }
    }
    return Class.forName(className, true, NamingContextFactory.class.getClassLoader());
  }

  /** Answers the methods of java.lang.Object for a proxy; null when m is not one of them. */
  static Object objectMethod(Object proxy, Method m, Object[] args, String text) {
    String name = m.getName();
    if (name.equals("equals") && args != null && args.length == 1)
      return new Boolean(proxy == args[0]);
    if (name.equals("hashCode") && (args == null || args.length == 0))
      return new Integer(System.identityHashCode(proxy));
    if (name.equals("toString") && (args == null || args.length == 0))
      return text;
    return null;
  }

  /**
   * The context: lookup works; it has no default context behind it, so every other operation
   * fails with NoInitialContextException.
   */
  static class BeanContext extends InitialContext {
    BeanContext(Hashtable environment) throws NamingException {
      super(true);
    }

    public Object lookup(String name) throws NamingException {
      Class remoteClass, homeClass, beanClass;
      try {
        remoteClass = loadClass(name);
        homeClass = loadClass(name + "Home");
        beanClass = loadClass(name + "Bean");
      } catch (ClassNotFoundException ex) {
        NameNotFoundException nnfe = new NameNotFoundException(name + " not bound");
        nnfe.setRootCause(ex);
        throw nnfe;
      }
      HomeHandler handler = new HomeHandler(name, remoteClass, beanClass);
      Object home = Proxy.newProxyInstance(homeClass.getClassLoader(),
        new Class[] { homeClass }, handler);
      handler.home = home;
      return home;
    }
  }

  /** The home: create() makes a bean and hands out its remote proxy. */
  static class HomeHandler implements InvocationHandler {
    private String name;
    private Class remoteClass;
    private Class beanClass;
    Object home;

    HomeHandler(String name, Class remoteClass, Class beanClass) {
      this.name = name;
      this.remoteClass = remoteClass;
      this.beanClass = beanClass;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      if (m.getDeclaringClass() == Object.class)
        return objectMethod(proxy, m, args, name + "Home");
      if (!m.getName().equals("create"))
        return null;  // other EJBHome methods (metadata, handles, remove) are not served
      Object bean = beanClass.newInstance();
      callIfPresent(bean, "setSessionContext", new Object[] { null });
      callIfPresent(bean, "ejbCreate", new Object[0]);
      return Proxy.newProxyInstance(remoteClass.getClassLoader(),
        new Class[] { remoteClass }, new RemoteHandler(this, bean));
    }
  }

  /** The remote object: each method calls the bean's method of the same signature. */
  static class RemoteHandler implements InvocationHandler {
    private HomeHandler homeHandler;
    private Object bean;

    RemoteHandler(HomeHandler homeHandler, Object bean) {
      this.homeHandler = homeHandler;
      this.bean = bean;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      String name = m.getName();
      if (m.getDeclaringClass() == Object.class)
        return objectMethod(proxy, m, args, homeHandler.name + "[" + bean + "]");
      if (m.getDeclaringClass() == javax.ejb.EJBObject.class) {
        if (name.equals("remove")) {
          callIfPresent(bean, "ejbRemove", new Object[0]);
          return null;
        }
        if (name.equals("getEJBHome")) return homeHandler.home;
        if (name.equals("isIdentical")) return new Boolean(proxy == args[0]);
        return null;  // getHandle, getPrimaryKey
      }
      Method beanMethod = bean.getClass().getMethod(name, m.getParameterTypes());
      try {
        return beanMethod.invoke(bean, args);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
    }
  }

  /** Calls bean's one-argument or no-argument method of that name, when it has one. */
  static void callIfPresent(Object bean, String methodName, Object[] args) throws Throwable {
    Method[] methods = bean.getClass().getMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(methodName)
        && methods[i].getParameterTypes().length == args.length) {
        try {
          methods[i].invoke(bean, args);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        return;
      }
    }
  }
}
