/*
 * Checks ShoutcastInfo.parse. A comma-separated line in the page body fills six numbers in order,
 * and the rest of the line becomes the song title with its commas kept. A body that is not such a
 * line, or whose first fields are not numbers, gives null.
 */
package com.mivorio.dev628627.app649760;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShoutcastInfoTest {

    @Test
    public void aStatisticsPageIsReadFieldByField() {
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,9,100,7,128,Artist - Song, live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatisticsLineGivesNothing() {
        assertNull(ShoutcastInfo.parse("<html><body>Not Found</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }
}
