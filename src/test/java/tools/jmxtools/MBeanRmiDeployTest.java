/*
 * Runs end-to-end checks that an MXBean published on the platform MBean server can be reached
 * remotely through JMX-over-RMI stubs. One Guice injector is built once on a free port. It
 * supplies the publisher, the stub factory and the connector that every test shares. The connector
 * starts before the first test and stops after the last one. Before each test a fresh Counter is
 * published, and afterwards it is unregistered if it is still registered. Notifications reach the
 * test through a listener that pushes them onto a per-test blocking queue, which tests poll with
 * timeouts.
 */
package tools.jmxtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jmxtools.example.JmxToolsExample.Counter;
import tools.jmxtools.example.JmxToolsExample.CounterMXBean;
import tools.jmxtools.guicemodule.MBeanRmiDeployModule;
import tools.jmxtools.mbeanpublisher.JmxRmiConnector;
import tools.jmxtools.mbeanpublisher.MBeanJxmPublisher;
import tools.jmxtools.mbeanstubfactory.MBeanStubFactory;
import tools.jmxtools.mbeanstubfactory.NotJmxRemoteObjectException;

class MBeanRmiDeployTest
{
   private static final String HOST = "localhost";
   /**
    * Tests query the platform server directly to check registration, so the publisher must
    * register into this same server.
    */
   private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

   private static Injector injector;
   private static MBeanJxmPublisher publisher;
   private static MBeanStubFactory stubFactory;

   /**
    * JUnit creates a new test instance per test method by default, so each test starts with a
    * count of zero; one increment therefore gives 1.
    */
   private final Counter counter = new Counter();
   private final BlockingQueue<Notification> received = new LinkedBlockingQueue<>();
   /**
    * Notifications are delivered on a JMX thread rather than the test thread, which is why a
    * thread-safe blocking queue collects them.
    */
   private final NotificationListener listener = (notification, handback) -> received.add(notification);

   @BeforeAll
   static void startConnector() throws IOException
   {
      injector = Guice.createInjector(new MBeanRmiDeployModule(freePort()));
      publisher = injector.getInstance(MBeanJxmPublisher.class);
      stubFactory = injector.getInstance(MBeanStubFactory.class);
      // The connector is started once, before any test creates a stub against it.
      injector.getInstance(JmxRmiConnector.class).start();
   }

   @AfterAll
   static void stopConnector() throws IOException
   {
      injector.getInstance(JmxRmiConnector.class).stop();
   }

   @BeforeEach
   void publish() throws Exception
   {
      publisher.publish(CounterMXBean.class, counter);
   }

   @AfterEach
   void unregister() throws Exception
   {
      // The guard skips cleanup when a test has already removed the MBean itself, as
      // unregisteredMBeanIsGone does.
      if (SERVER.isRegistered(counterName()))
      {
         publisher.unregisterMBean(CounterMXBean.class);
      }
   }

   @Test
   void publishedMBeanIsReachedThroughStub() throws Exception
   {
      assertTrue(SERVER.isRegistered(counterName()));
      CounterMXBean stub = stubFactory.create(CounterMXBean.class, HOST);
      stub.increment();
      assertEquals(1, counter.getCount());
      assertEquals(1, stub.getCount());
      // The name depends only on the interface, so publishing a second Counter under CounterMXBean
      // collides with the one registered before the test.
      assertThrows(InstanceAlreadyExistsException.class, () -> publisher.publish(CounterMXBean.class, new Counter()));
      stubFactory.closeJmxConnection(stub);
   }

   @Test
   void listenerReceivesNotificationsUntilRemoved() throws Exception
   {
      CounterMXBean stub = stubFactory.create(CounterMXBean.class, HOST, listener);
      stub.increment();
      // Delivery is asynchronous, so the test waits up to 10 seconds; the new value is 1 because
      // the count went from 0 to 1.
      AttributeChangeNotification change = (AttributeChangeNotification) received.poll(10, TimeUnit.SECONDS);
      assertNotNull(change);
      assertEquals(1, change.getNewValue());

      stubFactory.removeListener(stub, listener);
      stub.increment();
      // After the listener is removed, an empty one-second poll shows that the second increment
      // produced no delivery.
      assertNull(received.poll(1, TimeUnit.SECONDS));
      stubFactory.closeJmxConnection(stub);
   }

   @Test
   void addedListenerReceivesNotification() throws Exception
   {
      // No stub is returned here, and the increment is made on the local object, so a change made
      // on the server side still reaches the remote listener.
      stubFactory.addListener(CounterMXBean.class, HOST, listener);
      counter.increment();
      assertNotNull(received.poll(10, TimeUnit.SECONDS));
   }

   @Test
   void closedStubFailsAndForeignObjectsAreRefused() throws Exception
   {
      CounterMXBean stub = stubFactory.create(CounterMXBean.class, HOST);
      stubFactory.closeJmxConnection(stub);
      // The proxy hits a checked IOException that CounterMXBean does not declare, so it surfaces
      // wrapped in UndeclaredThrowableException.
      assertTrue(assertThrows(UndeclaredThrowableException.class, stub::getCount).getCause() instanceof IOException);

      // counter is a plain local object, not a stub made by the factory, so both calls refuse it.
      assertThrows(NotJmxRemoteObjectException.class, () -> stubFactory.removeListener(counter, listener));
      assertThrows(NotJmxRemoteObjectException.class, () -> stubFactory.closeJmxConnection(counter));
   }

   @Test
   void unregisteredMBeanIsGone() throws Exception
   {
      publisher.unregisterMBean(CounterMXBean.class);
      assertFalse(SERVER.isRegistered(counterName()));
      // Creating a stub with a listener requires the MBean to exist, so after unregistering it the
      // call fails.
      assertThrows(InstanceNotFoundException.class, () -> stubFactory.create(CounterMXBean.class, HOST, listener));
   }

   @Test
   void stoppedConnectorRefusesAndRestartsOnRunningRegistry() throws Exception
   {
      // A separate port keeps this test's connectors apart from the shared one.
      int port = freePort();
      JmxRmiConnector first = Guice.createInjector(new MBeanRmiDeployModule(port)).getInstance(JmxRmiConnector.class);
      first.start();
      first.stop();
      Injector second = Guice.createInjector(new MBeanRmiDeployModule(port));
      MBeanStubFactory secondFactory = second.getInstance(MBeanStubFactory.class);
      // Once the first connector has stopped, nothing answers on the port, so connecting through
      // the second injector's factory fails.
      assertThrows(IOException.class, () -> secondFactory.create(CounterMXBean.class, HOST, listener));

      JmxRmiConnector restarted = second.getInstance(JmxRmiConnector.class);
      // Starting again on a port that was already started and stopped must succeed for the remote
      // calls below to work.
      restarted.start();
      try
      {
         CounterMXBean stub = secondFactory.create(CounterMXBean.class, HOST, listener);
         stub.increment();
         assertNotNull(received.poll(10, TimeUnit.SECONDS));
         secondFactory.closeJmxConnection(stub);
      } finally
      {
         // The finally block stops the restarted connector even when an assertion fails, so it
         // does not outlive the test.
         restarted.stop();
      }
   }

   private static ObjectName counterName() throws Exception
   {
      return new ObjectName("com.dalet:type=CounterMXBean");
   }

   private static int freePort() throws IOException
   {
      // Port 0 lets the OS pick a free port, and the socket closes on return; another process
      // could still take that port before the module binds to it.
      try (ServerSocket socket = new ServerSocket(0))
      {
         return socket.getLocalPort();
      }
   }
}
