package pro.brilano.keyboardstudio.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.IntConsumer;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.BatteryIndicator;
import pro.brilano.keyboardstudio.model.profile.KeyColor;

/**
 * The keyboard as one thing, wherever it answers: either half, cable or dongle.
 *
 * Each board is watched by its own reader thread, which queues replies, passes
 * on action notifications and, once a layer change has settled, reads the slots
 * again and relays the active node to the other boards.
 */
public final class KeyboardLink implements AutoCloseable {

    public record Result(boolean ok, String message) {}

    private static final int VIA_SET = 0x07;
    private static final int CHANNEL_STUDIO = 0x00;
    private static final int CHANNEL_RGB = 0x03;
    private static final int VALUE_NODE = 0x01;
    private static final int VALUE_BRIGHTNESS = 0x01;

    private static final int FIRMWARE_VERSION = 0xA1;

    /** Reported by a board without being asked: its layers have moved. */
    private static final int LAYER_NOTIFY = 0xA3;

    private static final int RGB_GROUP = 0xA8;
    private static final int RGB_LED_COUNT = 0x05;

    private static final int FACTORY_TEST = 0xAB;

    private static final int JUMP_TO_BOOTLOADER = 0x03;

    private static final int VALUE_POWER = 0x03;
    private static final int VALUE_BAT_STOPS = 0x05;
    private static final int VALUE_SCRIPT = 0x06;

    public static final int STATE_OTHERWISE = 0xFE;

    public static final int STATE_SILENT = 0xFF;

    private static final int VALUE_LAYERS = 0x07;
    private static final int VALUE_OVERLAYS = 0x08;

    private static final int VALUE_LOCK_COLOR = 0x09;

    /** First value is an on-off switch, the three after its colour. */
    private static final int VALUE_UNPLUGGED = 0x0A;


    private static final int ACTION_NOTIFY = 0xB0;

    private static final int VIA_GET = 0x08;

    private static final int PROBE_TIMEOUT = 1500;
    private static final int REPLY_TIMEOUT = 1500;

    private static final int POLL_MILLIS = 40;
    /** Quiet this long after a layer notification means the board has settled. */
    private static final long SETTLE_MILLIS = 150;
    /** How long a scan is trusted, once some board is held, before looking for more. */
    private static final long RESCAN_MILLIS = 5000;

    /** Period of the overlay mirror's check. */
    private static final long SYNC_MILLIS = 300;
    /** Reply budget of the mirror's slot reads. */
    private static final int SYNC_TIMEOUT = 400;

    private final Map<Integer, String> boardsByLedCount;
    private final Path remembered;

    /** One open board with its reader thread. */
    private final class Board {

        final HidLink link;
        final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        /** Held while a question waits for its reply, so that no other asker takes or drops it. */
        final ReentrantLock asking = new ReentrantLock();

        volatile boolean moved;
        volatile long seenAt;
        volatile @Nullable String layoutId;
        /** The slots that the board has just reported as on: ours and everybody else's alike. */
        volatile int slots;
        /** The overlay slots this board's layout sources. */
        volatile int sourceMask;
        /** What we last commanded on this board. */
        volatile int drivenMask;
        /** Slots we just stopped driving, left alone until the board no longer reports them. */
        volatile int settlingMask;
        volatile boolean alive = true;

        final Thread reader;

        Board(HidLink link) {
            this.link = link;
            // The reader owns the link and closes it when it exits. As a daemon, it does not keep
            // the process alive.
            this.reader = new Thread(this::run, "keyboard-link-" + link.endpoint().productId());
            this.reader.setDaemon(true);
            this.reader.start();
        }

        void retire() {
            alive = false;
        }

        private void run() {
            try {
                pump();
            } catch (HidLink.GoneException gone) {
                // the link is gone: the cleanup below is all that is left
            } finally {
                alive = false;
                // A board removes itself on any exit, whether from shutdown, retirement or a
                // vanished link.
                boards.remove(this);
                link.close();
            }
        }

