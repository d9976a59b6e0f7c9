/*
 * Compares where a class was loaded from against an expected artifact path, and recognizes classes
 * with no code source from the bootstrap or platform loader. `matchesArtifact` turns the domain's
 * code-source URL into an absolute, normalized path so it can be checked for equality against the
 * artifact path.
 */
package dev.calnolix.adapter.cubism.optimization;

import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;

/**
 * Compares ProtectionDomain code sources against the intended host artifact.
 */
public final class HostCodeSource
{
	private HostCodeSource()
	{
	}

	public static boolean matchesArtifact(final ProtectionDomain domain, final Path normalizedArtifact)
	{
		if (normalizedArtifact == null || domain == null)
		{
			return false;
		}
		final Path source = sourcePath(domain);
		// Any domain without a usable location yields a null source and so never matches.
		return source != null && source.equals(normalizedArtifact);
	}

	public static boolean isJdkBootOrPlatform(final ClassLoader loader, final ProtectionDomain domain)
	{
		// A null loader means the bootstrap loader, so only bootstrap and platform classes pass
		// this check.
		if (loader != null && loader != ClassLoader.getPlatformClassLoader())
		{
			return false;
		}
		return domain == null || domain.getCodeSource() == null;
	}

	private static Path sourcePath(final ProtectionDomain domain)
	{
		final CodeSource source = domain.getCodeSource();
		if (source == null || source.getLocation() == null)
		{
			return null;
		}
		try
		{
			// Normalizing gives the same form as the artifact path, so "/a/./b.jar" and "/a/b.jar"
			// compare equal.
			return Path.of(source.getLocation().toURI()).toAbsolutePath().normalize();
		}
		catch (final Exception invalidLocation)
		{
			return null;
		}
	}
}
