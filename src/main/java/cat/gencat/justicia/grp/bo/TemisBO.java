/*
 * Declares a public class with no fields or methods.
 */
package cat.gencat.justicia.grp.bo;

public class TemisBO {
}
