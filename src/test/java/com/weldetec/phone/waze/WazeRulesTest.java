/*
 * Checks two pieces of the Waze side: TemplateJson, which turns car-app model objects into JSON
 * for the car, and BitrateGuard, which steers the video bitrate. TemplateJson replaces click
 * delegates with numeric handles it can look up again, replaces icons with a hash whose PNG it
 * keeps, and leaves out empty lists and nulls. BitrateGuard is fed each encoded buffer's size and
 * time, cuts or raises its target under a cap, and reports when even its floor is too much.
 */
package com.weldetec.phone.waze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.CarText;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.core.graphics.drawable.IconCompat;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WazeRulesTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void templateJsonNamesClicksAndIcons() throws Exception {
        TemplateJson json = new TemplateJson(RuntimeEnvironment.getApplication());
        OnClickDelegate click = done -> {};
        // 48 by 24, a 2:1 shape, so the later scaling shows whether the aspect ratio is kept.
        Bitmap dot = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLACK);
        CarIcon icon = new CarIcon(CarIcon.TYPE_CUSTOM, IconCompat.createWithBitmap(dot),
                new CarColor(CarColor.TYPE_RED, 0, 0));
        // A custom action with a delegate and a back action; the empty map action list and null
        // pan delegate test what is left out.
        NavigationTemplate t = new NavigationTemplate(
                List.of(new Action(Action.TYPE_CUSTOM, new CarText("Go"), icon, click),
                        new Action(Action.TYPE_BACK, null, null, null)),
                List.of(), null);

        JSONObject out = (JSONObject) json.toJson(t);
        assertEquals("NavigationTemplate", out.getString("@type"));
        assertFalse("empty lists and nulls are left out", out.has("mapActions") || out.has("panModeDelegate"));
        JSONArray actions = out.getJSONArray("actions");
        JSONObject go = actions.getJSONObject(0);
        assertEquals("Go", go.getString("title"));
        // A delegate becomes an integer handle, and handle(n) returns the very same object.
        int handle = go.getJSONObject("onClickDelegate").getInt("@click");
        assertSame(click, json.handle(handle));
        // The back action gets the fixed click name "back" instead of a number.
        assertEquals("back", actions.getJSONObject(1).getString("@click"));

        // Icons become a hash key; iconPng returns the PNG stored under that key.
        String hash = go.getJSONObject("icon").getString("@icon");
        byte[] png = json.iconPng(hash);
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Scaling 48×24 to 96 high gives 48 × 96 / 24 = 192 wide.
        assertEquals("scaled to 96 high, aspect kept", 192, decoded.getWidth());
        assertEquals(96, decoded.getHeight());
        // The same icon again gives the same hash; each delegate gets a fresh handle.
        JSONObject again = ((JSONObject) json.toJson(t)).getJSONArray("actions").getJSONObject(0);
        assertEquals(hash, again.getJSONObject("icon").getString("@icon"));
        assertNotEquals(handle, again.getJSONObject("onClickDelegate").getInt("@click"));

        // One resource drawn tinted, then untinted: the tint must not stay on the shared drawable.
        IconCompat res = IconCompat.createWithResource(RuntimeEnvironment.getApplication(),
                com.weldetec.phone.R.drawable.ic_stat_weldetec);
        json.toJson(new CarIcon(CarIcon.TYPE_CUSTOM, res, new CarColor(CarColor.TYPE_RED, 0, 0)));
        JSONObject plain = (JSONObject) json.toJson(new CarIcon(CarIcon.TYPE_CUSTOM, res, null));
        png = json.iconPng(plain.getString("@icon"));
        // The centre pixel of the 96-high untinted PNG must be white, not red left over from the
        // tinted draw.
        assertEquals(Color.WHITE, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(48, 48));
    }

    @Test
    public void bitrateGuardCutsRaisesAndGivesUpAtTheFloor() {
        // The cap is 1,000,000 bps and the floor 150,000 bps.
        BitrateGuard g = new BitrateGuard(1_000_000, 150_000);
        // 250 kB in a second is 2 Mbps, twice the cap: the target is cut to 0.9 * cap / 2.
        assertEquals(450_000, g.onFrame(250_000, false, 1000));
        // onFrame returns 0 when it makes no change, here 100 ms after the last one.
        assertEquals("at most one change every 250 ms", 0, g.onFrame(1, false, 1100));
        // Codec-config buffers don't count toward the rate.
        assertEquals(0, new BitrateGuard(1_000_000, 150_000).onFrame(250_000, true, 1000));

        // Well under the cap the target climbs back 15% per step, up to the cap.
        assertEquals(517_499, g.onFrame(10, false, 2500));
        // Thirteen steps at 250 ms; 517,499 × 1.15 passes the cap by the fifth, so the final check
        // is the clamp.
        for (long t = 2750; t < 6000; t += 250) g.onFrame(10, false, t);
        assertEquals(1_000_000, g.target());

        BitrateGuard floor = new BitrateGuard(1_000_000, 150_000);
        long t = 0;
        // 300 kB every 250 ms is 9.6 Mbps, far over the cap, so repeated cuts drive the target
        // down to the floor.
        for (; t <= 4000; t += 250) floor.onFrame(300_000, false, t);
        assertEquals(150_000, floor.target());
        // At the floor and still over the cap, the guard reports it cannot hold; a fresh guard
        // does not.
        assertTrue(floor.cannotHold(t));
        assertFalse(new BitrateGuard(1_000_000, 150_000).cannotHold(t));
    }
}
