/**
 * Reports an exception that the code catches and goes on from.
 */
public final class ExceptionHandler
{
  public static void handle(Exception e)
  {
    e.printStackTrace();
  }
}
