/*
 * Holds three fixed arrays of attribute resource ids, with four, two and five entries, as public
 * constants.
 */
package in.co.lanrano.fileaway;

// Attribute resource ids.
public final class StyleableIds {
  public static final int firstAttrIds[] = {
    2130771968, 2130771969, 2130771970, 2130771971
  };
  public static final int secondAttrIds[] = {
    2130771972, 2130771973
  };
  public static final int thirdAttrIds[] = {
    2130771974, 2130771975, 2130771976, 2130771977, 2130771978
  };
}
