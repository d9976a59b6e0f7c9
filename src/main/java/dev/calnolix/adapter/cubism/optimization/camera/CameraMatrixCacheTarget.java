/*
 * Pairs a reviewed host artifact digest with the Cubism version that ReviewedHostArtifacts reports
 * for it. It also holds the internal class names, member names and JVM descriptors for the camera,
 * transform, entity, vector and matrix types. of() yields a target only when a version is known
 * for the digest, and all() gathers one target per such digest. dependencies() turns the constants
 * into owner, name and descriptor triples.
 */
package dev.calnolix.adapter.cubism.optimization.camera;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Camera matrix cache target for a reviewed host artifact, with the camera transform members it depends on. */
public record CameraMatrixCacheTarget(HostArtifactDigest digest, String version) {
	/**
	 * Owners are slash-separated internal class names and descriptors are JVM method descriptors,
	 * the forms ASM and class-file transform callbacks use; for example "()F" means no arguments
	 * and a float return.
	 */
	public static final String CAMERA_OWNER = "com/live2d/graphics3d/GCamera";
	public static final String WORLD_TO_CAMERA_METHOD = "getWorldToCameraMatrix";
	public static final String WORLD_TO_CAMERA_DESCRIPTOR = "()Lcom/live2d/graphics3d/type/GMatrix44;";

	public static final String GET_TRANSFORM_METHOD = "getTransform";
	public static final String GET_TRANSFORM_DESCRIPTOR = "()Lcom/live2d/graphics3d/component/GTransform;";
	public static final String TRANSFORM_OWNER = "com/live2d/graphics3d/component/GTransform";
	public static final String GET_ENTITY_METHOD = "getEntity";
	public static final String GET_ENTITY_DESCRIPTOR = "()Lcom/live2d/graphics3d/entity/GEntity;";
	public static final String GET_POSITION_METHOD = "getPosition";
	public static final String GET_EULER_ANGLES_METHOD = "getEulerAngles";
	public static final String GET_SCALE_METHOD = "getScale";
	public static final String VECTOR3_GETTER_DESCRIPTOR = "()Lcom/live2d/graphics3d/type/GVector3;";

	public static final String ENTITY_OWNER = "com/live2d/graphics3d/entity/GEntity";
	public static final String GET_PARENT_ENTITY_METHOD = "getParentEntity";
	public static final String GET_PARENT_ENTITY_DESCRIPTOR = "()Lcom/live2d/graphics3d/entity/GEntity;";

	public static final String VECTOR3_OWNER = "com/live2d/graphics3d/type/GVector3";
	public static final String GET_X_METHOD = "getX";
	public static final String GET_Y_METHOD = "getY";
	public static final String GET_Z_METHOD = "getZ";
	public static final String FLOAT_GETTER_DESCRIPTOR = "()F";
	public static final String MATRIX_OWNER = "com/live2d/graphics3d/type/GMatrix44";

	public static final String STATIC_MATRIX_FIELD = "internalStaticMatrixLocalToParent";
	/**
	 * A field descriptor wraps the internal name in a leading L and a trailing semicolon, unlike
	 * the bare owner names above.
	 */
	public static final String MATRIX_FIELD_DESCRIPTOR = "Lcom/live2d/graphics3d/type/GMatrix44;";

	/**
	 * Both components must be non-null; the pairing of version and digest is not checked here, so
	 * go through of() to get a version that matches the digest.
	 */
	public CameraMatrixCacheTarget {
		Objects.requireNonNull(digest, "digest");
		Objects.requireNonNull(version, "version");
	}

	/**
	 * An empty Optional means no Cubism version is known for the digest; a null digest throws
	 * instead.
	 */
	public static Optional<CameraMatrixCacheTarget> of(HostArtifactDigest digest) {
		Objects.requireNonNull(digest, "digest");
		return ReviewedHostArtifacts.cubismVersionOf(digest)
				.map(version -> new CameraMatrixCacheTarget(digest, version));
	}

	/**
	 * Digests without a version are dropped, so the list can be shorter than
	 * ReviewedHostArtifacts.all(), and it keeps that list's order; toList() makes it unmodifiable.
	 */
	public static List<CameraMatrixCacheTarget> all() {
		return ReviewedHostArtifacts.all().stream()
				.flatMap(digest -> of(digest).stream())
				.toList();
	}

	/**
	 * The list is the same for every instance; GET_TRANSFORM_METHOD and its descriptor appear
	 * twice, once under the camera owner and once under the entity owner.
	 */
	public List<Dep> dependencies() {
		return List.of(
				new Dep(CAMERA_OWNER, GET_TRANSFORM_METHOD, GET_TRANSFORM_DESCRIPTOR),
				new Dep(TRANSFORM_OWNER, GET_ENTITY_METHOD, GET_ENTITY_DESCRIPTOR),
				new Dep(TRANSFORM_OWNER, GET_POSITION_METHOD, VECTOR3_GETTER_DESCRIPTOR),
				new Dep(TRANSFORM_OWNER, GET_EULER_ANGLES_METHOD, VECTOR3_GETTER_DESCRIPTOR),
				new Dep(TRANSFORM_OWNER, GET_SCALE_METHOD, VECTOR3_GETTER_DESCRIPTOR),
				new Dep(ENTITY_OWNER, GET_PARENT_ENTITY_METHOD, GET_PARENT_ENTITY_DESCRIPTOR),
				new Dep(ENTITY_OWNER, GET_TRANSFORM_METHOD, GET_TRANSFORM_DESCRIPTOR),
				new Dep(VECTOR3_OWNER, GET_X_METHOD, FLOAT_GETTER_DESCRIPTOR),
				new Dep(VECTOR3_OWNER, GET_Y_METHOD, FLOAT_GETTER_DESCRIPTOR),
				new Dep(VECTOR3_OWNER, GET_Z_METHOD, FLOAT_GETTER_DESCRIPTOR));
	}

	/**
	 * One member reference as owner internal name, member name and descriptor, each of which must
	 * be non-null.
	 */
	public record Dep(String owner, String name, String descriptor) {
		public Dep {
			Objects.requireNonNull(owner, "owner");
			Objects.requireNonNull(name, "name");
			Objects.requireNonNull(descriptor, "descriptor");
		}
	}
}
