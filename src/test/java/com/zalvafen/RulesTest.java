/*
 * Checks two rules without the network: how Page reads a page id from a link, and that Config
 * falls back to English for an unknown language.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalvafen.config.Config;
import com.zalvafen.json.HtmlConnection;
import com.zalvafen.page.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void aPageLinkGivesThePageIdAsNumberQueryOrLastSegment() {
        Context context = RuntimeEnvironment.getApplication();
        // A bare number, a p query parameter and a numeric last path segment each give the id; a
        // word as the last segment gives -1.
        assertEquals(11, new Page(context, null, "a", "11").getId());
        assertEquals(11, new Page(context, null, "a", "http://localhost:8080/index.php/?p=11").getId());
        assertEquals(17, new Page(context, null, "a", "http://localhost:8080/page/17").getId());
        assertEquals(-1, new Page(context, null, "a", "http://localhost:8080/index.php/raptors/").getId());
    }

    @Test
    public void anUnknownLanguageGetsTheEnglishConfig() {
        Config config = new Config(HtmlConnection.readFromAssets("config.json", RuntimeEnvironment.getApplication()));
        // There is no French entry, so "fr" gets the English app name, while "de" gets its own.
        assertEquals("Dino World", config.getConfigLanguage("fr").getAppName());
        assertEquals("Dino Welt", config.getConfigLanguage("de").getAppName());
    }
}
