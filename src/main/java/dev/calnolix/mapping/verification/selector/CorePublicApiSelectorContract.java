/*
 * Holds fixed tables that say, for each supported artifact profile string from "5.0.00" through
 * "5.3.04", which selector alias strings are required, which of them are structural method
 * aliases, which form the owned-MOC lifecycle group, which capability ids apply and which provider
 * id names the profile. Every alias is a dotted string constant, and each per-profile table is an
 * immutable Set.of built once, when the class initializes. The five lookup methods each reject a
 * null profile, then pick the matching table with an exact string switch and wrap it in an
 * Optional, returning an empty Optional for any other string. SUPPORTED_ARTIFACT_PROFILES and the
 * five switches list the same twenty profiles but are kept in step by hand, so adding a profile
 * means editing all six places and writing its three alias sets.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Selector-roster constants and the alias sets keyed by supported artifact profile.
 *
 * <p>{@link #requiredAliasesFor}, {@link #capabilityIdsFor}, {@link #structuralMethodAliasesFor},
 * {@link #ownedMocMethodAliasesFor} and {@link #providerIdFor} look up the per-profile values.
 */
public final class CorePublicApiSelectorContract {
	/** Canonical selector-roster SHA-256. */
	public static final String SELECTOR_ROSTER_SHA256 =
			"f9c50859eba16158f16510b15c9d012a2c61b2b55af612125317c8f8d1750edb";

	/**
	 * A single id shared by every profile; none of the lookup methods below read it, since they
	 * vary only by artifact profile while this value does not vary at all.
	 */
	public static final String ADAPTER_SLICE_ID = "adapter.core-model.readonly";
	/**
	 * Holds both capability ids; it has the same members as what capabilityIdsFor returns for
	 * profiles 5.2.00 through 5.3.04, while profiles 5.0.00 through 5.1.03 get only the first id.
	 * The lookup builds its own Set.of on every call instead of returning this field, so callers
	 * comparing results against it must use equals, not reference identity.
	 */
	public static final Set<String> CAPABILITY_IDS =
			Set.of("cubism.core.owned-moc.read", "cubism.geometry.read");

