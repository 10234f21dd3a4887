/*
 * Builds client-side stubs for remote MBeans. Each call opens an SSL RMI JMX connection to the
 * given host on the injected port. It then wraps an MXBean proxy in a dynamic proxy that also
 * implements JmxRemoteObject. The wrapping handler keeps the connector and the connection, so each
 * stub owns its connection until closeJmxConnection is called through the stub or through this
 * factory. Listeners are added straight on an MBeanServerConnection, under the same ObjectName the
 * stub uses. The listener variant of create retries failed connections.
 */
package tools.jmxtools.mbeanstubfactory;

import com.google.inject.Inject;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jmxtools.guicemodule.MBeanServerRmiPort;
import tools.jmxtools.utils.JmxObjectNameBuilder;
import tools.jmxtools.utils.RmiServiceUrlBuilder;

public class MBeanStubFactory
{
   /**
    * The number of attempts, not of retries after the first. The value 2 means one retry.
    */
   private static final int CREATE_STUB_RETRIES = 2;
   private final static Logger logger = LoggerFactory.getLogger(MBeanStubFactory.class);

   
   private int port;
   private RmiServiceUrlBuilder urlBuilder;
   private JmxObjectNameBuilder objectNameBuilder;
   
   @Inject
   public MBeanStubFactory(@MBeanServerRmiPort Integer rmiPort, JmxObjectNameBuilder objectNameBuilder)
   {
     this.port = rmiPort;
     this.urlBuilder = new RmiServiceUrlBuilder();
     this.objectNameBuilder = objectNameBuilder;
   }
   
   /**
    * Opens a fresh connection on every call, so each returned stub owns its own connector.
    */
   public <T> T create (Class<T> mbeanIfcClass, String host) throws IOException
   {
      JMXConnector jmxc = getJmxConnector(host);
      MBeanServerConnection mbsc = createMBeanServerConnection(jmxc);
      return create(mbeanIfcClass, host, mbsc, jmxc);
   }
   
   private <T> T create(Class<T> mbeanIfcClass, String host, MBeanServerConnection mbsc, JMXConnector jmxc)
   {
      logger.debug("Creating stub: {}, on host: {}", mbeanIfcClass.getSimpleName(), host);

      ObjectName objectName = objectNameBuilder.build(mbeanIfcClass);
      // The MXBean proxy makes the actual remote calls. Creating it does not contact the server,
      // so a wrong name shows up only on first use.
      T stub = JMX.newMXBeanProxy(mbsc, objectName, mbeanIfcClass);
      
      // Implementing JmxRemoteObject is what lets removeListener and closeJmxConnection recognise
      // factory stubs with instanceof.
      Class<?>[] interfaces = new Class<?>[] { mbeanIfcClass, JmxRemoteObject.class };
      // The unchecked cast holds because the proxy implements mbeanIfcClass. The interface's class
      // loader must also be able to see JmxRemoteObject, or Proxy throws IllegalArgumentException.
      T newProxyInstance = (T) Proxy.newProxyInstance(mbeanIfcClass.getClassLoader(), interfaces,
            new JmxInvokationHandler(jmxc, mbsc, objectName, host, stub));
      
      logger.debug("Stub created successfully: {}, on host: {}", mbeanIfcClass.getSimpleName(), host);

      return newProxyInstance;     
   }
   
   /**
    * Registers the listener over a new connection that belongs to no stub and is not returned to
    * the caller.
    */
   public <T> void addListener(Class<T> mbeanIfcClass, String host, NotificationListener listener)
         throws IOException, InstanceNotFoundException
   {
      JMXConnector jmxc = getJmxConnector(host);
      MBeanServerConnection mbsc = createMBeanServerConnection(jmxc);
      addListener(mbeanIfcClass, host, listener, mbsc);        
   }
    
   /**
    * Only stubs made by this factory are handled; any other object gets
    * NotJmxRemoteObjectException. A null stub fails with NullPointerException while the message is
    * built.
    */
   public void removeListener(Object stub, NotificationListener listener)
         throws IOException, InstanceNotFoundException, ListenerNotFoundException 
   {
      if (stub instanceof JmxRemoteObject)
      {
         JmxRemoteObject jmxRemoteObject = (JmxRemoteObject) stub;
         jmxRemoteObject.removeNotificationListener(listener);
         return;
      }
      String message = String.format(
            "Stub %s is not a jmx remote object - can remove listeners only from stubs that was constructed by a MBeanStubFactory",
            stub.getClass().getSimpleName());
      throw new NotJmxRemoteObjectException(message);
   }
   
   private <T> void addListener(Class<T> mbeanIfcClass, String host, NotificationListener listener,
         MBeanServerConnection mbsc) throws InstanceNotFoundException, IOException
   {
      ObjectName objectName = objectNameBuilder.build(mbeanIfcClass);
      logger.debug("Adding listener to: {}, on host: {}", mbeanIfcClass.getSimpleName(), host);
      // With a null filter every notification from the MBean reaches the listener, and its
      // handback is null.
      mbsc.addNotificationListener(objectName, listener, null, null);
   }
   
