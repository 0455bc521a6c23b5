package com.jalterix.util;

import java.io.Serializable;
import java.util.Properties;

/**
 * Localised strings of one language. Keys are written bundle.key.
 */
public class LanguageSet
    implements Serializable
{
    /** Language id. */
    private Integer id;

    /** Strings of the language. */
    private Properties strings;

    /**
     * Creates a language set.
     *
     * @param id        language id.
     * @param strings   strings of the language, keys written bundle.key.
     */
    public LanguageSet(Integer id, Properties strings)
    {
        this.id = id;
        this.strings = strings;
    }

    /**
     * Gets language id.
     *
     * @return Integer  language id.
     */
    public Integer getId()
    {
        return id;
    }

    /**
     * Gets localised string.
     *
     * @param bundleName    name of the string bundle.
     * @param key           key of the string to get.
     * @return String    requested string or null if this language lacks it.
     */
    public String getString(String bundleName, String key)
    {
        return strings.getProperty(bundleName + "." + key);
    }
}