        private void pump() {
            while (running && alive) {
                // A poll returns within POLL_MILLIS, so shutdown and retirement are noticed that
                // quickly.
                byte[] report = link.receive(POLL_MILLIS);
                long now = System.currentTimeMillis();
                if (report != null) {
                    int command = report[0] & 0xFF;
                    if (command == LAYER_NOTIFY) {
                        moved = true;
                        seenAt = now;
                    } else if (command == ACTION_NOTIFY) {
                        dispatchAction(report);
                    } else {
                        replies.offer(report);
                    }
                    continue;
                }
                // once the notifications have stopped for a while, read the new state; not while
                // another thread waits for a reply, which these direct reads would take or drop
                if (moved && now - seenAt >= SETTLE_MILLIS && asking.tryLock()) {
                    try {
                        moved = false;
                        slots = askSlots();
                        // A settling slot the board no longer reports is released, so it can be
                        // counted as held again later.
                        settlingMask &= slots;
                        syncOverlays(false);
                        layersChanged();
                        int node = askNode();
                        if (node >= 0) {
                            boardMoved(this, node);
                        }
                    } finally {
                        asking.unlock();
                    }
                }
            }
        }

        private int askNode() {
            // drain what is pending, passing on any actions
            byte[] stale;
            // Stale reports are drained so that none of them is taken for the answer. Apart from
            // actions, they are dropped.
            while ((stale = link.receive(0)) != null) {
                dispatchAction(stale);
            }
            // The notification command doubles as the question, and byte 2 of the matching reply
            // is the node. Other reports meanwhile go to the reply queue.
            link.send(LAYER_NOTIFY);
            long deadline = System.currentTimeMillis() + PROBE_TIMEOUT;
            while (running && System.currentTimeMillis() < deadline) {
                byte[] report = link.receive(POLL_MILLIS);
                if (report == null) {
                    continue;
                }
                if ((report[0] & 0xFF) == LAYER_NOTIFY) {
                    // Byte 2 of the reply is the active node.
                    return report[2] & 0xFF;
                }
                replies.offer(report);
            }
            // This is the result on timeout or shutdown, and the caller then relays nothing.
            return -1;
        }

        /** What the board says is on, asked instead of believed. */
        private int askSlots() {
            byte[] reply = askHere(VIA_GET, CHANNEL_STUDIO, VALUE_LAYERS);
            // A first byte of 0xFF marks a refused request. Otherwise bytes 3 to 6 form a
            // little-endian mask, so 0x05 0x00 0x00 0x00 means slots 0 and 2.
            return reply == null || (reply[0] & 0xFF) == 0xFF ? 0
                    : (reply[3] & 0xFF) | (reply[4] & 0xFF) << 8 | (reply[5] & 0xFF) << 16
                            | (reply[6] & 0xFF) << 24;
        }

        /** Asks the slots through the reply queue the reader thread fills. */
        int askSlotsFromOutside() {
            return askSlotsFromOutside(REPLY_TIMEOUT);
        }

        /** Same, within the given reply budget. */
        int askSlotsFromOutside(int timeout) {
            byte[] reply = exchangeWithin(timeout, VIA_GET, CHANNEL_STUDIO, VALUE_LAYERS);
            return reply == null || (reply[0] & 0xFF) == 0xFF ? 0
                    : (reply[3] & 0xFF) | (reply[4] & 0xFF) << 8 | (reply[5] & 0xFF) << 16
                            | (reply[6] & 0xFF) << 24;
        }

        /** Called from the reader thread only: it reads the link directly. */
        private byte @Nullable [] askHere(int... payload) {
            link.send(payload);
            long deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
            while (running && System.currentTimeMillis() < deadline) {
                byte[] report = link.receive(POLL_MILLIS);
                if (report == null) {
                    continue;
                }
                int command = report[0] & 0xFF;
                if (command == ACTION_NOTIFY) {
                    dispatchAction(report);
                } else if (command == LAYER_NOTIFY) {
                    moved = true;
                    seenAt = System.currentTimeMillis();
                } else {
                    return report;
                }
            }
            return null;
        }

        /** Passes an action notification with a count of one to the listener; anything else is ignored. */
        private void dispatchAction(byte @Nullable [] report) {
            if (report == null || (report[0] & 0xFF) != ACTION_NOTIFY) {
                return;
            }
            // Byte 1 is the action id. Only reports whose byte 2 is 1 are passed on.
            if ((report[2] & 0xFF) != 1) {
                return;
            }
            IntConsumer listener = onAction;
            if (listener != null) {
                listener.accept(report[1] & 0xFF);
            }
        }

