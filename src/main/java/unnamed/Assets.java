package unnamed;

/**
 * Data held while a screen needs it, such as the raw language list while the language screen
 * shows it. LanguageMenu drops it when it closes.
 */
public class Assets {

    public static Object cachedData;
}