	/**
	 * Each alias constant below is a dotted key of the form group.member, and the sets compare
	 * these strings by value, so the Java name is only a handle. Every string here must stay
	 * distinct: if two constants ever held the same text and both appeared in one Set.of call,
	 * Set.of would throw IllegalArgumentException for the duplicate and class initialization would
	 * fail, making every lookup unusable.
	 */
	public static final String CANVAS_GET_ORIGIN_IN_PIXELS =
			"cubism.core.canvas-info.origin-in-pixels";
	public static final String CANVAS_GET_PIXELS_PER_UNIT =
			"cubism.core.canvas-info.pixels-per-unit";
	public static final String CANVAS_GET_SIZE_IN_PIXELS =
			"cubism.core.canvas-info.size-in-pixels";
	/**
	 * The aliases ending in ".class" are class probes; every required set contains the class
	 * probes for its groups, while no structural or owned-MOC set contains any of them, which is
	 * the difference structuralMethodAliasesFor relies on.
	 */
	public static final String CANVAS_INFO_CLASS = "cubism.core.canvas-info.class";
	/**
	 * Counts both as a class probe and as a member of VERSION_PROBE_ALIASES, so it is left out of
	 * every structural set on either ground.
	 */
	public static final String CORE_VERSION_CLASS = "cubism.core.version.class";
	/**
	 * The six deformer aliases appear only in the required sets for 5.2.00 and later; the
	 * structural sets for those profiles carry five of them, leaving out this class probe.
	 */
	public static final String DEFORMERS_CLASS = "cubism.core.deformers.class";
	public static final String DEFORMERS_COUNT = "cubism.core.deformers.count";
	public static final String DEFORMERS_IDS = "cubism.core.deformers.ids";
	public static final String DEFORMERS_PARAMETERS = "cubism.core.deformers.parameters";
	public static final String DEFORMERS_PARAMETER_COUNTS =
			"cubism.core.deformers.parameter-counts";
	public static final String DEFORMERS_PARENT_DEFORMER_INDICES =
			"cubism.core.deformers.parent-deformer-indices";
	/**
	 * Appears only in the 5.3.00 through 5.3.04 required and structural sets; the earlier profiles
	 * never list it.
	 */
	public static final String DRAWABLES_BLEND_MODES = "cubism.core.drawables.blend-modes";
	public static final String DRAWABLES_CLASS = "cubism.core.drawables.class";
	public static final String DRAWABLES_CONSTANT_FLAGS =
			"cubism.core.drawables.constant-flags";
	public static final String DRAWABLES_COUNT = "cubism.core.drawables.count";
	public static final String DRAWABLES_DRAW_ORDERS = "cubism.core.drawables.draw-orders";
	public static final String DRAWABLES_DYNAMIC_FLAGS =
			"cubism.core.drawables.dynamic-flags";
	public static final String DRAWABLES_IDS = "cubism.core.drawables.ids";
	public static final String DRAWABLES_INDEX_COUNTS =
			"cubism.core.drawables.index-counts";
	public static final String DRAWABLES_INDICES = "cubism.core.drawables.indices";
	public static final String DRAWABLES_MASKS = "cubism.core.drawables.masks";
	public static final String DRAWABLES_MASK_COUNTS =
			"cubism.core.drawables.mask-counts";
	public static final String DRAWABLES_MULTIPLY_COLORS =
			"cubism.core.drawables.multiply-colors";
	public static final String DRAWABLES_OPACITIES = "cubism.core.drawables.opacities";
	/**
	 * This alias and the two drawable aliases that follow it on parameter counts and parent
	 * deformer indices join the required and structural sets at 5.2.00, together with the deformer
	 * and glue groups.
	 */
	public static final String DRAWABLES_PARAMETERS = "cubism.core.drawables.parameters";
	public static final String DRAWABLES_PARAMETER_COUNTS =
			"cubism.core.drawables.parameter-counts";
	/**
	 * Joins the sets at 5.2.00 alongside the deformer group, so a 5.0 or 5.1 profile is not asked
	 * for it.
	 */
	public static final String DRAWABLES_PARENT_DEFORMER_INDICES =
			"cubism.core.drawables.parent-deformer-indices";
	public static final String DRAWABLES_PARENT_PART_INDICES =
			"cubism.core.drawables.parent-part-indices";
	/**
	 * Listed in every required and structural set from 5.0.00 through 5.2.03 but in none of the
	 * 5.3 sets, which list MODEL_GET_RENDER_ORDERS instead. Because it is absent from some
	 * profiles, COMMON_STRUCTURAL_ALIASES leaves it out.
	 */
	public static final String DRAWABLES_RENDER_ORDERS =
			"cubism.core.drawables.render-orders";
	public static final String DRAWABLES_SCREEN_COLORS =
			"cubism.core.drawables.screen-colors";
	public static final String DRAWABLES_TEXTURE_INDICES =
			"cubism.core.drawables.texture-indices";
	public static final String DRAWABLES_VERTEX_COUNTS =
			"cubism.core.drawables.vertex-counts";
	public static final String DRAWABLES_VERTEX_POSITIONS =
			"cubism.core.drawables.vertex-positions";
	public static final String DRAWABLES_VERTEX_UVS =
			"cubism.core.drawables.vertex-uvs";
	/**
	 * The version aliases split across two string groups: this one and the other "live2d" keys use
	 * that group, while GET_MAJOR, GET_MINOR and GET_PATCH use the "version" group, so the Java
	 * prefix GET_ does not tell which group a key belongs to.
	 */
	public static final String GET_LATEST_MOC_VERSION =
			"cubism.core.live2d.get-latest-moc-version";
	/**
	 * The string is "cubism.core.version.major", not a "get-" form; lookups and sets compare the
	 * string value, so code matching on names must use this exact text.
	 */
	public static final String GET_MAJOR = "cubism.core.version.major";
	public static final String GET_MINOR = "cubism.core.version.minor";
	public static final String GET_MOC_VERSION = "cubism.core.live2d.get-moc-version";
	public static final String GET_PATCH = "cubism.core.version.patch";
	public static final String GET_VERSION = "cubism.core.live2d.get-version";
	/**
	 * The seven glue aliases appear only from 5.2.00 onward; the structural sets for those
	 * profiles keep six of them and drop this class probe.
	 */
	public static final String GLUES_CLASS = "cubism.core.glues.class";
	public static final String GLUES_COUNT = "cubism.core.glues.count";
	public static final String GLUES_DRAWABLES_A = "cubism.core.glues.drawables-a";
	public static final String GLUES_DRAWABLES_B = "cubism.core.glues.drawables-b";
	public static final String GLUES_IDS = "cubism.core.glues.ids";
	public static final String GLUES_PARAMETERS = "cubism.core.glues.parameters";
	public static final String GLUES_PARAMETER_COUNTS =
			"cubism.core.glues.parameter-counts";
	/**
	 * One of the nine VERSION_PROBE_ALIASES members; like the other version probes it sits in
	 * every required set and in no structural or owned-MOC set.
	 */
	public static final String HAS_MOC_CONSISTENCY =
			"cubism.core.live2d.has-moc-consistency";
	public static final String LIVE2D_CORE_CLASS = "cubism.core.live2d.class";
	/**
	 * Although it shares the MOC_ prefix, this class probe is not in any OWNED_MOC_METHOD_ALIASES
	 * set; it is required by every profile only through the required sets.
	 */
	public static final String MOC_CLASS = "cubism.core.moc.class";
	/**
	 * This and the next four MOC_ and MODEL_ lifecycle aliases (close, native handle, instantiate,
	 * instantiate model, plus MODEL_CLOSE, MODEL_GET_NATIVE_HANDLE and MODEL_UPDATE) make up the
	 * seven-member owned-MOC set, which is the same for all twenty profiles.
	 */
	public static final String MOC_CLOSE = "cubism.core.moc.close";
	public static final String MOC_GET_NATIVE_HANDLE =
			"cubism.core.moc.get-native-handle";
	public static final String MOC_INSTANTIATE = "cubism.core.moc.instantiate";
	public static final String MOC_INSTANTIATE_MODEL =
			"cubism.core.moc.instantiate-model";
	/**
	 * Class probe for the model group; the model getter aliases below go into the structural sets,
	 * but this probe and the model lifecycle aliases do not.
	 */
	public static final String MODEL_CLASS = "cubism.core.model.class";
	/**
	 * Belongs to the owned-MOC set rather than the structural set, even though its prefix matches
	 * the MODEL_GET_ getters that are structural.
	 */
	public static final String MODEL_CLOSE = "cubism.core.model.close";
	public static final String MODEL_GET_CANVAS_INFO =
			"cubism.core.model.get-canvas-info";
	/**
	 * This and MODEL_GET_GLUES join the required and structural sets at 5.2.00, matching the
	 * arrival of the deformer and glue groups they return.
	 */
	public static final String MODEL_GET_DEFORMERS =
			"cubism.core.model.get-deformers";
	public static final String MODEL_GET_DRAWABLES =
			"cubism.core.model.get-drawables";
	public static final String MODEL_GET_GLUES =
			"cubism.core.model.get-glues";
	public static final String MODEL_GET_NATIVE_HANDLE =
			"cubism.core.model.get-native-handle";
	public static final String MODEL_GET_PARAMETERS =
			"cubism.core.model.get-parameters";
	public static final String MODEL_GET_PARTS = "cubism.core.model.get-parts";
	/**
	 * Present only in the 5.3 sets; for 5.0.00 through 5.2.03 the render-order alias required is
	 * DRAWABLES_RENDER_ORDERS instead.
	 */
	public static final String MODEL_GET_RENDER_ORDERS =
			"cubism.core.model.get-render-orders";
	/**
	 * Grouped with the owned-MOC lifecycle aliases, so it is required by every profile but never
	 * counted as structural.
	 */
	public static final String MODEL_UPDATE = "cubism.core.model.update";
	public static final String PARAMETERS_CLASS = "cubism.core.parameters.class";
	/**
	 * Named GET_COUNT in Java while the key ends in ".count", the same key shape the other groups
	 * use under names without GET_.
	 */
	public static final String PARAMETERS_GET_COUNT = "cubism.core.parameters.count";
	public static final String PARAMETERS_GET_DEFAULT_VALUES =
			"cubism.core.parameters.default-values";
	public static final String PARAMETERS_GET_IDS = "cubism.core.parameters.ids";
	public static final String PARAMETERS_GET_KEY_COUNTS =
			"cubism.core.parameters.key-counts";
	public static final String PARAMETERS_GET_KEY_VALUES =
			"cubism.core.parameters.key-values";
	public static final String PARAMETERS_GET_MAXIMUM_VALUES =
			"cubism.core.parameters.maximum-values";
	public static final String PARAMETERS_GET_MINIMUM_VALUES =
			"cubism.core.parameters.minimum-values";
	/**
	 * Appears only in the 5.3.00 through 5.3.04 required and structural sets.
	 */
	public static final String PARAMETERS_GET_REPEATS =
			"cubism.core.parameters.repeats";
	public static final String PARAMETERS_GET_TYPES = "cubism.core.parameters.types";
	public static final String PARAMETERS_GET_VALUES = "cubism.core.parameters.values";
	/**
	 * Class probe paired with PARAMETER_TYPE_GET_NUMBER; the probe is required only, while the
	 * number getter is also structural in every profile.
	 */
	public static final String PARAMETER_TYPE_CLASS =
			"cubism.core.parameter-type.class";
	public static final String PARAMETER_TYPE_GET_NUMBER =
			"cubism.core.parameter-type.number";
	public static final String PARTS_CLASS = "cubism.core.parts.class";
	public static final String PARTS_COUNT = "cubism.core.parts.count";
	public static final String PARTS_IDS = "cubism.core.parts.ids";
	public static final String PARTS_OPACITIES = "cubism.core.parts.opacities";
	public static final String PARTS_PARENT_PART_INDICES =
			"cubism.core.parts.parent-part-indices";

