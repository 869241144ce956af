/*
 * Holds named integer constants for theme attributes such as font-provider settings, font style
 * and weight; most are set inline, and three are left blank and set in the static block.
 */
package res;

public final class Attr {

    /**
     * Blank finals must be assigned exactly once before class initialization ends, which the
     * static block does; unlike the inline constants, they are not compile-time constants, so
     * their values are read at class initialization rather than copied into the code that uses
     * them.
     */
    public static final int alpha;
    public static final int nestedScrollViewStyle;
    public static final int lStar;

    public static final int font = 2130903445;

    public static final int fontProviderAuthority = 2130903447;
    public static final int fontProviderCerts = 2130903448;
    public static final int fontProviderFetchStrategy = 2130903449;
    public static final int fontProviderFetchTimeout = 2130903450;
    public static final int fontProviderPackage = 2130903451;
    public static final int fontProviderQuery = 2130903452;
    public static final int fontProviderSystemFontFamily = 2130903453;
    public static final int fontStyle = 2130903454;
    public static final int fontVariationSettings = 2130903455;
    public static final int fontWeight = 2130903456;

    public static final int queryPatterns = 2130903789;
    public static final int shortcutMatchRequired = 2130903830;
    public static final int ttcIndex = 2130904029;

    static {
        alpha = 2130903084;
        lStar = 2130903541;
        nestedScrollViewStyle = 2130903730;
    }
}
