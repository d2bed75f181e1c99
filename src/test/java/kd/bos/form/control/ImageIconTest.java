/*
 * Checks two paths for image-style controls: runtime Image and Icon setters each record one
 * setFieldProperty action on the stub client, and ImageAp design metadata writes its optional
 * settings into the control map only once they hold a value.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.metadata.form.control.ImageAp;
import kd.bos.stub.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;

class ImageIconTest {

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /**
     * Builds one expected client action; Map.of rejects null, so the value passed here must be
     * non-null.
     */
    private static Map<String, Object> property(String key, String prop, Object value) {
        return Map.of("action", "setFieldProperty", "key", key, "prop", prop, "value", value);
    }

    @Test
    void imageTipsAndIconSettersSetClientProperties() {
        FormView view = Forms.open(Host.DEMO_BILL);
        Image image = view.getControl("image");
        image.setTips("hello");
        Icon icon = view.getControl("icon");
        icon.setBackground("#fff");
        icon.setIconKey("star");
        icon.setUrl("http://x/a.png");
        // The actions appear in call order, and setUrl reports under the same imageKey property as
        // setIconKey, so the URL is the last value sent for that key.
        assertEquals(List.of(property("image", "text", "hello"), property("icon", "bc", "#fff"),
                property("icon", "imageKey", "star"), property("icon", "imageKey", "http://x/a.png")),
                view.getClient().getActions());
    }

    @Test
    void imageApWritesOptionalKeysOnlyWhenSet() {
        ImageAp ap = new ImageAp();
        ap.setKey("img");
        // A blank hover key still counts as unset: the first map must lack imageHoverKey.
        ap.setImageHoverKey(" ");
        Map<String, Object> plain = ap.createControl();
        assertEquals("image", plain.get("type"));
        assertEquals(Boolean.FALSE, plain.get("sem"));
        assertEquals(Boolean.TRUE, plain.get("controlLoading"));
        for (String key : new String[] {"imageKey", "imageHoverKey", "imageZoom", "clickable"}) {
            assertFalse(plain.containsKey(key), key);
        }
        ap.setImageKey("a.png");
        ap.setImageHoverKey("b.png");
        ap.setImageZoom(true);
        ap.setClickable(true);
        ap.setSectionMagnifier(true);
        ap.setControlLoading(false);
        Map<String, Object> full = ap.createControl();
        assertEquals("a.png", full.get("imageKey"));
        assertEquals("b.png", full.get("imageHoverKey"));
        assertEquals(Boolean.TRUE, full.get("imageZoom"));
        assertEquals(Boolean.TRUE, full.get("clickable"));
        assertEquals(Boolean.TRUE, full.get("sem"));
        // Turning controlLoading off drops the key rather than writing false, while
        // sectionMagnifier shows up as sem = true.
        assertFalse(full.containsKey("controlLoading"));
        assertEquals(Image.class, ap.buildRuntimeControl().getClass());
    }
}