   /**
    * Registers the listener on the stub's own connection, so removing it later through the stub
    * uses the connection it was added on. Example with CREATE_STUB_RETRIES = 2: if try 0 fails to
    * connect, the code sleeps 300 ms, and a successful try 1 returns the stub. If both tries fail,
    * an IOException carrying the last failure's message is thrown.
    */
   public <T> T create(Class<T> mbeanIfcClass, String host, NotificationListener listener)
         throws IOException, InstanceNotFoundException 
   {
      // Thrown unchanged only if the loop never runs, which happens when CREATE_STUB_RETRIES is
      // zero or less.
      IOException iOException = new IOException();
      for (int i = 0; i < CREATE_STUB_RETRIES; ++i)
         try
         {
            JMXConnector jmxc = getJmxConnector(host);
            MBeanServerConnection mbsc = createMBeanServerConnection(jmxc);
            T stub = create(mbeanIfcClass, host, mbsc, jmxc);
            try
            {
               addListener(mbeanIfcClass, host, listener, mbsc);
            } catch (IOException | InstanceNotFoundException e)
            {
               // Closes the connection owned by the stub that will not be returned. An IOException
               // from here, or from close itself, reaches the outer catch and is retried. An
               // InstanceNotFoundException is rethrown at once.
               jmxc.close();
               throw e;
            }
            logger.debug("Stub was created successfully {} on host {}, try {}/{}", mbeanIfcClass, host, i,
                  CREATE_STUB_RETRIES);
            return stub;
         } catch (IOException e)
         {
            // Only the message is kept; the original exception and its stack trace are dropped.
            iOException = new IOException(e.getMessage());
            logger.debug("Stub creation is failed for {} on host {}, try {}/{}, because: {}", mbeanIfcClass, host,
                  i, CREATE_STUB_RETRIES, e.getMessage());
            try
            {
               // Also runs after the final failed attempt, just before the throw.
               Thread.sleep(300);
            } catch (Exception e1)
            {
               logger.error(e1.getMessage(), e1);
            }
         } catch (InstanceNotFoundException e)
         {
            // A missing MBean is not retried; it is rethrown on its first occurrence.
            logger.debug(e.getMessage(), e);
            throw e;
         }
      throw iOException;
   }
  
   /**
    * After this, calls through the stub go to a closed connector. Objects that are not factory
    * stubs get NotJmxRemoteObjectException.
    */
   public void closeJmxConnection(Object stub) throws IOException
   {
      if (stub instanceof JmxRemoteObject)
      {
         JmxRemoteObject jmxRemoteObject = (JmxRemoteObject) stub;
         jmxRemoteObject.closeJmxConnection();
         return;
      }
      String message = String.format(
            "Stub %s is not a JMX remote object - can closeJmxConnection only from stubs that was constructed by a MBeanStubFactory",
            stub.getClass().getSimpleName());
      throw new NotJmxRemoteObjectException(message);
   }
   
   /**
    * MBeanServerConnection is a facade to the MBeanServer. 
    */
   private MBeanServerConnection createMBeanServerConnection(JMXConnector jmxc) throws IOException
   {
      return jmxc.getMBeanServerConnection();
   }
   
   /**
    * Connects anew on every call; no connector is cached or reused.
    */
   private JMXConnector getJmxConnector(String host) throws IOException
  {
     JMXServiceURL url = urlBuilder.build(host, this.port);
     logger.debug("Connecting to MBeanServer with url: {}", url);
     // Sets a process-wide system property on every connect. It points the default SSL trust store
     // at a relative file name, which is resolved against the working directory.
     System.setProperty("javax.net.ssl.trustStore", "trustedEntities.trustStore");
     HashMap<String, SslRMIClientSocketFactory> env = new HashMap<String, SslRMIClientSocketFactory>();
     // The client side of the RMI connection uses SSL sockets, checked against the trust store set
     // above.
     env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, new SslRMIClientSocketFactory());
     return JMXConnectorFactory.connect(url, env);       
  }
   
   /**
    * Dispatches stub calls. The two JmxRemoteObject methods are served here, using the stored
    * connector and connection. Every other call is forwarded to the MXBean proxy held in impl.
    */
   public static class JmxInvokationHandler implements InvocationHandler
   {
      private JMXConnector jmxc;
      private Object impl;
      private final MBeanServerConnection mbsc;
      private final ObjectName objectName;
      private final String host;
      
      JmxInvokationHandler(JMXConnector jmxc, MBeanServerConnection mbsc, ObjectName objectName, String host, Object impl)
      {
         this.jmxc = jmxc;
         this.mbsc = mbsc;
         this.objectName = objectName;
         this.host = host;
         this.impl = impl;
      }
      
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {    
         String methodName = method.getName();

         // Matched by name prefix only, whatever interface declares the method, so any method
         // whose name starts with this prefix closes the connector and returns null.
         if ( methodName.startsWith("closeJmxConnection"))
         {
            jmxc.close();
            return null;
         }
         if ( methodName.startsWith("removeNotificationListener"))
         {
            removeListener(args) ;
            return null;
         }
         try
         {
            // Object methods such as toString, equals and hashCode reach this handler too, and are
            // forwarded to the MXBean proxy.
            return method.invoke(impl, args);
         } catch (InvocationTargetException e)
         {
            // Unwraps the reflection wrapper, so callers see the exception the MXBean proxy itself
            // threw.
            throw e.getCause();
         }
      }

      private void removeListener(Object[] args)
            throws InstanceNotFoundException, IOException, ListenerNotFoundException
      {
         logger.debug("removing listener from: {}, on host: {}", impl.getClass().getSimpleName(), host);
         // args[0] is the listener given to removeNotificationListener. The null filter and
         // handback match exactly what addListener registered.
         mbsc.removeNotificationListener(objectName, (NotificationListener) args[0], null, null);
      }
   }

}
