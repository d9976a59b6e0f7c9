/*
 * Formats the startup summary as a fixed block of text and fans it out to several output sinks.
 * Callers gather the values into Details, with frameworkDisplayVersion supplying the framework
 * line. render produces the text, and publish renders it once and hands the same string to each
 * sink in list order.
 */
package dev.calnolix.kernel;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The block of lines written once startup has finished: framework, Java, Graal and editor
 * versions, the number of loaded plugins and the script host state.
 */
final class StartupBanner {
    /**
     * What the banner shows.
     *
     * @param framework framework display version
     * @param java Java version of the host JVM
     * @param graalVm Graal runtime and where it came from, or why there is none
     * @param cubismEditor version of the admitted editor
     * @param loadedPlugins number of plugins loaded at startup
     * @param graalJs discovered scripts and script host state
     */
    record Details(
            String framework,
            String java,
            String graalVm,
            String cubismEditor,
            int loadedPlugins,
            String graalJs) {
        /**
         * Every text field must be non-null so render never prints the word null; loadedPlugins is
         * a primitive and needs no check.
         */
        Details {
            Objects.requireNonNull(framework, "framework");
            Objects.requireNonNull(java, "java");
            Objects.requireNonNull(graalVm, "graalVm");
            Objects.requireNonNull(cubismEditor, "cubismEditor");
            Objects.requireNonNull(graalJs, "graalJs");
        }
    }

    /**
     * Sixty equals signs that frame the header and close the block.
     */
    private static final String RULE = "=".repeat(60);

    /** The running build's version with its channel and build number, such as "0.1.0 (beta, build 12)". */
    static String frameworkDisplayVersion() {
        FrameworkBuildInfo build = FrameworkBuildInfo.current();
        StringBuilder text = new StringBuilder(build.version()).append(" (")
                .append(build.channel().wireName());
        // The build number is optional; without one the text stays, for example, "0.1.0 (beta)".
        build.buildNumber().ifPresent(number -> text.append(", build ").append(number));
        // Only a dirty build appends its build kind, after another comma and before the closing
        // parenthesis.
        if (build.dirty()) {
            text.append(", ").append(build.buildKind());
        }
        return text.append(')').toString();
    }

    String render(Details details) {
        // Lines are joined with a newline and have no trailing one, and the labels are padded so
        // the colons line up under each other.
        return String.join("\n", List.of(
                RULE,
                " Calnolix " + details.framework(),
                RULE,
                " Java          : " + details.java(),
                " GraalVM       : " + details.graalVm(),
                " Cubism Editor : " + details.cubismEditor(),
                " Plugins       : " + details.loadedPlugins() + " loaded",
                " GraalJS       : " + details.graalJs(),
                RULE));
    }

    /** Renders once and hands the text to every sink; a failing sink does not stop the others. */
    void publish(List<Consumer<String>> sinks, Details details) {
        String banner = render(details);
        for (Consumer<String> sink : sinks) {
            try {
                sink.accept(banner);
            } catch (RuntimeException | LinkageError failure) {
                FatalErrors.rethrowIfFatal(failure);
            }
        }
    }
}
