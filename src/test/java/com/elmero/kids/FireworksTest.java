/*
 * Drives the fireworks screen through one whole volley. It samples a waiting rocket's vertical
 * offset over time to see it move, then taps rockets at their centres. After each tap it checks
 * that the rocket list shrinks, the launch and burst sounds play, the spent rocket hides and
 * leaves a particle burst, and a fresh set of four views later replaces the old ones.
 */
package com.elmero.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import particles.ParticleBurst;

public class FireworksTest extends GameTestBase {

    private FireworksView screen;

    private void tapRocket(View rocket) {
        // getX and getY include translation, so a rocket that is bobbing is still hit at its
        // centre; a 40×80 rocket at (100, 200) is tapped at (120, 240).
        float x = rocket.getX() + rocket.getWidth() / 2f, y = rocket.getY() + rocket.getHeight() / 2f;
        tap(screen, x, y);
    }

    @Test
    public void tappedRocketsFlyUpAndBurstInColourThenANewVolleyComes() throws Exception {
        screen = launchScreen(FireworksView.class);
        awaitSoundPlayer();
        frames(100);
        // Copied, so the four views stay in hand after the screen drops tapped rockets from its
        // own list.
        List<View> volley = new ArrayList<>(field(screen, "rockets"));
        assertEquals(4, volley.size());
        // The rockets bob while they wait.
        Set<Float> bob = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            frames(50);
            bob.add(volley.get(0).getTranslationY());
        }
        assertTrue(bob.size() > 1);

        View first = volley.get(0);
        tapRocket(first);
        frames(100);
        assertEquals(3, ((List<?>) field(screen, "rockets")).size());
        assertTrue(soundPlayed(R.raw.start_fire));
        assertEquals(View.VISIBLE, first.getVisibility());
        frames(1300);
        assertEquals(View.GONE, first.getVisibility());
        assertTrue(soundPlayed(R.raw.fire_stop));
        ParticleBurst burst = bursts().get(0);
        assertEquals(120, burst.particles.size());

        for (int i = 1; i < 4; i++) {
            tapRocket(volley.get(i));
        }
        frames(1400);
        // The colour is read after 1400 ms more of frames, and it only has to be opaque and not
        // white.
        int colour = burst.particles.get(0).color;
        assertTrue(colour != Color.WHITE && Color.alpha(colour) == 255);
        for (View rocket : volley) {
            assertEquals(View.GONE, rocket.getVisibility());
        }
        // This same list object is checked again after 2500 ms and then holds four rockets, so the
        // screen refills its list in place.
        List<View> next = field(screen, "rockets");
        assertEquals(0, next.size());
        frames(2500);
        assertEquals(4, next.size());
        for (View rocket : next) {
            assertTrue(!volley.contains(rocket) && rocket.getParent() == screen);
        }
        // The spent rockets have left the view.
        for (View rocket : volley) {
            assertNull(rocket.getParent());
        }
    }
}
