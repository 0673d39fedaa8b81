package pro.brilano.keyboardstudio.model.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The colour rules the lighting view rests on: effects changing kind, and script colours. */
class ColorRulesTest {

    private static final ColorRef RED = ColorRef.fixed(new KeyColor(0, 255, null));
    private static final ColorRef BLUE = ColorRef.fixed(new KeyColor(170, 255, null));

    @Test
    void anEffectChangingKindSeedsItsTimesAndSecondColour() {
        KeyEffect solid = KeyEffect.solid(RED);
        KeyEffect blink = solid.asKind(KeyEffect.Kind.BLINK);
        assertEquals(new KeyEffect(KeyEffect.Kind.BLINK, RED, ColorRef.fixed(new KeyColor(0, 0, 0)), 500, 500), blink);
        assertEquals(new KeyEffect(KeyEffect.Kind.REACTIVE, RED, BLUE, 0, 250),
                blink.withSecondary(BLUE).asKind(KeyEffect.Kind.REACTIVE));
        assertNull(blink.asKind(KeyEffect.Kind.SOLID).secondary());
        assertSame(blink, blink.asKind(KeyEffect.Kind.BLINK));
        assertEquals(BLUE, blink.withSecondary(BLUE).swapped().primary());
    }

    @Test
    void aScriptColourFollowsItsAnswer() {
        ColorRef ref = ColorRef.script(1).withCase("on", RED).withOtherwise(BLUE);
        assertEquals(RED, ref.resolve(" ON\n", true));
        assertEquals(BLUE, ref.resolve("maybe", true));
        // No answer yet: the silent colour, which leaves what is underneath.
        assertEquals(ColorRef.underneath(), ref.resolve(null, false));

        Lighting lighting = new Lighting(null, new KeyColor(85, 255, null),
                List.of(new ColorGroup("g", List.of("k/1"), KeyEffect.solid(ref))), null);
        assertEquals(RED.color(), lighting.colorOf("k/1", r -> r.resolve("on", true)));
        // An answer that leaves the key alone lets the layer's default colour through.
        assertEquals(new KeyColor(85, 255, null), lighting.colorOf("k/1", r -> r.resolve(null, false)));
    }
}
