package lib.flashsupport.parser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import lib.flashsupport.entity.PlistFrameInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The plist of a room gift's sprite sheet, read the way LuxGiftView reads it (heart.plist beside
 * this class: one atlas, three frames listed out of play order, and a metadata dict).
 */
@RunWith(RobolectricTestRunner.class)
public class PListParserTest {

    @Test
    public void readsTheAtlasAndItsFrames() throws Exception {
        InputStream in = getClass().getResourceAsStream("heart.plist");
        PListDict plist = (PListDict) PListParser.parse(in);
        in.close();

        PListArray images = plist.getPListArray("images");
        assertEquals(1, images.size());
        PListDict atlas = images.getPListDict(0);
        assertEquals("heart.png", atlas.getString("path"));
        PListArray frames = atlas.getPListArray("subimages");
        assertEquals(3, frames.size());

        PListDict first = frames.getPListDict(0);
        assertEquals("heart_10.png", first.getString("name"));
        assertEquals("{{2,4},{151,121}}", first.getString("textureRect"));
        assertEquals("{-26,13}", first.getString("spriteOffset"));
        assertEquals("{200,200}", first.getString("spriteSourceSize"));
        assertTrue(first.getBool("textureRotated"));
        assertFalse(frames.getPListDict(1).getBool("textureRotated"));
        assertFalse(frames.getPListDict(2).getBool("textureRotated"));

        // The frames play in the natural order of their names, not in file order.
        ArrayList<PlistFrameInfo> infos = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            PlistFrameInfo info = new PlistFrameInfo();
            info.name = frames.getPListDict(i).getString("name");
            infos.add(info);
        }
        Collections.sort(infos);
        assertEquals("heart_1.png", infos.get(0).name);
        assertEquals("heart_2.png", infos.get(1).name);
        assertEquals("heart_10.png", infos.get(2).name);
    }

    @Test
    public void aBrokenFileGivesPListException() {
        // LuxGiftView drops the gift on PListException; anything else would stop the gift queue.
        assertBroken("");
        assertBroken("<html><body/></html>");
        assertBroken("<plist><dict><key>a</key><string>x</string>");
        assertBroken("<plist><dict><key>a</key><string>x</dict></plist>");
        assertBroken("<plist><dict><string>x</string></dict></plist>");
        assertBroken("<plist><dict><key>n</key><integer>many</integer></dict></plist>");
    }

    private static void assertBroken(String xml) {
        try {
            PListParser.parse(new ByteArrayInputStream(xml.getBytes()));
            fail("parsed: " + xml);
        } catch (PListException expected) {
            // the caller's failure path
        }
    }
}