	/**
	 * The profile constants are initialized from string literals, so they are compile-time
	 * constants and can serve as case labels in the lookup switches. Giving any of them a
	 * non-constant initializer would stop those switches compiling, and two constants with the
	 * same value would be rejected as duplicate case labels.
	 */
	public static final String ARTIFACT_PROFILE_5_0_00 = "5.0.00";
	public static final String ARTIFACT_PROFILE_5_0_01 = "5.0.01";
	public static final String ARTIFACT_PROFILE_5_0_02 = "5.0.02";
	public static final String ARTIFACT_PROFILE_5_0_03 = "5.0.03";
	public static final String ARTIFACT_PROFILE_5_0_04 = "5.0.04";
	public static final String ARTIFACT_PROFILE_5_0_05 = "5.0.05";
	public static final String ARTIFACT_PROFILE_5_0_06 = "5.0.06";
	/**
	 * Profiles 5.1.00 through 5.1.03 have required, structural and owned-MOC sets with the same
	 * members as the 5.0 profiles and the same single capability id; only the provider id string
	 * differs.
	 */
	public static final String ARTIFACT_PROFILE_5_1_00 = "5.1.00";
	public static final String ARTIFACT_PROFILE_5_1_01 = "5.1.01";
	public static final String ARTIFACT_PROFILE_5_1_02 = "5.1.02";
	public static final String ARTIFACT_PROFILE_5_1_03 = "5.1.03";
	/**
	 * First profile whose tables add the deformer and glue groups and whose capability set has two
	 * ids. The four 5.2 profiles share identical alias sets: 80 required, 55 structural, 7
	 * owned-MOC.
	 */
	public static final String ARTIFACT_PROFILE_5_2_00 = "5.2.00";
	public static final String ARTIFACT_PROFILE_5_2_01 = "5.2.01";
	public static final String ARTIFACT_PROFILE_5_2_02 = "5.2.02";
	public static final String ARTIFACT_PROFILE_5_2_03 = "5.2.03";
	/**
	 * First profile of the 5.3 family, whose sets add DRAWABLES_BLEND_MODES,
	 * MODEL_GET_RENDER_ORDERS and PARAMETERS_GET_REPEATS and drop DRAWABLES_RENDER_ORDERS, so the
	 * required count goes from 80 to 80 + 3 - 1 = 82.
	 */
	public static final String ARTIFACT_PROFILE_5_3_00 = "5.3.00";
	public static final String ARTIFACT_PROFILE_5_3_01 = "5.3.01";
	public static final String ARTIFACT_PROFILE_5_3_02 = "5.3.02";
	public static final String ARTIFACT_PROFILE_5_3_03 = "5.3.03";
	/**
	 * Last supported profile; any later profile string falls to the default branch of each lookup
	 * and yields an empty Optional.
	 */
	public static final String ARTIFACT_PROFILE_5_3_04 = "5.3.04";

