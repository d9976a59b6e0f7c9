/*
 * Flattens art mesh, warp and rotation authoring snapshots into lists of small immutable maps,
 * each tagged with a "kind", and builds a JSON-schema oneOf describing those row kinds. Each
 * projection method first adds the rows from McpKeyformWritePlan.eligibility, then appends source
 * data, axes, cells and forms in a fixed order through a Rows accumulator capped at MAX_ROWS. Size
 * limits throw BudgetExceeded, so an oversize snapshot yields an exception rather than a partial
 * list.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.OrdinaryKeyformWriteSupport;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpAuthoringProjection {
    /**
     * Rows.add rejects the 100,001st row, and points checks the same figure before adding a batch.
     */
    static final int MAX_ROWS = 100_000;
    private McpAuthoringProjection() {}
    /**
     * Order is eligibility, source positions, source UVs, triangles, axes, cells, each form header
     * followed by its points, then morph keys. Triangles are read in strides of three, so list
     * offsets 6, 7 and 8 become the triangle with index 2. Source points pass an empty formGuid,
     * so their rows carry no formGuid field.
     */
    static List<Map<String,Object>> mesh(ArtMeshAuthoringSnapshot s){Rows r=new Rows();McpKeyformWritePlan.eligibility(s).forEach(r::add);points(r,"source_position","",s.sourceGeometry().positions());points(r,"source_uv","",s.sourceGeometry().uvs());List<Integer> t=s.sourceGeometry().triangleIndices();for(int i=0;i<t.size();i+=3)r.add(Map.of("kind","source_triangle","index",i/3,"a",t.get(i),"b",t.get(i+1),"c",t.get(i+2)));for(var a:s.axes())r.add(axis(a.parameterGuid(),a.parameterId().value(),a.minimum(),a.defaultValue(),a.maximum(),a.keys()));for(var c:s.cells())r.add(cell(c.formGuid(),c.coordinates().stream().map(x->coordinate(x.parameterGuid(),x.value())).toList()));
        // A LinkedHashMap replaces Map.of here because an absent opacity or keyValue becomes null,
        // which Map.of rejects; the map is then wrapped unmodifiable.
        for(var f:s.forms()){var m=new java.util.LinkedHashMap<String,Object>();m.put("kind","mesh_form");m.put("formGuid",f.formGuid());m.put("drawOrder",f.drawOrder());m.put("pointCount",f.positions().size());m.put("opacity",f.opacity().orElse(null));r.add(Collections.unmodifiableMap(m));points(r,"form_point",f.formGuid(),f.positions());}for(var m:s.morphKeys()){var row=new java.util.LinkedHashMap<String,Object>();row.put("kind","morph_key");row.put("parameterGuid",m.parameterGuid());row.put("formGuid",m.formGuid());row.put("keyValue",m.keyValue().orElse(null));r.add(Collections.unmodifiableMap(row));}return r.finish();}
    /**
     * Same layout as mesh, with one warp_grid row in place of source geometry; pointCount is the
     * control-point count and no field can be null, so Map.of suffices.
     */
    static List<Map<String,Object>> warp(WarpAuthoringSnapshot s){Rows r=new Rows();McpKeyformWritePlan.eligibility(s).forEach(r::add);r.add(Map.of("kind","warp_grid","rows",s.rows(),"columns",s.columns(),"quadTransform",s.quadTransform()));for(var a:s.axes())r.add(axis(a.parameterGuid(),a.parameterId().value(),a.minimum(),a.defaultValue(),a.maximum(),a.keys()));for(var c:s.cells())r.add(cell(c.formGuid(),c.coordinates().stream().map(x->coordinate(x.parameterGuid(),x.value())).toList()));for(var f:s.forms()){r.add(Map.of("kind","warp_form","formGuid",f.formGuid(),"pointCount",f.controlPoints().size()));points(r,"form_point",f.formGuid(),f.controlPoints());}return r.finish();}
    /**
     * Each rotation form becomes one row holding its whole transform value; no point rows are
     * emitted, so only the Rows cap limits this output.
     */
    static List<Map<String,Object>> rotation(RotationAuthoringSnapshot s){Rows r=new Rows();McpKeyformWritePlan.eligibility(s).forEach(r::add);r.add(Map.of("kind","rotation_source","baseAngle",s.baseAngle()));for(var a:s.axes())r.add(axis(a.parameterGuid(),a.parameterId().value(),a.minimum(),a.defaultValue(),a.maximum(),a.keys()));for(var c:s.cells())r.add(cell(c.formGuid(),c.coordinates().stream().map(x->coordinate(x.parameterGuid(),x.value())).toList()));for(var f:s.forms()){var v=f.value();r.add(Map.of("kind","rotation_form","formGuid",f.formGuid(),"angle",v.angle(),"originX",v.originX(),"originY",v.originY(),"scale",v.scale(),"reflectedX",v.reflectedX(),"reflectedY",v.reflectedY()));}return r.finish();}
    /**
     * More than 4096 keys throws, the same bound the schema gives keys as maxItems.
     */
    private static Map<String,Object> axis(String g,String id,float min,float def,float max,List<Float>k){if(k.size()>4096)throw new BudgetExceeded("Axis key budget exceeded");return Map.of("kind","axis","parameterGuid",g,"parameterId",id,"minimum",min,"defaultValue",def,"maximum",max,"keys",k);}private static Map<String,Object> coordinate(String g,float v){return Map.of("parameterGuid",g,"value",v);}
    /**
     * cell allows at most 64 coordinates, matching the schema. points checks the whole batch
     * before adding any, in long so the sum cannot wrap: with 99,990 rows present, 20 points give
     * 100,010 and throw at once.
     */
    private static Map<String,Object> cell(String g,List<Map<String,Object>> c){if(c.size()>64)throw new BudgetExceeded("Cell axis budget exceeded");return Map.of("kind","cell","formGuid",g,"coordinates",c);}private static void points(Rows r,String k,String f,List<Point2>p){if((long)r.values.size()+p.size()>100_000)throw new BudgetExceeded("Snapshot row budget exceeded");for(int i=0;i<p.size();i++){var v=p.get(i);if(f.isEmpty())r.add(Map.of("kind",k,"index",i,"x",v.x(),"y",v.y()));else r.add(Map.of("kind",k,"formGuid",f,"index",i,"x",v.x(),"y",v.y()));}}
    /**
     * add checks before appending, so the list never exceeds MAX_ROWS; finish returns an immutable
     * copy. BudgetExceeded subclasses IllegalArgumentException, so handlers for that type also
     * catch budget failures.
     */
    private static final class Rows{final ArrayList<Map<String,Object>>values=new ArrayList<>();void add(Map<String,Object>v){if(values.size()>=MAX_ROWS)throw new BudgetExceeded("Snapshot row budget exceeded");values.add(v);}List<Map<String,Object>>finish(){return List.copyOf(values);}}static final class BudgetExceeded extends IllegalArgumentException{BudgetExceeded(String m){super(m);}}
    /**
     * Each alternative pins kind with a const so a validator can select it by kind.
     * operationSelectors gets one tri-state property per OrdinaryKeyformWriteSupport.Operation
     * constant and forbids others, so a new constant changes the schema without edits here. row
     * copies the fields and sets kind last, overriding any kind already present.
     */
    static Map<String,Object> rowSchema(){var alternatives=new ArrayList<Map<String,Object>>();for(String k:List.of("source_position","source_uv"))alternatives.add(row(k,Map.of("index",McpSchemas.nonNegativeInteger(),"x",McpSchemas.numberSchema(),"y",McpSchemas.numberSchema())));alternatives.add(row("source_triangle",Map.of("index",McpSchemas.nonNegativeInteger(),"a",McpSchemas.nonNegativeInteger(),"b",McpSchemas.nonNegativeInteger(),"c",McpSchemas.nonNegativeInteger())));alternatives.add(row("form_point",Map.of("formGuid",McpSchemas.id(),"index",McpSchemas.nonNegativeInteger(),"x",McpSchemas.numberSchema(),"y",McpSchemas.numberSchema())));alternatives.add(row("axis",Map.of("parameterGuid",McpSchemas.id(),"parameterId",McpSchemas.id(),"minimum",McpSchemas.numberSchema(),"defaultValue",McpSchemas.numberSchema(),"maximum",McpSchemas.numberSchema(),"keys",Map.of("type","array","maxItems",4096,"items",McpSchemas.numberSchema()))));alternatives.add(row("cell",Map.of("formGuid",McpSchemas.id(),"coordinates",Map.of("type","array","maxItems",64,"items",McpSchemas.object(Map.of("parameterGuid",McpSchemas.id(),"value",McpSchemas.numberSchema()))))));var supportFields=new LinkedHashMap<String,Object>();supportFields.put("hostVersion",Map.of("type","string"));for(String k:List.of("reviewedHost","writerSelectors","historySelectors","transactionCoordinator","writePermission"))supportFields.put(k,Map.of("enum",List.of("UNKNOWN","PRESENT","ABSENT")));var operations=new LinkedHashMap<String,Object>();for(var operation:OrdinaryKeyformWriteSupport.Operation.values())operations.put(operation.name(),Map.of("enum",List.of("UNKNOWN","PRESENT","ABSENT")));supportFields.put("operationSelectors",Map.of("type","object","properties",operations,"additionalProperties",false));alternatives.add(row("ordinary_write_support",supportFields));alternatives.add(row("ordinary_write_eligibility",Map.of("formGuid",McpSchemas.id(),"snapshotEligible",Map.of("type","boolean"),"reason",Map.of("enum",List.of("INDEPENDENT_NON_DEFAULT_ORDINARY","DEFAULT_FORM","MORPH_REFERENCED_FORM","NO_ORDINARY_CELL","SHARED_FORM","MISSING_DEFAULT_KEY_OR_AMBIGUOUS_AXIS","DUPLICATE_CELL_TUPLE","MISSING_EXACT_DEFAULT_CELL","SHARED_OR_MORPH_DEFAULT_FORM")),"hostWriteAdmission",Map.of("const","UNPROVEN"))));alternatives.add(row("mesh_form",Map.of("formGuid",McpSchemas.id(),"drawOrder",Map.of("type","integer"),"pointCount",McpSchemas.nonNegativeInteger(),"opacity",Map.of("type",List.of("number","null")))));alternatives.add(row("warp_form",Map.of("formGuid",McpSchemas.id(),"pointCount",McpSchemas.nonNegativeInteger())));alternatives.add(row("warp_grid",Map.of("rows",McpSchemas.nonNegativeInteger(),"columns",McpSchemas.nonNegativeInteger(),"quadTransform",Map.of("type","boolean"))));alternatives.add(row("rotation_source",Map.of("baseAngle",McpSchemas.numberSchema())));alternatives.add(row("rotation_form",Map.of("formGuid",McpSchemas.id(),"angle",McpSchemas.numberSchema(),"originX",McpSchemas.numberSchema(),"originY",McpSchemas.numberSchema(),"scale",McpSchemas.numberSchema(),"reflectedX",Map.of("type","boolean"),"reflectedY",Map.of("type","boolean"))));alternatives.add(row("morph_key",Map.of("parameterGuid",McpSchemas.id(),"formGuid",McpSchemas.id(),"keyValue",Map.of("type",List.of("number","null")))));return Map.of("oneOf",alternatives);}private static Map<String,Object>row(String kind,Map<String,Object>fields){var result=new java.util.LinkedHashMap<>(fields);result.put("kind",Map.of("const",kind));return McpSchemas.object(result);}
}
