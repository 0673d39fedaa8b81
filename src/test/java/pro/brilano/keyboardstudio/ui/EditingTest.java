package pro.brilano.keyboardstudio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.brilano.keyboardstudio.model.profile.AdvancedAction;
import pro.brilano.keyboardstudio.model.profile.Binding;
import pro.brilano.keyboardstudio.model.profile.ColorRef;
import pro.brilano.keyboardstudio.model.profile.ColorScript;
import pro.brilano.keyboardstudio.model.profile.KeyColor;
import pro.brilano.keyboardstudio.service.StandIn;

/**
 * Layers, bindings, lighting, scripts, actions, device settings and the battery indicator, each
 * through the frame and its tabs as the program joins them, with the stand-ins.
 */
class EditingTest {

    /**
     * Hue 0 and hue 170 at full saturation, with the third part left unset.
     */
    private static final KeyColor RED = new KeyColor(0, 255, null);
    private static final KeyColor BLUE = new KeyColor(170, 255, null);

    @TempDir
    Path root;

    private StudioFrame frame;

    @BeforeEach
    void open() throws Exception {
        // The boards are reset before the frame opens, so it finds both halves.
        StandIn.splitBoard();
        Files.writeString(Files.createDirectories(root.resolve("profiles")).resolve("a.json"), """
                {"schemaVersion": 3, "name": "A", "description": "",
                 "devices": [{"layoutId": "split-left", "name": "Left"},
                             {"layoutId": "split-right", "name": "Right"}],
                 "layers": [
                   {"index": 0, "name": "Base", "bindings": {"split-left/0": {"type": "keycode", "code": "KC_A"},
                      "split-right/3": {"type": "layer", "layer": {"target": 2, "mode": "momentary"}}}},
                   {"index": 1, "name": "Fn", "bindings": {"split-left/1": {"type": "keycode", "code": "KC_F1"}}},
                   {"index": 2, "name": "Nav", "bindings": {"split-left/0": {"type": "keycode", "code": "KC_LEFT"}}}],
                 "composition": {"tree": {"layer": 0, "children": [{"layer": 1, "children": []}]},
                                 "overlays": [2]}}
                """);
        frame = Studio.open(root);
    }

    @AfterEach
    void close() throws Exception {
        Studio.run(frame::dispose);
    }

    /**
     * Saves first, then strips all whitespace, so the substring checks below ignore formatting.
     */
    private String saved() throws Exception {
        Studio.run(frame::save);
        return Files.readString(root.resolve("profiles/a.json")).replaceAll("\\s+", "");
    }

    private Map<String, KeyboardCanvas.KeyView> views() throws Exception {
        return Studio.views(frame);
    }

    @Test
    void choosingAndAddingLayers() throws Exception {
        // On Fn, split-left/0, which Fn does not bind, shows "Q" muted, while split-left/1 shows
        // Fn's F1.
        Studio.run(() -> frame.layersTab.choose(1, true));
        assertEquals("Q", views().get("split-left/0").label());
        assertTrue(views().get("split-left/0").muted());
        assertEquals("F1", views().get("split-left/1").label());
        // Choosing a layer sets the node on the boards, reaching the right half through the
        // dongle.
        StandIn.await("the node on the boards", () -> "1".equals(StandIn.state("R0001").get("node")));

        // Engaging overlay 2 shows Nav's KC_LEFT on split-left/0 as "←", no longer muted.
        Studio.run(() -> frame.engage(2, true));
        assertEquals("←", views().get("split-left/0").label());
        assertFalse(views().get("split-left/0").muted());

        // With Fn chosen, "Sub" becomes layer 3 under Fn in the tree and "Over" becomes overlay 4;
        // the slot order walks the tree first (0, 1, 3) and then the overlays (2, 4).
        Studio.run(() -> frame.layersTab.addLayer("Sub", false));
        Studio.run(() -> frame.layersTab.addLayer("Over", true));
        assertEquals(List.of(0, 1, 3, 2, 4), frame.profile().slotOrder());
        assertTrue(saved().contains("{\"layer\":1,\"children\":[{\"layer\":3,\"children\":[]}]}"));
        assertTrue(saved().contains("\"overlays\":[2,4]"));
    }

