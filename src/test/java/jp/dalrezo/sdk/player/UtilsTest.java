/*
 * Checks that Utils.splitUrl keeps an empty value and a value ending in "=" signs, as the asserts
 * show: "a=" maps a to "" and "b=eA==" maps b to "eA==".
 */
package jp.dalrezo.sdk.player;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void splitUrlKeepsEmptyValuesAndEqualsSignsInValues() {
        HashMap<String, String> url = Utils.splitUrl("base&a=&b=eA==");
        assertEquals("", url.get("a"));
        assertEquals("eA==", url.get("b"));
    }
}
