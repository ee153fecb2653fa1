/*
 * Integer ids in Android data binding's BR form, with _all as 0 and presenter as 1.
 */
package nordetix.camera.target.shooting;

public class BR {
  public static final int _all = 0;
  public static final int presenter = 1;
}
