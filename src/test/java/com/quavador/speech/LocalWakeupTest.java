/*
 * Runs SpeechEngine through local wake-up sessions under Robolectric and checks which wake-up
 * values reach the listener and whether recording goes on afterwards. Each test puts the
 * WakeupConfig into the EngineConfig before building the engine, then plays the same audio through
 * startWakeup. It waits for the expected events and compares the log with FOUR_SEGMENTS and the
 * values with results().
 */
package com.quavador.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.config.WakeupConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class LocalWakeupTest {
    /** A wake word of four segments: each begins and ends, its wake-up value counts them. */
    static final List<String> FOUR_SEGMENTS = Arrays.asList("init 0", "ready",
            "begin", "end", "begin", "end", "begin", "end", "result", "begin", "end");

    final Events events = new Events();
    final EngineConfig config = new EngineConfig(RuntimeEnvironment.getApplication());
    /**
     * The second test changes this object after the engine was built and starts again without
     * calling setModuleConfig, so it relies on the engine seeing that later change.
     */
    final WakeupConfig wakeup = new WakeupConfig();
    SpeechEngine engine;

    void startWakeup() throws InterruptedException {
        Events.play(300, 0, 300, 8000, 800, 0, 300, 8000, 800, 0, 300, 8000, 800, 0, 300, 8000, 0, 0);
        engine.start(new LocalWakeupParams());
    }

    /** The wake-up value and last flag of each result, such as "3" or "4 last". */
    List<String> results() throws Exception {
        // Example: a non-final result with wakeupValue 3 and a final one with 4 give ["3", "4
        // last"]. getJSONObject and getInt throw if a message lacks either key, which fails the
        // test.
        List<String> values = new ArrayList<String>();
        for (AIResult result : events.results) {
            JSONObject json = new JSONObject(result.getResultObject().toString()).getJSONObject("result");
            values.add(json.getInt("wakeupValue") + (result.isLast() ? " last" : ""));
        }
        // Clearing lets a second call in the same test see only the results that arrived since the
        // first call.
        events.results.clear();
        return values;
    }

    @After
    public void release() {
        engine.release();
        // The audio source is static in ShadowAudioRecord, so it is cleared to keep one test's
        // audio out of the next.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void wakeupDeliversValueThreeAndCancelsAboveIt() throws Exception {
        config.setModuleConfig(wakeup);
        engine = new SpeechEngine(events, config);
        startWakeup();
        events.await("result");
        events.await("end");
        // The whole log must equal FOUR_SEGMENTS: the fourth segment still logs begin and end, yet
        // no result or last follows the single value 3.
        events.assertQuiet();
        assertEquals(FOUR_SEGMENTS, events.log);
        assertEquals(Arrays.asList("3"), results());
    }

    @Test
    public void wakeupRulesFollowTheConfig() throws Exception {
        // method 2 also delivers the value above 3, as the last result, then cancels
        wakeup.setWakeupMethod(2);
        config.setModuleConfig(wakeup);
        engine = new SpeechEngine(events, config);
        startWakeup();
        events.await("last");
        events.assertQuiet();
        assertEquals(FOUR_SEGMENTS, events.log.subList(0, FOUR_SEGMENTS.size()));
        // With method 2, the value 4 arrives as a last result right after the fourth segment's
        // end.
        assertEquals("last", events.log.get(FOUR_SEGMENTS.size()));
        assertEquals(Arrays.asList("3", "4 last"), results());

        // a wake-up that is not visible delivers the same values and does not cancel
        wakeup.setVisibleWakeup(false);
        // The same engine is reused, and events.log is not cleared, so this phase checks only the
        // values results() collected after clearing them.
        startWakeup();
        events.await("last");
        events.assertQuiet();
        assertEquals(Arrays.asList("3", "4 last"), results());
        int buffers = events.buffers;
        // A buffer arriving after the last result shows that recording went on instead of being
        // cancelled.
        events.awaitBuffer();
        assertTrue(events.buffers > buffers);
    }
}
