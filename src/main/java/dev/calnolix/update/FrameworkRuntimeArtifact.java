/*
 * Finds the local file path of the jar or directory that FrameworkBuildInfo was loaded from,
 * returning null when none can be determined.
 */
package dev.calnolix.update;

import dev.calnolix.core.FrameworkBuildInfo;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.security.CodeSource;

/** Resolves the physical artifact containing the loaded {@link FrameworkBuildInfo}. */
final class FrameworkRuntimeArtifact {
  private FrameworkRuntimeArtifact() {}

  static Path resolve() {
    try {
      CodeSource source = FrameworkBuildInfo.class.getProtectionDomain().getCodeSource();
      // The code source location is used first when it is a file URL.
      if (source != null && "file".equals(source.getLocation().getProtocol())) {
        return Path.of(source.getLocation().toURI()).toAbsolutePath().normalize();
      }
      // Otherwise the class resource's jar URL gives the containing jar, if that jar is itself a
      // local file.
      URL resource = FrameworkBuildInfo.class.getResource("FrameworkBuildInfo.class");
      if (resource == null
          || !(resource.openConnection() instanceof JarURLConnection jar)) {
        return null;
      }
      URL file = jar.getJarFileURL();
      if (!"file".equals(file.getProtocol())) return null;
      return Path.of(file.toURI()).toAbsolutePath().normalize();
    } catch (IOException | URISyntaxException | SecurityException invalid) {
      return null;
    }
  }
}
