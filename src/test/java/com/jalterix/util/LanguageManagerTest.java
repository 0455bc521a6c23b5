package com.jalterix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests string lookup of LanguageManager.
 */
public class LanguageManagerTest
{
    /**
     * A key resolves in English.
     */
    @Test
    public void testEnglishString()
    {
        assertEquals("The title is required.",
                LanguageManager.getString(new Integer(1), "error", "title_required"));
    }

    /**
     * An unknown language id falls back to English.
     */
    @Test
    public void testUnknownLanguageFallsBackToEnglish()
    {
        assertEquals("Fixed", LanguageManager.getString(new Integer(99), "bug", "fixed"));
    }

    /**
     * An unknown key gives an empty string.
     */
    @Test
    public void testUnknownKeyGivesEmptyString()
    {
        assertEquals("", LanguageManager.getString(new Integer(1), "error", "no_such_key"));
    }
}
