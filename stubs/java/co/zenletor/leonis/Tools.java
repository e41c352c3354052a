/*
 * Stand-in for the platform library's Tools (co.zenletor.leonis), written from its callers in the
 * Offers kit.
 */
package co.zenletor.leonis;

public class Tools {

    /** An Integer from a Number or numeric text, else null. */
    public static Integer getIntWithObject(Object object) {
        if (object instanceof Number) return ((Number) object).intValue();
        if (object instanceof String) {
            try {
                return Integer.valueOf(((String) object).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
