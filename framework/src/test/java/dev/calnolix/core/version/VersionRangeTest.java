/*
 * Checks that plugin versions parse and sort by semantic-version precedence, and that range
 * strings parse into conditions whose contains test admits or refuses a version. Every case parses
 * a fresh range and version through the in helper, so no state carries from one assertion to the
 * next.
 */
package dev.calnolix.core.version;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionRangeTest {

    private static boolean in(String range, String version) {
        return VersionRange.parse(range).contains(PluginVersion.parse(version));
    }

    @Test
    void versionsOrderBySemanticPrecedence() {
        // Each string must sort strictly before the next one. Numeric identifiers compare as
        // numbers, so beta.2 comes before beta.11 and 1.10.0 after 1.0.1, and a prerelease comes
        // before its release.
        List<String> ordered = List.of("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2",
                "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "1.0.1", "1.10.0", "2.0.0");
        for (int index = 1; index < ordered.size(); index++) {
            assertTrue(PluginVersion.parse(ordered.get(index - 1)).compareTo(PluginVersion.parse(ordered.get(index))) < 0,
                    ordered.get(index));
        }
        // Build metadata after the plus sign takes no part in equality.
        assertEquals(PluginVersion.parse("1.0.0+a"), PluginVersion.parse("1.0.0+b"));
        for (String bad : List.of("1.0", "01.0.0", "1.0.0-01", "v1.0.0", "1.0.0-")) {
            assertFalse(PluginVersion.isValid(bad), bad);
        }
    }

    @Test
    void comparatorsCaretTildePartialsAndAlternatives() {
        assertTrue(in(">=0.1.0 <0.2.0", "0.1.9"));
        assertFalse(in(">=0.1.0 <0.2.0", "0.2.0"));
        assertTrue(in("^1.4.0", "1.9.3"));
        assertFalse(in("^1.4.0", "2.0.0"));
        // A caret on a 0.x version holds the minor fixed, so ^0.2.3 stops before 0.3.0.
        assertFalse(in("^0.2.3", "0.3.0"));
        assertTrue(in("~1.4.2", "1.4.9"));
        assertFalse(in("~1.4.2", "1.5.0"));
        assertTrue(in(">=2.0", "2.1.0"));
        // The two-part 2.0 acts as a partial covering all of 2.0.x, so >2.0 leaves out 2.0.5 and
        // <=2.1 below still admits 2.1.7.
        assertFalse(in(">2.0", "2.0.5"));
        assertTrue(in("<=2.1", "2.1.7"));
        assertTrue(in("1.x", "1.99.0"));
        assertTrue(in("1.0.0 || ^3.0.0", "3.2.0"));
        assertFalse(in("1.0.0 || ^3.0.0", "2.0.0"));
        assertTrue(in("*", "0.0.1"));
        // Each malformed range must fail with IllegalArgumentException. These include an empty
        // string, a reversed operator, a missing version, a dangling alternative, a four-part
        // caret and a wildcard followed by a number.
        for (String bad : List.of("", "=>1.0.0", ">=", "1.0.0 ||", "^1.0.0.0", "1.x.3")) {
            assertThrows(IllegalArgumentException.class, () -> VersionRange.parse(bad), bad);
        }
    }
}
