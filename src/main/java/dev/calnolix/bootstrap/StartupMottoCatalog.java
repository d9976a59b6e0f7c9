/*
 * Supplies a random startup quote from a UTF-8 text resource, or a fixed fallback quote when the
 * resource yields no usable lines. The resource is parsed on first use into an immutable list of
 * trimmed lines, and choose picks one entry from it at random.
 */
package dev.calnolix.bootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

final class StartupMottoCatalog {
    static final String RESOURCE = "META-INF/calnolix/startup-quotes.txt";
    static final String FALLBACK_QUOTE = "Switch on the power line";
    static final int MAX_QUOTE_LENGTH = 120;

    private StartupMottoCatalog() {
    }

    static String choose(RandomGenerator random) {
        return choose(Catalog.QUOTES, random);
    }

    static String choose(List<String> quotes, RandomGenerator random) {
        // With three quotes, nextInt(3) gives 0, 1 or 2, so each index is reachable; an empty list
        // never reaches the generator.
        return quotes.isEmpty()
                ? FALLBACK_QUOTE
                : quotes.get(random.nextInt(quotes.size()));
    }

    static List<String> parse(InputStream stream) {
        if (stream == null) return List.of();

        List<String> quotes = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String quote = line.trim();
                // Lines are trimmed before testing, so an indented "#" still marks a comment, and
                // over-long lines are dropped rather than cut.
                if (quote.isEmpty() || quote.startsWith("#") || quote.length() > MAX_QUOTE_LENGTH) continue;
                quotes.add(quote);
            }
        } catch (IOException unreadable) {
            // A read failure discards lines already collected, so callers get the fallback quote
            // instead of a partial catalog.
            return List.of();
        }
        return List.copyOf(quotes);
    }

    private static InputStream openCatalog() {
        ClassLoader loader = StartupMottoCatalog.class.getClassLoader();
        // A null loader stands for the bootstrap loader, which cannot serve this resource, so the
        // system loader is asked instead.
        return loader != null
                ? loader.getResourceAsStream(RESOURCE)
                : ClassLoader.getSystemResourceAsStream(RESOURCE);
    }

    /**
     * Holder class: the resource is opened and parsed only on the first call to
     * choose(RandomGenerator), and at most once.
     */
    private static final class Catalog {
        private static final List<String> QUOTES = StartupMottoCatalog.parse(StartupMottoCatalog.openCatalog());
    }
}
