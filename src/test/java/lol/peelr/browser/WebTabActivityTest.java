package lol.peelr.browser;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lol.peelr.browser.start.Start;

@RunWith(RobolectricTestRunner.class)
public class WebTabActivityTest {

    /** B1: a VIEW intent through the manifest loads the address; the bar shows its short host. */
    @Test
    public void viewIntentLoadsAndBarShowsShortHostAndLock() throws Exception {
        Activity tab = Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/a"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        Start.page(tab);
        assertEquals("example.org", Start.address(tab));
        assertEquals("Secure (ic_bar_lock)", Start.security(tab));
    }
}