	/**
	 * Lists the same twenty strings that the lookup switches match, but no lookup reads this set,
	 * so the two must be kept in step by hand. Set.of gives no defined iteration order, so callers
	 * needing an ordered list must sort it; plain string ordering works because every part is
	 * fixed width, for example "5.0.06" sorts before "5.1.00" since '0' is less than '1' at the
	 * third character.
	 */
	public static final Set<String> SUPPORTED_ARTIFACT_PROFILES = Set.of(
			ARTIFACT_PROFILE_5_0_00,
			ARTIFACT_PROFILE_5_0_01,
			ARTIFACT_PROFILE_5_0_02,
			ARTIFACT_PROFILE_5_0_03,
			ARTIFACT_PROFILE_5_0_04,
			ARTIFACT_PROFILE_5_0_05,
			ARTIFACT_PROFILE_5_0_06,
			ARTIFACT_PROFILE_5_1_00,
			ARTIFACT_PROFILE_5_1_01,
			ARTIFACT_PROFILE_5_1_02,
			ARTIFACT_PROFILE_5_1_03,
			ARTIFACT_PROFILE_5_2_00,
			ARTIFACT_PROFILE_5_2_01,
			ARTIFACT_PROFILE_5_2_02,
			ARTIFACT_PROFILE_5_2_03,
			ARTIFACT_PROFILE_5_3_00,
			ARTIFACT_PROFILE_5_3_01,
			ARTIFACT_PROFILE_5_3_02,
			ARTIFACT_PROFILE_5_3_03,
			ARTIFACT_PROFILE_5_3_04);

	/**
	 * Nine version and core class probes; every required set for all twenty profiles contains all
	 * nine, and no structural or owned-MOC set contains any of them. No lookup method returns this
	 * set.
	 */
	public static final Set<String> VERSION_PROBE_ALIASES = Set.of(
			CORE_VERSION_CLASS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS);