    @Test
    void aLayerFollowsTheBoards() throws Exception {
        // Waits until both boards are watched, so the node change below is not missed.
        Studio.watching(frame);
        StandIn.act("L0001", "node 1");
        StandIn.await("the window to follow", () -> frame.node() == 1);
        // The right half raises overlay 2, which its MO2 key sources: it shows engaged.
        StandIn.act("R0001", "raise 2");
        StandIn.await("the overlay engaged", () -> frame.engaged().equals(Set.of(2)));
    }

    @Test
    void bindingTheSelectedKeys() throws Exception {
        // Binding before any selection is made here leaves split-left/0 as it was.
        Studio.run(() -> frame.keyTab.bind(Binding.keycode("KC_B")));
        assertEquals("Q", views().get("split-left/0").label());

        Studio.run(() -> {
            frame.canvas.setSelection(List.of("split-left/3", "split-right/4", "split-left/25"));
            frame.keyTab.bind(Binding.keycode("KC_A"));
        });
        assertEquals("Q", views().get("split-right/4").label());
        assertEquals("Q", views().get("split-left/25").label());
        // The key bound last reaches the saved file with its keycode.
        assertTrue(saved().contains("\"split-left/25\":{\"type\":\"keycode\",\"code\":\"KC_A\"}"));

        // The selection is still the three keys above, so split-left/3 now shows the momentary
        // switch to layer 1.
        Studio.run(() -> frame.keyTab.bind(Binding.layer(1, Binding.LayerAction.Mode.MOMENTARY)));
        assertEquals("MO1", views().get("split-left/3").label());
    }

    @Test
    void colouringAGroupOfKeys() throws Exception {
        Studio.run(() -> {
            frame.showView(StudioFrame.LIGHTING);
            frame.canvas.setSelection(List.of("split-left/3", "split-left/25"));
            frame.lightingTab.groupFromSelection("Row");
            frame.lightingTab.setPrimary(ColorRef.fixed(RED));
        });
        // The key's fill is the AWT form of the group's fixed colour.
        assertEquals(KeyColors.awt(RED), views().get("split-left/3").fill());
        // An encoder's rotation is no key of a group.
        assertNull(views().get("split-left/25").fill());
        // Only split-left/3 is saved in the group; split-left/25 was left out.
        assertTrue(saved().contains("\"keys\":[\"split-left/3\"]"));

        // Reopening the saved file restores the colour on the canvas.
        Studio.run(() -> frame.open(root.resolve("profiles/a.json")));
        assertEquals(KeyColors.awt(RED), views().get("split-left/3").fill());
    }

    @Test
    void aScriptsReadingColoursTheKeysAndReachesTheBoards() throws Exception {
        Path state = root.resolve("state");
        Files.writeString(state, "on\n");
        // Script 0's answer "on" picks red and "off" picks blue.
        ColorRef byScript = ColorRef.script(0).withCase("on", ColorRef.fixed(RED)).withCase("off", ColorRef.fixed(BLUE));
        Studio.run(() -> {
            frame.showView(StudioFrame.LIGHTING);
            frame.scriptsTab.add();
            // Polls every second, with "on" and "off" as the script's values.
            frame.scriptsTab.edit(s -> s.withCommand("cat '" + state + "'").withPollSeconds(1).withValues(List.of("on", "off")));
            frame.canvas.setSelection(List.of("split-left/3"));
            frame.lightingTab.groupFromSelection("Busy");
            frame.lightingTab.setPrimary(byScript);
        });
        StandIn.await("red", () -> color("split-left/3").equals(KeyColors.awt(RED)));
        // Each board stores the answer's index in the values list: "on" is 0, and "off" below is
        // 1.
        StandIn.await("state on", () -> "0".equals(StandIn.state("L0001").get("script.0")));
        Files.writeString(state, "off\n");
        StandIn.await("blue", () -> color("split-left/3").equals(KeyColors.awt(BLUE)));
        StandIn.await("state off", () -> "1".equals(StandIn.state("R0001").get("script.0")));
        Files.writeString(state, "maybe\n");
        // An answer outside the values reaches the board as 254.
        StandIn.await("state otherwise", () -> "254".equals(StandIn.state("R0001").get("script.0")));
        Files.delete(state);
        // Once the file is gone, cat fails and the board gets 255, the value for no reading.
        StandIn.await("state silent", () -> "255".equals(StandIn.state("R0001").get("script.0")));
        assertFalse(frame.scripts.reading(0).ok());
    }

