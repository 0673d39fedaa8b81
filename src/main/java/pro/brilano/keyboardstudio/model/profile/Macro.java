package pro.brilano.keyboardstudio.model.profile;

import java.util.List;

/**
 * A profile-local macro: a named list of step names played in order.
 */
public record Macro(String id, String name, List<String> steps) {
}
