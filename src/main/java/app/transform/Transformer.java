/*
 * Declares a one-method contract that turns any object into another object.
 */
package app.transform;

public interface Transformer {

   Object apply(Object value);

}
