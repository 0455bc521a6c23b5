package com.jalterix.util;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Gives localised strings. Each language is one properties file in the
 * languages folder of the class path, keys written bundle.key. The key
 * language.id of a file tells its language id.
 */
public class LanguageManager
{
    /** Default language id, English. */
    private static final Integer DEFAULT_LANGUAGE_ID = new Integer(1);

    /** Names of the language files, without the .properties ending. */
    private static final String[] LANGUAGE_FILES = { "english" };

    /** Language sets by language id, loaded on first use. */
    private static Hashtable languageSets;

    /**
     * Gets all language sets, loading them on the first call.
     *
     * @return Hashtable    LanguageSet objects by Integer language id.
     */
    public static synchronized Hashtable getLanguageSetsHashtable()
    {
        if (languageSets == null)
        {
            languageSets = new Hashtable();

            int i;

            for (i = 0; i < LANGUAGE_FILES.length; i++)
            {
                try
                {
                    InputStream in = LanguageManager.class.getClassLoader().getResourceAsStream(
                            "languages/" + LANGUAGE_FILES[i] + ".properties");
                    Properties strings = new Properties();
                    strings.load(in);
                    in.close();

                    Integer id = new Integer(strings.getProperty("language.id"));
                    languageSets.put(id, new LanguageSet(id, strings));
                }
                catch(Exception e)
                {
                    System.out.println("Couldn't load language " + LANGUAGE_FILES[i] + ": " +
                            e.getMessage());
                }
            }
        }

        return languageSets;
    }

    /**
     * Gets default language id.
     *
     * @return Integer  default language id.
     */
    public static Integer getDefaultLanguageId()
    {
        return DEFAULT_LANGUAGE_ID;
    }

    /**
     * Gets localised string. A string missing in the given language is
     * taken from the default language.
     *
     * @param languageId    language id, null for the default language.
     * @param bundleName    name of the string bundle.
     * @param key           key of the string to get.
     * @return String    requested string or empty string if not found.
     */
    public static String getString(Integer languageId, String bundleName, String key)
    {
        Hashtable languages = getLanguageSetsHashtable();

        if (languageId == null)
        {
            languageId = DEFAULT_LANGUAGE_ID;
        }

        String val = null;
        LanguageSet lang = (LanguageSet) languages.get(languageId);

        if (lang != null)
        {
            val = lang.getString(bundleName, key);
        }

        // try to get it from the default language
        if (val == null)
        {
            LanguageSet defLang = (LanguageSet) languages.get(DEFAULT_LANGUAGE_ID);

            if (defLang != null)
            {
                val = defLang.getString(bundleName, key);
            }
        }

        if (val == null)
        {
            val = "";
        }

        return val;
    }
}