	/**
	 * Holds exactly the 44 members of REQUIRED_ALIASES_5_0_00 that are left after removing the
	 * nine version probes, MOC_CLASS, the seven owned-MOC aliases and DRAWABLES_RENDER_ORDERS (62
	 * - 9 - 1 - 7 - 1 = 44). Every required set for all twenty profiles contains all 44, so this
	 * is the part shared by every profile. Unlike the structural sets it keeps six class probes,
	 * and no lookup method returns it.
	 */
	public static final Set<String> COMMON_STRUCTURAL_ALIASES = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_CLASS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);

	/**
	 * Has 62 members and splits into four disjoint parts: the 39 aliases of
	 * STRUCTURAL_METHOD_ALIASES_5_0_00, the 7 owned-MOC aliases, the 9 version probes, and 7
	 * further class probes (canvas info, drawables, moc, model, parameters, parameter type,
	 * parts): 39 + 7 + 9 + 7 = 62. The same split holds for every profile, so changing one set for
	 * a profile generally means changing its partner sets too.
	 */
	public static final Set<String> REQUIRED_ALIASES_5_0_00 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Equals REQUIRED_ALIASES_5_0_00 with every class probe, version probe and owned-MOC alias
	 * removed, leaving 39 getter aliases. Compared with COMMON_STRUCTURAL_ALIASES it lacks the six
	 * class probes and adds DRAWABLES_RENDER_ORDERS: 44 - 6 + 1 = 39.
	 */
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_0_00 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * The seven lifecycle aliases; every OWNED_MOC_METHOD_ALIASES set for all twenty profiles has
	 * these same seven members, and none of them appears in any structural set.
	 */
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_0_00 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	/**
	 * Same 62 members as REQUIRED_ALIASES_5_0_00 but built by its own Set.of call, so the two are
	 * equal by equals while being distinct objects; code that caches or compares lookup results
	 * should rely on equals.
	 */
	public static final Set<String> REQUIRED_ALIASES_5_0_01 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Same 39 members as STRUCTURAL_METHOD_ALIASES_5_0_00; each 5.0 and 5.1 profile keeps its own
	 * copy so one profile can be changed without touching the others.
	 */
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_0_01 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Same seven members as OWNED_MOC_METHOD_ALIASES_5_0_00, kept as a separate per-profile field
	 * like the other sets.
	 */
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_0_01 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_0_02 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_0_02 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_0_02 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_0_03 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_0_03 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_0_03 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_0_04 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_0_04 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_0_04 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_0_05 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_0_05 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_0_05 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	/**
	 * Last 5.0 profile; its required set still matches 5.0.00 member for member, including
	 * DRAWABLES_RENDER_ORDERS.
	 */
	public static final Set<String> REQUIRED_ALIASES_5_0_06 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_0_06 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_0_06 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	/**
	 * Although the profile moves to 5.1, this set has the same 62 members as the 5.0 required
	 * sets; the 5.1 family is told apart by its provider id alone.
	 */
	public static final Set<String> REQUIRED_ALIASES_5_1_00 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Same 39 members as the 5.0 structural sets, including DRAWABLES_RENDER_ORDERS and excluding
	 * every class probe.
	 */
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_1_00 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Same seven lifecycle aliases as every other profile.
	 */
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_1_00 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_1_01 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_1_01 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_1_01 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_1_02 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_1_02 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_1_02 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	/**
	 * Last profile with 62 required aliases; the next profile, 5.2.00, adds 18 (six deformer,
	 * seven glue, three drawable, two model aliases), giving 80.
	 */
	public static final Set<String> REQUIRED_ALIASES_5_1_03 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_1_03 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DRAWABLES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_1_03 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	/**
	 * Adds 18 aliases to the 62 of the 5.1 sets: the six deformer aliases, the seven glue aliases,
	 * DRAWABLES_PARAMETERS, DRAWABLES_PARAMETER_COUNTS, DRAWABLES_PARENT_DEFORMER_INDICES,
	 * MODEL_GET_DEFORMERS and MODEL_GET_GLUES, for 80 in all. It still includes
	 * DRAWABLES_RENDER_ORDERS.
	 */
	public static final Set<String> REQUIRED_ALIASES_5_2_00 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DEFORMERS_CLASS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			GLUES_CLASS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Holds 55 aliases: the 39 of the earlier structural sets plus 16 new getters, since the 18
	 * new required aliases include DEFORMERS_CLASS and GLUES_CLASS, which as class probes stay out
	 * of every structural set.
	 */
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_2_00 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Unchanged seven-member lifecycle set; the deformer and glue additions at 5.2.00 touch only
	 * the required and structural sets.
	 */
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_2_00 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_2_01 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DEFORMERS_CLASS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			GLUES_CLASS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_2_01 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_2_01 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_2_02 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DEFORMERS_CLASS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			GLUES_CLASS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_2_02 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_2_02 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	/**
	 * Last 5.2 profile; its 80 required aliases match the other 5.2 sets and still contain
	 * DRAWABLES_RENDER_ORDERS, which the 5.3 sets drop.
	 */
	public static final Set<String> REQUIRED_ALIASES_5_2_03 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DEFORMERS_CLASS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			GLUES_CLASS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_2_03 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_RENDER_ORDERS,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_2_03 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	/**
	 * Differs from the 5.2 required sets by adding DRAWABLES_BLEND_MODES, MODEL_GET_RENDER_ORDERS
	 * and PARAMETERS_GET_REPEATS and dropping DRAWABLES_RENDER_ORDERS, for 82 members. The
	 * four-part split still holds: 57 structural + 7 owned-MOC + 9 version probes + 9 other class
	 * probes = 82.
	 */
	public static final Set<String> REQUIRED_ALIASES_5_3_00 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DEFORMERS_CLASS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_BLEND_MODES,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			GLUES_CLASS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_GET_RENDER_ORDERS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_REPEATS,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Holds 57 aliases, the 55 of the 5.2 structural sets with the same three additions and one
	 * removal as the required set; all three new aliases are getters, so each lands in both the
	 * required and the structural set.
	 */
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_3_00 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_BLEND_MODES,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_GET_RENDER_ORDERS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_REPEATS,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Same seven lifecycle aliases; none of the 5.3 changes reach this group.
	 */
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_3_00 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_3_01 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DEFORMERS_CLASS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_BLEND_MODES,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			GLUES_CLASS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_GET_RENDER_ORDERS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_REPEATS,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_3_01 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_BLEND_MODES,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_GET_RENDER_ORDERS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_REPEATS,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_3_01 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_3_02 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DEFORMERS_CLASS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_BLEND_MODES,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			GLUES_CLASS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_GET_RENDER_ORDERS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_REPEATS,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_3_02 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_BLEND_MODES,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_GET_RENDER_ORDERS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_REPEATS,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_3_02 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	public static final Set<String> REQUIRED_ALIASES_5_3_03 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DEFORMERS_CLASS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_BLEND_MODES,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			GLUES_CLASS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_GET_RENDER_ORDERS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_REPEATS,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_3_03 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_BLEND_MODES,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_GET_RENDER_ORDERS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_REPEATS,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_3_03 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);
	/**
	 * Required set for the last supported profile, matching the other 5.3 required sets member for
	 * member.
	 */
	public static final Set<String> REQUIRED_ALIASES_5_3_04 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			CANVAS_INFO_CLASS,
			CORE_VERSION_CLASS,
			DEFORMERS_CLASS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_BLEND_MODES,
			DRAWABLES_CLASS,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GET_LATEST_MOC_VERSION,
			GET_MAJOR,
			GET_MINOR,
			GET_MOC_VERSION,
			GET_PATCH,
			GET_VERSION,
			GLUES_CLASS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			HAS_MOC_CONSISTENCY,
			LIVE2D_CORE_CLASS,
			MOC_CLASS,
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLASS,
			MODEL_CLOSE,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_GET_RENDER_ORDERS,
			MODEL_UPDATE,
			PARAMETERS_CLASS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_REPEATS,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_CLASS,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_CLASS,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Structural set for the last supported profile, matching the other 5.3 structural sets.
	 */
	public static final Set<String> STRUCTURAL_METHOD_ALIASES_5_3_04 = Set.of(
			CANVAS_GET_ORIGIN_IN_PIXELS,
			CANVAS_GET_PIXELS_PER_UNIT,
			CANVAS_GET_SIZE_IN_PIXELS,
			DEFORMERS_COUNT,
			DEFORMERS_IDS,
			DEFORMERS_PARAMETERS,
			DEFORMERS_PARAMETER_COUNTS,
			DEFORMERS_PARENT_DEFORMER_INDICES,
			DRAWABLES_BLEND_MODES,
			DRAWABLES_CONSTANT_FLAGS,
			DRAWABLES_COUNT,
			DRAWABLES_DRAW_ORDERS,
			DRAWABLES_DYNAMIC_FLAGS,
			DRAWABLES_IDS,
			DRAWABLES_INDEX_COUNTS,
			DRAWABLES_INDICES,
			DRAWABLES_MASKS,
			DRAWABLES_MASK_COUNTS,
			DRAWABLES_MULTIPLY_COLORS,
			DRAWABLES_OPACITIES,
			DRAWABLES_PARAMETERS,
			DRAWABLES_PARAMETER_COUNTS,
			DRAWABLES_PARENT_DEFORMER_INDICES,
			DRAWABLES_PARENT_PART_INDICES,
			DRAWABLES_SCREEN_COLORS,
			DRAWABLES_TEXTURE_INDICES,
			DRAWABLES_VERTEX_COUNTS,
			DRAWABLES_VERTEX_POSITIONS,
			DRAWABLES_VERTEX_UVS,
			GLUES_COUNT,
			GLUES_DRAWABLES_A,
			GLUES_DRAWABLES_B,
			GLUES_IDS,
			GLUES_PARAMETERS,
			GLUES_PARAMETER_COUNTS,
			MODEL_GET_CANVAS_INFO,
			MODEL_GET_DEFORMERS,
			MODEL_GET_DRAWABLES,
			MODEL_GET_GLUES,
			MODEL_GET_PARAMETERS,
			MODEL_GET_PARTS,
			MODEL_GET_RENDER_ORDERS,
			PARAMETERS_GET_COUNT,
			PARAMETERS_GET_DEFAULT_VALUES,
			PARAMETERS_GET_IDS,
			PARAMETERS_GET_KEY_COUNTS,
			PARAMETERS_GET_KEY_VALUES,
			PARAMETERS_GET_MAXIMUM_VALUES,
			PARAMETERS_GET_MINIMUM_VALUES,
			PARAMETERS_GET_REPEATS,
			PARAMETERS_GET_TYPES,
			PARAMETERS_GET_VALUES,
			PARAMETER_TYPE_GET_NUMBER,
			PARTS_COUNT,
			PARTS_IDS,
			PARTS_OPACITIES,
			PARTS_PARENT_PART_INDICES);
	/**
	 * Lifecycle set for the last supported profile, the same seven members as every other profile.
	 */
	public static final Set<String> OWNED_MOC_METHOD_ALIASES_5_3_04 = Set.of(
			MOC_CLOSE,
			MOC_GET_NATIVE_HANDLE,
			MOC_INSTANTIATE,
			MOC_INSTANTIATE_MODEL,
			MODEL_CLOSE,
			MODEL_GET_NATIVE_HANDLE,
			MODEL_UPDATE);

	/**
	 * Private and empty so the class cannot be instantiated; all of its state and behaviour is
	 * static.
	 */
	private CorePublicApiSelectorContract() {
	}

	/**
	 * Returns the required public-member aliases for {@code artifactProfile}, or an empty optional
	 * when the profile is not supported.
	 */
	public static Optional<Set<String>> requiredAliasesFor(final String artifactProfile) {
		// A null profile fails here with a NullPointerException whose message names the parameter,
		// rather than an unexplained one from the string switch, so null and unsupported input
		// stay distinguishable: null throws, while an unknown string returns empty.
		Objects.requireNonNull(artifactProfile, "artifactProfile");
		// The string switch matches by exact, case-sensitive equality, so near misses such as
		// "5.0.0", "5.00.00" or " 5.0.00" with a leading space all fall to the default branch and
		// give an empty result.
		return switch (artifactProfile) {
			// Wraps the shared static set itself, so every call for the same profile returns the
			// same instance; because it comes from Set.of, a caller calling add or remove on it
			// gets UnsupportedOperationException instead of changing the table.
			case ARTIFACT_PROFILE_5_0_00 -> Optional.of(REQUIRED_ALIASES_5_0_00);
			case ARTIFACT_PROFILE_5_0_01 -> Optional.of(REQUIRED_ALIASES_5_0_01);
			case ARTIFACT_PROFILE_5_0_02 -> Optional.of(REQUIRED_ALIASES_5_0_02);
			case ARTIFACT_PROFILE_5_0_03 -> Optional.of(REQUIRED_ALIASES_5_0_03);
			case ARTIFACT_PROFILE_5_0_04 -> Optional.of(REQUIRED_ALIASES_5_0_04);
			case ARTIFACT_PROFILE_5_0_05 -> Optional.of(REQUIRED_ALIASES_5_0_05);
			case ARTIFACT_PROFILE_5_0_06 -> Optional.of(REQUIRED_ALIASES_5_0_06);
			case ARTIFACT_PROFILE_5_1_00 -> Optional.of(REQUIRED_ALIASES_5_1_00);
			case ARTIFACT_PROFILE_5_1_01 -> Optional.of(REQUIRED_ALIASES_5_1_01);
			case ARTIFACT_PROFILE_5_1_02 -> Optional.of(REQUIRED_ALIASES_5_1_02);
			case ARTIFACT_PROFILE_5_1_03 -> Optional.of(REQUIRED_ALIASES_5_1_03);
			case ARTIFACT_PROFILE_5_2_00 -> Optional.of(REQUIRED_ALIASES_5_2_00);
			case ARTIFACT_PROFILE_5_2_01 -> Optional.of(REQUIRED_ALIASES_5_2_01);
			case ARTIFACT_PROFILE_5_2_02 -> Optional.of(REQUIRED_ALIASES_5_2_02);
			case ARTIFACT_PROFILE_5_2_03 -> Optional.of(REQUIRED_ALIASES_5_2_03);
			case ARTIFACT_PROFILE_5_3_00 -> Optional.of(REQUIRED_ALIASES_5_3_00);
			case ARTIFACT_PROFILE_5_3_01 -> Optional.of(REQUIRED_ALIASES_5_3_01);
			case ARTIFACT_PROFILE_5_3_02 -> Optional.of(REQUIRED_ALIASES_5_3_02);
			case ARTIFACT_PROFILE_5_3_03 -> Optional.of(REQUIRED_ALIASES_5_3_03);
			case ARTIFACT_PROFILE_5_3_04 -> Optional.of(REQUIRED_ALIASES_5_3_04);
			// Any string not among the twenty profile constants yields an empty Optional, so
			// callers must handle empty to detect unsupported profiles; this branch does not
			// consult SUPPORTED_ARTIFACT_PROFILES.
			default -> Optional.empty();
		};
	}

	/**
	 * Returns the capability ids for {@code artifactProfile}, or an empty optional for unsupported
	 * artifact profiles.
	 */
	public static Optional<Set<String>> capabilityIdsFor(final String artifactProfile) {
		// Rejects null with a named message before the switch, the same guard as the other
		// lookups.
		Objects.requireNonNull(artifactProfile, "artifactProfile");
		return switch (artifactProfile) {
			// Builds a fresh one-element Set.of on each call; for every profile from 5.0.00
			// through 5.1.03 the content is only the owned-MOC read id, so those callers never see
			// the second capability id.
			case ARTIFACT_PROFILE_5_0_00 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			case ARTIFACT_PROFILE_5_0_01 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			case ARTIFACT_PROFILE_5_0_02 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			case ARTIFACT_PROFILE_5_0_03 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			case ARTIFACT_PROFILE_5_0_04 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			case ARTIFACT_PROFILE_5_0_05 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			case ARTIFACT_PROFILE_5_0_06 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			case ARTIFACT_PROFILE_5_1_00 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			case ARTIFACT_PROFILE_5_1_01 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			case ARTIFACT_PROFILE_5_1_02 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			case ARTIFACT_PROFILE_5_1_03 -> Optional.of(Set.of("cubism.core.owned-moc.read"));
			// From 5.2.00 through 5.3.04 the result holds both ids, equal by equals to
			// CAPABILITY_IDS but a new object each call. This switch from one id to two falls at
			// the same profile where the required sets gain the deformer and glue groups.
			case ARTIFACT_PROFILE_5_2_00 -> Optional.of(Set.of("cubism.core.owned-moc.read", "cubism.geometry.read"));
			case ARTIFACT_PROFILE_5_2_01 -> Optional.of(Set.of("cubism.core.owned-moc.read", "cubism.geometry.read"));
			case ARTIFACT_PROFILE_5_2_02 -> Optional.of(Set.of("cubism.core.owned-moc.read", "cubism.geometry.read"));
			case ARTIFACT_PROFILE_5_2_03 -> Optional.of(Set.of("cubism.core.owned-moc.read", "cubism.geometry.read"));
			case ARTIFACT_PROFILE_5_3_00 -> Optional.of(Set.of("cubism.core.owned-moc.read", "cubism.geometry.read"));
			case ARTIFACT_PROFILE_5_3_01 -> Optional.of(Set.of("cubism.core.owned-moc.read", "cubism.geometry.read"));
			case ARTIFACT_PROFILE_5_3_02 -> Optional.of(Set.of("cubism.core.owned-moc.read", "cubism.geometry.read"));
			case ARTIFACT_PROFILE_5_3_03 -> Optional.of(Set.of("cubism.core.owned-moc.read", "cubism.geometry.read"));
			case ARTIFACT_PROFILE_5_3_04 -> Optional.of(Set.of("cubism.core.owned-moc.read", "cubism.geometry.read"));
			// Unsupported profiles get an empty Optional, not an empty set, so callers can tell an
			// unknown profile apart from one that lists no capabilities.
			default -> Optional.empty();
		};
	}

	/**
	 * Returns the structural selector aliases for {@code artifactProfile}. These aliases omit the
	 * class probes and keep the selected function members.
	 */
	public static Optional<Set<String>> structuralMethodAliasesFor(final String artifactProfile) {
		// Rejects null before matching, as the other lookups do, so a missing profile fails fast
		// rather than looking unsupported.
		Objects.requireNonNull(artifactProfile, "artifactProfile");
		return switch (artifactProfile) {
			// Returns the shared immutable 39-element set for 5.0.00; the sizes by family are 39
			// for 5.0 and 5.1, 55 for 5.2 and 57 for 5.3. Each returned set is a subset of the set
			// requiredAliasesFor returns for the same profile.
			case ARTIFACT_PROFILE_5_0_00 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_0_00);
			case ARTIFACT_PROFILE_5_0_01 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_0_01);
			case ARTIFACT_PROFILE_5_0_02 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_0_02);
			case ARTIFACT_PROFILE_5_0_03 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_0_03);
			case ARTIFACT_PROFILE_5_0_04 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_0_04);
			case ARTIFACT_PROFILE_5_0_05 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_0_05);
			case ARTIFACT_PROFILE_5_0_06 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_0_06);
			case ARTIFACT_PROFILE_5_1_00 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_1_00);
			case ARTIFACT_PROFILE_5_1_01 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_1_01);
			case ARTIFACT_PROFILE_5_1_02 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_1_02);
			case ARTIFACT_PROFILE_5_1_03 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_1_03);
			case ARTIFACT_PROFILE_5_2_00 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_2_00);
			case ARTIFACT_PROFILE_5_2_01 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_2_01);
			case ARTIFACT_PROFILE_5_2_02 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_2_02);
			case ARTIFACT_PROFILE_5_2_03 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_2_03);
			case ARTIFACT_PROFILE_5_3_00 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_3_00);
			case ARTIFACT_PROFILE_5_3_01 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_3_01);
			case ARTIFACT_PROFILE_5_3_02 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_3_02);
			case ARTIFACT_PROFILE_5_3_03 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_3_03);
			case ARTIFACT_PROFILE_5_3_04 -> Optional.of(STRUCTURAL_METHOD_ALIASES_5_3_04);
			// An unmatched profile string gives an empty Optional, consistent with the other
			// lookups.
			default -> Optional.empty();
		};
	}

	/**
	 * Returns the owned-MOC lifecycle member aliases (instantiate, update, native handle, close) for
	 * {@code artifactProfile}.
	 */
	public static Optional<Set<String>> ownedMocMethodAliasesFor(final String artifactProfile) {
		// Null is rejected here with the parameter name, before any switch evaluation.
		Objects.requireNonNull(artifactProfile, "artifactProfile");
		return switch (artifactProfile) {
			// Every case returns a distinct field, but all twenty fields hold the same seven
			// lifecycle aliases, so results for different supported profiles are equal by equals.
			case ARTIFACT_PROFILE_5_0_00 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_0_00);
			case ARTIFACT_PROFILE_5_0_01 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_0_01);
			case ARTIFACT_PROFILE_5_0_02 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_0_02);
			case ARTIFACT_PROFILE_5_0_03 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_0_03);
			case ARTIFACT_PROFILE_5_0_04 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_0_04);
			case ARTIFACT_PROFILE_5_0_05 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_0_05);
			case ARTIFACT_PROFILE_5_0_06 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_0_06);
			case ARTIFACT_PROFILE_5_1_00 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_1_00);
			case ARTIFACT_PROFILE_5_1_01 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_1_01);
			case ARTIFACT_PROFILE_5_1_02 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_1_02);
			case ARTIFACT_PROFILE_5_1_03 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_1_03);
			case ARTIFACT_PROFILE_5_2_00 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_2_00);
			case ARTIFACT_PROFILE_5_2_01 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_2_01);
			case ARTIFACT_PROFILE_5_2_02 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_2_02);
			case ARTIFACT_PROFILE_5_2_03 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_2_03);
			case ARTIFACT_PROFILE_5_3_00 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_3_00);
			case ARTIFACT_PROFILE_5_3_01 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_3_01);
			case ARTIFACT_PROFILE_5_3_02 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_3_02);
			case ARTIFACT_PROFILE_5_3_03 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_3_03);
			case ARTIFACT_PROFILE_5_3_04 -> Optional.of(OWNED_MOC_METHOD_ALIASES_5_3_04);
			// Unsupported profiles give an empty Optional even though the lifecycle set is the
			// same for every supported profile.
			default -> Optional.empty();
		};
	}

	/** Returns the selector provider id for {@code artifactProfile}. */
	public static Optional<String> providerIdFor(final String artifactProfile) {
		// Null is rejected with a named exception, matching the other four lookups.
		Objects.requireNonNull(artifactProfile, "artifactProfile");
		return switch (artifactProfile) {
			// The id is the fixed prefix "cubism-core-public-" followed by the profile string,
			// written out as a literal for each case rather than built from the constant; for
			// example "5.0.00" gives "cubism-core-public-5.0.00". Changing a profile constant's
			// value therefore also needs its matching literal edited here, or the id and profile
			// would disagree.
			case ARTIFACT_PROFILE_5_0_00 -> Optional.of("cubism-core-public-5.0.00");
			case ARTIFACT_PROFILE_5_0_01 -> Optional.of("cubism-core-public-5.0.01");
			case ARTIFACT_PROFILE_5_0_02 -> Optional.of("cubism-core-public-5.0.02");
			case ARTIFACT_PROFILE_5_0_03 -> Optional.of("cubism-core-public-5.0.03");
			case ARTIFACT_PROFILE_5_0_04 -> Optional.of("cubism-core-public-5.0.04");
			case ARTIFACT_PROFILE_5_0_05 -> Optional.of("cubism-core-public-5.0.05");
			case ARTIFACT_PROFILE_5_0_06 -> Optional.of("cubism-core-public-5.0.06");
			case ARTIFACT_PROFILE_5_1_00 -> Optional.of("cubism-core-public-5.1.00");
			case ARTIFACT_PROFILE_5_1_01 -> Optional.of("cubism-core-public-5.1.01");
			case ARTIFACT_PROFILE_5_1_02 -> Optional.of("cubism-core-public-5.1.02");
			case ARTIFACT_PROFILE_5_1_03 -> Optional.of("cubism-core-public-5.1.03");
			case ARTIFACT_PROFILE_5_2_00 -> Optional.of("cubism-core-public-5.2.00");
			case ARTIFACT_PROFILE_5_2_01 -> Optional.of("cubism-core-public-5.2.01");
			case ARTIFACT_PROFILE_5_2_02 -> Optional.of("cubism-core-public-5.2.02");
			case ARTIFACT_PROFILE_5_2_03 -> Optional.of("cubism-core-public-5.2.03");
			case ARTIFACT_PROFILE_5_3_00 -> Optional.of("cubism-core-public-5.3.00");
			case ARTIFACT_PROFILE_5_3_01 -> Optional.of("cubism-core-public-5.3.01");
			case ARTIFACT_PROFILE_5_3_02 -> Optional.of("cubism-core-public-5.3.02");
			case ARTIFACT_PROFILE_5_3_03 -> Optional.of("cubism-core-public-5.3.03");
			// The last supported profile, "5.3.04", maps to "cubism-core-public-5.3.04" by the
			// same prefix-plus-profile pattern.
			case ARTIFACT_PROFILE_5_3_04 -> Optional.of("cubism-core-public-5.3.04");
			// Any other profile string gives an empty Optional, so no provider id is invented for
			// unknown profiles.
			default -> Optional.empty();
		};
	}
}