    @Test
    void aNameTypedThenAnotherRowClickedStaysOnItsOwnScript() throws Exception {
        // The list and name field are private, so they are reached by reflection.
        Field listField = ScriptsPanel.class.getDeclaredField("list");
        Field nameField = ScriptsPanel.class.getDeclaredField("name");
        listField.setAccessible(true);
        nameField.setAccessible(true);
        JList<?> list = (JList<?>) listField.get(frame.scriptsTab);
        JTextField name = (JTextField) nameField.get(frame.scriptsTab);
        Studio.run(() -> {
            frame.scriptsTab.add();
            frame.scriptsTab.add();
            list.setSelectedIndex(0);
            name.setText("Lamp");
            // A mouse press moves the selection, still adjusting, before the field's focus-lost commit runs.
            list.setValueIsAdjusting(true);
            list.setSelectedIndex(1);
            // Sends focus loss straight to the field's listeners, as a click elsewhere would, to
            // run its commit.
            for (FocusListener l : name.getFocusListeners()) {
                l.focusLost(new FocusEvent(name, FocusEvent.FOCUS_LOST));
            }
            list.setValueIsAdjusting(false);
        });
        // The typed name lands on the first script, the second keeps its default name, and the
        // field shows the newly selected row.
        assertEquals(List.of("Lamp", "Script 1"), frame.profile().scripts().stream().map(ColorScript::name).toList());
        assertEquals("Script 1", name.getText());
    }

    /**
     * A key with no fill counts as black, so the waits above compare colours without meeting null.
     */
    private Color color(final String key) {
        try {
            Color fill = views().get(key).fill();
            return fill == null ? Color.BLACK : fill;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void anActionKeyPressedOnABoardRunsItsCommand() throws Exception {
        Path touched = root.resolve("pressed");
        Studio.run(() -> {
            frame.actionsTab.add();
            // Action 0 becomes a command that creates the file, and split-left/5 is bound to it.
            frame.actionsTab.edit(a -> a.withKind(AdvancedAction.Kind.COMMAND).withTarget("touch '" + touched + "'"));
            frame.canvas.setSelection(List.of("split-left/5"));
            frame.keyTab.bind(Binding.advanced(0));
        });
        assertEquals("⚡0", views().get("split-left/5").label());
        Studio.watching(frame);
        // The press is reported by the board, and the frame runs the bound action's command.
        StandIn.act("L0001", "press 0");
        StandIn.await("the command", () -> Files.exists(touched));
    }

    @Test
    void deviceSettingsAndBatteryTiersAreSavedAndSent() throws Exception {
        Studio.run(() -> {
            // Brightness 120, debounce type 2 with time 5, a lock colour and one extra battery
            // tier at 75.
            frame.deviceTab.editSettings(s -> s.withBrightness(120).withDebounce(2, 5));
            frame.deviceTab.setLockColor(new KeyColor(85, 255, null));
            frame.deviceTab.addTier(75, BLUE);
        });
        StandIn.await("brightness", () -> "120".equals(StandIn.state("L0001").get("brightness")));
        StandIn.await("lock colour", () -> "85,255,255".equals(StandIn.state("R0001").get("lock")));
        // The default scale's five stops plus the added one at 75 give six.
        StandIn.await("six tiers", () -> StandIn.state("L0001").get("stops").split(" ").length == 6);
        // The default scale runs blue, green, yellow, orange, red as the charge falls.
        assertTrue(StandIn.state("L0001").get("stops").contains("50:43,255,255 25:21,255,255"));
        String json = saved();
        // The lock colour's unset third part is left out of the saved JSON, so only h and s
        // appear.
        assertTrue(json.contains("\"settings\":{\"brightness\":120,\"debounceType\":2,\"debounceTime\":5,"
                + "\"lockIndicatorColor\":{\"h\":85,\"s\":255}}"), json);
        assertTrue(json.contains("{\"atLeast\":75,\"color\":{\"h\":170,\"s\":255}}"));
    }
}