        byte @Nullable [] exchange(int... payload) {
            return exchangeWithin(REPLY_TIMEOUT, payload);
        }

        /**
         * Any reply that arrives within the timeout is taken as the answer, with no matching
         * against the question. Leftovers are therefore dropped first, though actions among them
         * are still passed on. Leftover actions come from askNode, which queues every report that
         * is not a layer notification. Askers on other threads, such as the overlay mirror, wait
         * their turn, so that none clears or takes another's reply.
         */
        byte @Nullable [] exchangeWithin(int timeout, int... payload) {
            asking.lock();
            try {
                // a reply left behind is no longer this question's, and looks identical
                for (byte[] left : replies) {
                    dispatchAction(left);
                }
                replies.clear();
                link.send(payload);
                return replies.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException joining) {
                Thread.currentThread().interrupt();
                return null;
            } finally {
                asking.unlock();
            }
        }
    }

    private final List<Board> boards = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    /**
     * This is read and written only inside connect, whose callers all hold the object lock.
     */
    private long lastScan;
    /** The node the boards agreed on last, to spot the change from below. */
    private volatile int announced = -1;
    private volatile @Nullable IntConsumer onNode;
    private volatile @Nullable IntConsumer onAction;
    private volatile @Nullable IntConsumer onLayers;
    /** The slots mirrored as overlays across boards. */
    private volatile int overlaySlots;
    /** The overlay slots each layout sources. */
    private volatile Map<String, Integer> overlaySourcesByLayout = Map.of();
    /** Script states set so far: replayed whenever a board enters the chain. */
    private final Map<Integer, Integer> scriptStates = new TreeMap<>();
    /** The lock colour, once someone fixed it: replayed whenever a board enters the chain. */
    private volatile @Nullable KeyColor lockColor;
    /** The battery scale, once someone shaped it: replayed whenever a board enters the chain. */
    private volatile List<BatteryIndicator.Stop> batteryStops = List.of();
    /** The on-battery breathing of the workspace: replayed whenever a board enters the chain. */
    private volatile @Nullable KeyColor unplugged;
    /**
     * This separates "never set" from "set to none". A null colour with this flag set is still
     * replayed, as the switch turned off.
     */
    private volatile boolean unpluggedKnown;

