/*
 * Unchecked exception thrown by MBeanStubFactory when asked to remove a listener from, or close
 * the connection of, an object that is not one of its stubs.
 */
package tools.jmxtools.mbeanstubfactory;

public class NotJmxRemoteObjectException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public NotJmxRemoteObjectException()
   {
      super();
   }

   public NotJmxRemoteObjectException(String message)
   {
      super(message);
   }

   public NotJmxRemoteObjectException(Throwable cause)
   {
      super(cause);
   }

   public NotJmxRemoteObjectException(String message, Throwable cause)
   {
      super(message, cause);
   }

}
