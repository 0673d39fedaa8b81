package pro.brilano.keyboardstudio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.brilano.keyboardstudio.model.profile.BatteryIndicator;
import pro.brilano.keyboardstudio.model.profile.KeyColor;

/** KeyboardLink against the keyboard stand-in: requests and replies, relays and mirroring. */
class KeyboardLinkTest {

    @TempDir
    Path home;

    private KeyboardLink link;

    @BeforeEach
    void boards() throws Exception {
        System.setProperty("keyboard-studio.home", home.toString());
        StandIn.splitBoard();
        link = new KeyboardLink(Map.of(24, "split-left", 28, "split-right"));
    }

    @AfterEach
    void close() {
        link.close();
    }

    @Test
    void boardsAnswerWhatTheyAreAskedAndKeepWhatTheyAreSent() {
        List<KeyboardLink.Channel> channels = link.channels();
        // The cabled board comes first, so getFirst below is the left half.
        assertEquals(List.of("cable", "dongle"), channels.stream().map(KeyboardLink.Channel::kind).toList());
        KeyboardLink.Channel left = channels.getFirst();
        assertEquals("L0001", left.id());
        assertEquals("split-left", left.layoutId());
        assertTrue(left.firmware().contains("2026-01-01-12:00:00"));
        assertEquals("80 % · plugged, not charging", link.boardStates().getFirst().summary());

        assertTrue(link.brightness(120).ok());
        link.lockColor(new KeyColor(85, 255, null));
        link.batteryScale(List.of(new BatteryIndicator.Stop(75, new KeyColor(170, 255, 200))));
        link.unpluggedColor(null);
        // Script 3 is set to value 1 and read back from each board, one entry per layout id.
        link.scriptState(3, 1);
        assertEquals(Map.of("split-left", 1, "split-right", 1), link.scriptStateOnBoards(3));
        // Read from the right half, which is reached only through the dongle, so every setting
        // above went to both boards.
        Map<String, String> right = StandIn.state("R0001");
        assertEquals("120", right.get("brightness"));
        // The colour's unset third part reaches the board as 255.
        assertEquals("85,255,255", right.get("lock"));
        assertEquals("75:170,255,200", right.get("stops"));
        // A null unplugged colour reaches the board as all zeros.
        assertEquals("0,0,0,0", right.get("unplugged"));
    }

    @Test
    void aNodeMovedOnOneBoardIsRelayedToTheOtherAndReported() throws Exception {
        // -1 stands for "no node heard yet".
        AtomicInteger heard = new AtomicInteger(-1);
        link.watchProfile(heard::set);
        StandIn.act("L0001", "node 2");
        StandIn.await("the node", () -> heard.get() == 2);
        StandIn.await("the relay", () -> "2".equals(StandIn.state("R0001").get("node")));

        // The node the program sets itself is not reported back to it.
        heard.set(-1);
        link.activateNode(1);
        StandIn.await("the node set", () -> "1".equals(StandIn.state("L0001").get("node")));
        // Gives a stray report time to arrive before checking that none did.
        Thread.sleep(400);
        assertEquals(-1, heard.get());

        // A board that moves its node while a call holds the link still answers that call.
        assertEquals("80 % · plugged, not charging", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // This thread holds the link's monitor while the board moves and while boardStates is
            // asked; the timeout fails the test if that call never answers.
            synchronized (link) {
                StandIn.act("L0001", "node 3");
                Thread.sleep(400);
                return link.boardStates().getFirst().summary();
            }
        }));
        // The node moved during the call is still reported once it returns.
        StandIn.await("the node moved meanwhile", () -> heard.get() == 3);
    }

    @Test
    void anOverlayRaisedOnOneHalfIsDrivenOnTheOther() throws Exception {
        // The mask 1 << 2, that is 4, selects overlay slot 2, and the left half is named as its
        // source.
        link.overlaySlots(1 << 2);
        link.overlaySources(Map.of("split-left", 1 << 2));
        AtomicInteger slots = new AtomicInteger();
        link.watchLayers(slots::set);
        StandIn.act("L0001", "raise 2");
        // "0x4" on the right half is the same bit 2, driven there because the left half raised it.
        StandIn.await("the mirror", () -> "0x4".equals(StandIn.state("R0001").get("driven")));
        // The layer watcher saw bit 2 set in the mask it was given.
        assertEquals(1 << 2, slots.get() & 1 << 2);
        // While the mirror reads the raising board, the boards' own answers still reach their askers,
        // asked at moments that vary.
        for (int i = 0; i < 60; i++) {
            assertEquals("80 % · plugged, not charging", link.boardStates().getFirst().summary());
            // Sleeps of 0 to 6 ms vary when each request falls against the mirror's reads.
            Thread.sleep(i % 7);
        }

        StandIn.act("L0001", "drop 2");
        // Dropping the overlay on the left clears what the right half is driven with.
        StandIn.await("the release", () -> "0x0".equals(StandIn.state("R0001").get("driven")));
    }

    @Test
    void aBoardThatIsGoneNoLongerAnswers() throws Exception {
        assertEquals(2, link.channels().size());
        // Only the left half remains listed, so the right one disappears.
        StandIn.boards("L0001 24 cable Split left");
        // The gone board's reads fail, as an unplugged board's do, and its reader lets go of it.
        StandIn.await("the board to go", () -> link.openBoards().equals(List.of("split-left")));
        assertEquals(1, link.channels().size());
        StandIn.boards();
        StandIn.await("every board to go", () -> link.openBoards().isEmpty());
        // With no boards open, sends fail and report that none answers.
        assertFalse(link.brightness(10).ok());
        assertEquals("no board answering", link.lockColor(new KeyColor(0, 0, 0)).message());
    }
}