    /**
     * The watcher runs every SYNC_MILLIS until the link is closed. It reads boards only while
     * the link is running and some overlay state is unsettled.
     */
    private void watchOverlays() {
        while (true) {
            try {
                Thread.sleep(SYNC_MILLIS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
            // When running is false, as after close, a pass does nothing.
            if (running && overlaysUnsettled()) {
                try {
                    syncOverlays(true);
                } catch (RuntimeException fallen) {
                    // a failed pass must not end the watcher
                }
            }
        }
    }

    /** The overlay mirror's thread, interrupted on close. */
    private final Thread watch;

    public KeyboardLink(Map<Integer, String> boardsByLedCount) {
        // Map.copyOf rejects null keys and values, and later changes to the caller's map do not
        // show here.
        this.boardsByLedCount = Map.copyOf(boardsByLedCount);
        this.remembered = Path.of(System.getProperty("keyboard-studio.home",
                System.getProperty("user.home") + "/.keyboard-studio"), "last-links.txt");
        // The watcher starts with the object and is a daemon, so it never keeps the process alive.
        watch = new Thread(this::watchOverlays, "keyboard-overlay-mirror");
        watch.setDaemon(true);
        watch.start();
    }

    public synchronized Result brightness(int level) {
        return apply(CHANNEL_RGB, VALUE_BRIGHTNESS, level, "brightness " + level);
    }

    public synchronized Result activateNode(int node) {
        // set before the command goes out: the node coming back from a board's
        // own thread must be recognised as ours
        announced = node;
        return apply(CHANNEL_STUDIO, VALUE_NODE, node, "profile " + node);
    }

    private Result apply(int channel, int valueId, int value, String what) {
        connect();
        if (boards.isEmpty()) {
            return new Result(false, "no board answering");
        }
        for (Board board : boards) {
            board.link.send(VIA_SET, channel, valueId, value);
        }
        // The result is ok as soon as the command is sent to at least one board. No reply is
        // awaited.
        return new Result(true, what + (boards.size() > 1 ? " on " + boards.size() + " boards" : ""));
    }

    /** Sets a script's state on every board and remembers it for boards that join later. */
    public synchronized Result scriptState(int scriptId, int state) {
        connect();
        // The state is stored before any board is found, so boards that answer later still receive
        // it.
        scriptStates.put(scriptId, state);
        if (boards.isEmpty()) {
            return new Result(false, "no board answering");
        }
        for (Board board : boards) {
            board.link.send(VIA_SET, CHANNEL_STUDIO, VALUE_SCRIPT, scriptId, state);
        }
        return new Result(true, "script " + scriptId + " on " + state);
    }

    /** A script's state as each board reports it, by layout. */
    public synchronized Map<String, Integer> scriptStateOnBoards(int scriptId) {
        connect();
        Map<String, Integer> states = new LinkedHashMap<>();
        for (Board board : boards) {
            byte[] reply = board.exchange(VIA_GET, CHANNEL_STUDIO, VALUE_SCRIPT, scriptId);
            if (reply != null && (reply[0] & 0xFF) != 0xFF && board.layoutId != null) {
                // Byte 4 holds the state. Boards without a layout are left out, and on a shared
                // layout the later board's state replaces the earlier one's.
                states.put(board.layoutId, reply[4] & 0xFF);
            }
        }
        return states;
    }

    /** Declares which slots are mirrored as overlays. */
    public void overlaySlots(int mask) {
        overlaySlots = mask;
    }

    /** The overlay slots each layout sources. */
    public void overlaySources(Map<String, Integer> byLayout) {
        overlaySourcesByLayout = Map.copyOf(byLayout);
        // Boards found later take their mask in connect.
        for (Board board : boards) {
            board.sourceMask = sourceMaskOf(board.layoutId);
        }
    }

    private int sourceMaskOf(@Nullable String layoutId) {
        return layoutId == null ? 0 : overlaySourcesByLayout.getOrDefault(layoutId, 0);
    }

    /** The overlay slots this board raises itself: on, sourced here, neither driven by us nor settling. */
    private static int heldBy(Board board, int mask) {
        // For example, slots 0b1011, mask 0b0011, sourceMask 0b0011, drivenMask 0b0010 and
        // settlingMask 0 give 0b0001. Slot 1 reads as on only because we drive it.
        return board.slots & mask & board.sourceMask & ~board.drivenMask & ~board.settlingMask;
    }

    /**
     * Mirrors overlay slots across boards: each board is driven with what the
     * others raise on their own.
     */
    private void syncOverlays(boolean reading) {
        int mask = overlaySlots;
        if (mask == 0) {
            return;
        }
        // A snapshot, so that wanted and every target are worked out over the same boards.
        List<Board> all = List.copyOf(boards);
        // Reading asks through the reply queue, so a pass with reading set must not run on a
        // reader thread. The reader threads pass false and only compare and send.
        if (reading) {
            for (Board board : all) {
                // a board sourcing none of these slots has nothing to report
                if ((board.sourceMask & mask) == 0) {
                    continue;
                }
                int seen = board.askSlotsFromOutside(SYNC_TIMEOUT);
                // Zero is also what a failed or refused read returns. A board that truly reports
                // no slots therefore keeps its previous slots until its own reader reads them
                // again.
                if (seen == 0) {
                    continue;
                }
                board.slots = seen;
                board.settlingMask &= seen;
            }
        }
        // the reader threads and the watcher both get here: compare and send under one lock
        synchronized (overlayLock) {
            int wanted = 0;
            for (Board board : all) {
                wanted |= heldBy(board, mask);
            }
            for (Board board : all) {
                int held = heldBy(board, mask);
                // Each board is driven with what the others raise, never with its own. For
                // example, if A holds 0b01 and B holds 0b10, then wanted is 0b11, A is driven with
                // 0b10 and B with 0b01.
                int target = wanted & ~held;
                // When nothing has changed, nothing is sent. A fresh board, at target 0 and
                // drivenMask 0, sends nothing.
                if (target == board.drivenMask) {
                    continue;
                }
                // The 32-bit target goes out low byte first.
                board.link.send(VIA_SET, CHANNEL_STUDIO, VALUE_OVERLAYS, target & 0xFF,
                        (target >> 8) & 0xFF, (target >> 16) & 0xFF, (target >> 24) & 0xFF);
                // slots we stop driving may still read as on for a while
                board.settlingMask |= board.drivenMask & ~target & board.sourceMask;
                board.drivenMask = target;
                // the mirrored slots become what is now driven or held here
                board.slots = (board.slots & ~mask) | target | held;
            }
        }
    }

    private final Object overlayLock = new Object();

    /** Whether any board has overlay state worth checking. */
    private boolean overlaysUnsettled() {
        int mask = overlaySlots;
        if (mask == 0) {
            return false;
        }
        for (Board board : boards) {
            if ((board.slots & mask) != 0 || board.drivenMask != 0 || board.settlingMask != 0) {
                return true;
            }
        }
        return false;
    }

    /** Sends the cabled boards of a layout into their bootloader. */
    public synchronized Result enterRecovery(String layoutId) {
        connect();
        List<Board> targets = boards.stream()
                .filter(b -> layoutId.equals(b.layoutId) && !b.link.endpoint().isDongle()).toList();
        if (targets.isEmpty()) {
            return new Result(false, boards.stream().anyMatch(b -> layoutId.equals(b.layoutId))
                    ? "plug it in with its USB cable: recovery has no radio"
                    : "no board answering for " + layoutId);
        }
        byte[] word = "JumpToBootloader".getBytes(StandardCharsets.US_ASCII);
        int[] payload = new int[HidLink.REPORT_SIZE]; // one whole report; unused bytes stay zero
        payload[0] = FACTORY_TEST;
        payload[1] = JUMP_TO_BOOTLOADER;
        // The checksum is the command byte plus the bytes of the word, stored low byte first. 3
        // plus the word's 1642 gives 1645, which is 0x066D, so byte 30 is 0x6D and byte 31 is
        // 0x06. The word fills bytes 2 to 17.
        int sum = JUMP_TO_BOOTLOADER;
        for (int i = 0; i < word.length; i++) {
            payload[2 + i] = word[i] & 0xFF;
            sum += word[i] & 0xFF;
        }
        payload[30] = sum & 0xFF;
        payload[31] = (sum >> 8) & 0xFF;
        for (Board board : targets) {
            board.link.send(payload);
        }
        // Retiring makes each reader stop and close its own link. The board is removed here so it
        // is not addressed again before its reader exits.
        for (Board board : targets) {
            board.retire();
            boards.remove(board);
        }
        return new Result(true, "in recovery");
    }

    /** Whether the layout answers over a cable. */
    public synchronized boolean onCable(String layoutId) {
        connect();
        return boards.stream().anyMatch(b -> layoutId.equals(b.layoutId) && !b.link.endpoint().isDongle());
    }

    public synchronized List<String> openBoards() {
        connect();
        return boards.stream().map(b -> b.layoutId).filter(Objects::nonNull).toList();
    }

    /** The slots any board last reported as on. */
    public synchronized int activeSlots() {
        connect();
        int all = 0;
        for (Board board : boards) {
            all |= board.slots;
        }
        return all;
    }

    /** Listeners hear the active node when a board moves it. */
    public synchronized void watchProfile(IntConsumer listener) {
        this.onNode = listener;
        connect();
    }

    /** Listeners hear the union of the slots on whenever a board reports a change. */
    public synchronized void watchLayers(IntConsumer listener) {
        this.onLayers = listener;
        connect();
        // ask now, so the listener has a first value
        for (Board board : boards) {
            // This replaces each board's slots with a fresh read. A board that fails to answer
            // reads as zero.
            board.slots = board.askSlotsFromOutside();
        }
        layersChanged();
    }

    private void layersChanged() {
        IntConsumer told = onLayers;
        if (told == null) {
            return;
        }
        int all = 0;
        for (Board board : boards) {
            all |= board.slots;
        }
        told.accept(all);
    }

    /** Listeners hear the id of each action a board reports. */
    public synchronized void watchActions(IntConsumer listener) {
        this.onAction = listener;
        connect();
    }

    /** A board's layout and power state, as just asked. */
    public record BoardState(@Nullable String layoutId, @Nullable Integer batteryPercent,
            @Nullable Boolean powered, @Nullable Boolean charging) {

        public String summary() {
            List<String> parts = new ArrayList<>();
            if (batteryPercent != null) {
                parts.add(batteryPercent + " %");
            }
            // Charging takes precedence over powered.
            if (Boolean.TRUE.equals(charging)) {
                parts.add("charging");
            } else if (Boolean.TRUE.equals(powered)) {
                parts.add("plugged, not charging");
            } else if (Boolean.FALSE.equals(powered)) {
                parts.add("on battery");
            }
            return parts.isEmpty() ? "—" : String.join(" · ", parts);
        }
    }

    public synchronized List<BoardState> boardStates() {
        // asked afresh, after a forced scan
        connect(true);
        List<BoardState> out = new ArrayList<>();
        for (Board board : boards) {
            byte[] count = board.exchange(RGB_GROUP, RGB_LED_COUNT);
            // A board that does not answer keeps its previous layout. A LED count the map does not
            // know sets the layout to null.
            String layoutId = count == null ? board.layoutId
                    : boardsByLedCount.get(count[3] & 0xFF);
            board.layoutId = layoutId;
            byte[] battery = board.exchange(VIA_GET, CHANNEL_STUDIO, VALUE_BATTERY);
            Integer percent = null;
            if (battery != null && (battery[0] & 0xFF) != 0xFF) {
                int value = battery[3] & 0xFF;
                // Only values from 1 to 100 count as a percentage. Anything else leaves it
                // unknown.
                if (value > 0 && value <= 100) {
                    percent = value;
                }
            }
            byte[] power = board.exchange(VIA_GET, CHANNEL_STUDIO, VALUE_POWER);
            boolean known = power != null && (power[0] & 0xFF) != 0xFF;
            int flags = known ? power[3] & 0xFF : 0;
            // Bit 0 of the flags is powered and bit 1 is charging. Both are null when the board
            // refused or did not answer.
            out.add(new BoardState(layoutId, percent, known ? (flags & 0x01) != 0 : null,
                    known ? (flags & 0x02) != 0 : null));
        }
        return out;
    }

    private static final int VALUE_BATTERY = 0x02;

    /**
     * This runs on a reader thread under its own lock, not the object lock: a call holding that
     * lock may be waiting for this very reader's replies. The node listener is therefore called on
     * that thread, while the relay lock is held.
     */
    private void boardMoved(Board from, int node) {
        synchronized (relayLock) {
            // The node activateNode stored comes back from a board's reader. Returning here keeps
            // it from being relayed to the other boards again and from reaching the listener twice.
            if (node == announced) {
                return; // our own command coming back from below
            }
            announced = node;
            for (Board other : boards) {
                if (other != from) {
                    other.link.send(VIA_SET, CHANNEL_STUDIO, VALUE_NODE, node);
                }
            }
            IntConsumer listener = onNode;
            if (listener != null) {
                listener.accept(node);
            }
        }
    }

    private final Object relayLock = new Object();

    /** The scale that colours the battery: held, replayed and sent to whatever enters the chain. */
    public synchronized Result batteryScale(List<BatteryIndicator.Stop> stops) {
        // The scale is kept even when no board answers, for replay. An empty list is never
        // replayed.
        batteryStops = List.copyOf(stops);
        connect();
        if (boards.isEmpty()) {
            return new Result(false, "no board answering");
        }
        // There are four header values and four per stop, so two stops make 12 values. A missing
        // value is sent as 0xFF.
        int[] payload = new int[4 + stops.size() * 4];
        payload[0] = VIA_SET;
        payload[1] = CHANNEL_STUDIO;
        payload[2] = VALUE_BAT_STOPS;
        payload[3] = stops.size();
        int at = 4;
        for (BatteryIndicator.Stop stop : stops) {
            KeyColor c = stop.color();
            payload[at++] = stop.atLeast();
            payload[at++] = c.h();
            payload[at++] = c.s();
            payload[at++] = c.v() == null ? 0xFF : c.v();
        }
        for (Board board : boards) {
            board.link.send(payload);
        }
        return new Result(true, stops.size() + " steps");
    }

    /** The battery scale payload, for a board entering the chain. */
    private static int[] stopsPayload(List<BatteryIndicator.Stop> stops) {
        int[] payload = new int[4 + stops.size() * 4];
        payload[0] = VIA_SET;
        payload[1] = CHANNEL_STUDIO;
        payload[2] = VALUE_BAT_STOPS;
        payload[3] = stops.size();
        int at = 4;
        for (BatteryIndicator.Stop stop : stops) {
            KeyColor c = stop.color();
            payload[at++] = stop.atLeast();
            payload[at++] = c.h();
            payload[at++] = c.s();
            payload[at++] = c.v() == null ? 0xFF : c.v();
        }
        return payload;
    }

    /**
     * The on-battery breathing colour, or none: sent to every board and replayed
     * whenever one answers later.
     */
    public synchronized Result unpluggedColor(@Nullable KeyColor color) {
        // This is stored before connecting, so a board found by this very connect already receives
        // the new value during replay.
        unplugged = color;
        unpluggedKnown = true;
        connect();
        if (boards.isEmpty()) {
            return new Result(false, "no board answering");
        }
        for (Board board : boards) {
            sendUnplugged(board, color);
        }
        return new Result(true, color == null ? "steady on battery" : "breathes on battery");
    }

    private static void sendUnplugged(Board board, @Nullable KeyColor color) {
        board.link.send(VIA_SET, CHANNEL_STUDIO, VALUE_UNPLUGGED,
                color == null ? 0 : 1,
                color == null ? 0 : color.h(), color == null ? 0 : color.s(),
                color == null ? 0 : (color.v() == null ? 0xFF : color.v()));
    }

    /** The lock colour: held, replayed and sent to whatever enters the chain. */
    public synchronized Result lockColor(KeyColor color) {
        lockColor = color;
        connect();
        if (boards.isEmpty()) {
            return new Result(false, "no board answering");
        }
        for (Board board : boards) {
            sendLockColor(board, color);
        }
        return new Result(true, "lock colour set");
    }

    private static void sendLockColor(Board board, KeyColor color) {
        board.link.send(VIA_SET, CHANNEL_STUDIO, VALUE_LOCK_COLOR,
                color.h(), color.s(), color.v() == null ? 0xFF : color.v());
    }

    /** A physical keyboard on the USB bus, whether or not it answers. */
    public record Channel(String name, String kind, String id, boolean answers,
                          @Nullable String firmware, @Nullable String layoutId, @Nullable Integer leds,
                          boolean activeLink) {}

    public synchronized List<Channel> channels() {
        connect(true);
        Set<String> known = rememberedPaths();
        List<Channel> found = new ArrayList<>();
        for (HidLink.Endpoint endpoint : HidLink.endpoints()) {
            Board held = boards.stream()
                    .filter(b -> b.link.endpoint().path().equals(endpoint.path()))
                    .findFirst().orElse(null);
            String firmware = null;
            Integer leds = null;
            if (held != null) {
                firmware = text(held.exchange(FIRMWARE_VERSION));
                byte[] count = held.exchange(RGB_GROUP, RGB_LED_COUNT);
                if (count != null) {
                    leds = count[3] & 0xFF;
                }
            } else {
                // Boards not held are probed on a short-lived link that is closed again, without
                // becoming part of the chain.
                try (HidLink probe = HidLink.open(endpoint)) {
                    if (probe != null) {
                        firmware = text(probe.ask(REPLY_TIMEOUT, FIRMWARE_VERSION));
                        if (firmware != null) {
                            byte[] count = probe.ask(REPLY_TIMEOUT, RGB_GROUP, RGB_LED_COUNT);
                            if (count != null) {
                                leds = count[3] & 0xFF;
                            }
                        }
                    }
                } catch (HidLink.GoneException gone) {
                    // gone while we asked: listed as not answering
                }
            }
            found.add(new Channel(endpoint.product(),
                    endpoint.isDongle() ? "dongle" : "cable",
                    instanceOf(endpoint.path()),
                    firmware != null, firmware,
                    leds == null ? null : boardsByLedCount.get(leds), leds,
                    known.contains(endpoint.path())));
        }
        return found;
    }

    /** Two boards on one product are told apart by the instance segment of their path. */
    private static String instanceOf(String path) {
        // first is the second '#' and last is the final one. So "p#q#r#s" gives "r", while a path
        // with fewer than three '#' is returned whole.
        int first = path.indexOf('#', path.indexOf('#') + 1);
        int last = path.lastIndexOf('#');
        return first > 0 && last > first ? path.substring(first + 1, last) : path;
    }

    private static @Nullable String text(byte @Nullable [] report) {
        if (report == null) {
            return null;
        }
        int end = 1;
        // The text runs from byte 1 to the first zero byte. A blank result is null, so the channel
        // then lists as not answering.
        while (end < report.length && report[end] != 0) {
            end++;
        }
        String text = new String(report, 1, end - 1, StandardCharsets.US_ASCII).trim();
        return text.isEmpty() ? null : text;
    }

    private void connect() {
        connect(false);
    }

    /**
     * Opens every endpoint not yet held that answers the firmware question.
     * Unless forced, a scan is skipped for RESCAN_MILLIS once some board is held.
     */
    private void connect(boolean force) {
        Set<String> held = new LinkedHashSet<>();
        for (Board board : boards) {
            held.add(board.link.endpoint().path());
        }
        List<HidLink.Endpoint> endpoints = new ArrayList<>(HidLink.endpoints());
        // every endpoint under our hands: there is nothing left we could be missing
        if (held.size() >= endpoints.size() && !endpoints.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // A forced scan ignores the window, and so does a link that holds no board yet.
        if (!force && !held.isEmpty() && now - lastScan < RESCAN_MILLIS) {
            return;
        }
        lastScan = now;
        Set<String> known = rememberedPaths();
        // remembered channels are asked first
        endpoints.sort((a, b) -> Boolean.compare(!known.contains(a.path()), !known.contains(b.path())));
        // This must be set before any Board exists, or its reader loop ends at once.
        running = true;
        Set<String> answering = new LinkedHashSet<>(held);
        for (HidLink.Endpoint endpoint : endpoints) {
            if (held.contains(endpoint.path())) {
                continue;
            }
            HidLink candidate = HidLink.open(endpoint);
            if (candidate == null) {
                continue;
            }
            byte[] version;
            byte[] count;
            try {
                version = candidate.ask(REPLY_TIMEOUT, FIRMWARE_VERSION);
                count = version == null ? null : candidate.ask(REPLY_TIMEOUT, RGB_GROUP, RGB_LED_COUNT);
            } catch (HidLink.GoneException gone) {
                // unplugged during the asking
                candidate.close();
                continue;
            }
            if (version != null) {
                Board board = new Board(candidate);
                if (count != null) {
                    board.layoutId = boardsByLedCount.get(count[3] & 0xFF);
                }
                board.sourceMask = sourceMaskOf(board.layoutId);
                // heard after the reader is running, or its first words go missing
                board.slots = board.askSlotsFromOutside();
                boards.add(board);
                // If the reader has already exited, its own removal ran before the add, so the
                // board is taken out again here.
                if (!board.alive) {
                    // it came and went inside the asking
                    boards.remove(board);
                    continue;
                }
                // a board joining an active session must inherit what is already running
                scriptStates.forEach((id, state) -> board.link.send(
                        VIA_SET, CHANNEL_STUDIO, VALUE_SCRIPT, id, state));
                KeyColor lock = lockColor;
                if (lock != null) {
                    sendLockColor(board, lock);
                }
                List<BatteryIndicator.Stop> stops = batteryStops;
                if (!stops.isEmpty()) {
                    board.link.send(stopsPayload(stops));
                }
                if (unpluggedKnown) {
                    sendUnplugged(board, unplugged);
                }
                answering.add(endpoint.path());
                continue;
            }
            candidate.close();
        }
        // Already held paths are part of answering, so the file lists every endpoint that answers.
        // It is written only when that set differs.
        if (!answering.isEmpty() && !answering.equals(known)) {
            remember(answering);
        }
    }

    private Set<String> rememberedPaths() {
        try {
            return new LinkedHashSet<>(Files.readAllLines(remembered).stream()
                    .map(String::trim).filter(l -> !l.isEmpty()).toList());
        } catch (IOException absent) {
            return Set.of();
        }
    }

    private void remember(Set<String> paths) {
        try {
            Files.createDirectories(remembered.getParent());
            Files.write(remembered, paths);
        } catch (IOException ignored) {
            // a missing memory costs a scan, not the link
        }
    }

    @Override
    public void close() {
        List<Board> all = List.copyOf(boards);
        // Clearing running ends every reader loop and any askNode or askHere wait in progress.
        running = false;
        watch.interrupt();
        for (Board board : all) {
            board.retire();
        }
        for (Board board : all) {
            try {
                // the reader stops within a read timeout and closes its own link
                board.reader.join(POLL_MILLIS * 4);
            } catch (InterruptedException joining) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
