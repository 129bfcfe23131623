/* Stand-in (JSR-179): LocationProvider.getInstance's argument; the app passes null. */
package javax.microedition.location;

/**
 * Empty here; JSR-179's Criteria has accuracy and cost setters.
 */
public class Criteria {
}
