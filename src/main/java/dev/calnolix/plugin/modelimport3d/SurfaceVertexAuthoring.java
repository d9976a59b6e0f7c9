/*
 * Turns decoded GLB surfaces into Cubism art meshes whose vertices are posed directly at every
 * 45-degree yaw and pitch key. Preparation checks the request and compiles geometry and image
 * plans. It then picks an interpolation density for each mesh from its projected radius, enforces
 * cache budgets and precomputes an 81-entry draw-order table. apply runs assemble inside one
 * authoring transaction, which builds parts, meshes, textures, a roll deformer, both rotation
 * parameters and every keyform. After each step it re-reads the model and throws if a snapshot
 * differs from what was written. Prepared carries data from preparation to assembly, and Created
 * reports what was built.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterBindingPointId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformDrawOrder;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformPositions;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.ModelImageBinding;
import dev.calnolix.sdk.cubism.model.ParameterBindingPoint;
import dev.calnolix.sdk.cubism.model.ParameterBindingTarget;
import dev.calnolix.sdk.cubism.model.ParameterDefinition;
import dev.calnolix.sdk.cubism.model.ParameterInterpolation;
import dev.calnolix.sdk.cubism.model.ParameterType;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

final class SurfaceVertexAuthoring {
    private SurfaceVertexAuthoring() {}
    /**
     * Nine keys 45 degrees apart; 0 sits at index 4, so the neutral pose is entry 4*9+4 = 40 of
     * any yaw-major 9x9 table.
     */
    static final List<Float> KEYS = List.of(-180f,-135f,-90f,-45f,0f,45f,90f,135f,180f);
    /**
     * Insert counts from 0 up to this one are tried on each axis, and this count also sets the
     * default error allowance.
     */
    static final ParameterInterpolation INTERPOLATION = new ParameterInterpolation(ParameterInterpolation.Method.ELLIPSE, 3, 1.0f);
    /**
     * Cap on the sum over all meshes of sampled grid size times vertex count.
     */
    static final long MAX_CACHE_SLOTS = 64_000_000L;
    /**
     * orders holds 81 yaw-major rank lists with one rank per mesh; sampling has one entry per
     * geometry mesh, in mesh order.
     */
    record Prepared(SurfaceImport.Request request, SurfaceVertexPlan.Plan geometry, SurfaceWarpImagePlan.Plan images, List<List<Integer>> orders, double interpolationErrorBoundPixels, List<Sampling> sampling) { public Prepared{sampling=List.copyOf(sampling);} }
    /**
     * Insert counts for each axis, the number of sampled poses they give and the summed chord
     * error they allow.
     */
    record Sampling(ParameterInterpolation yaw, ParameterInterpolation pitch, long grid, double errorBoundPixels) {}
    // arc sagitta between two 45-degree keys split into (inserts + 1) segments
    static double chordError(double radius,int inserts){return radius*(1.0-Math.cos(Math.toRadians((45.0/(inserts+1))/2.0)));}
    /**
     * Tries every pair of yaw and pitch insert counts. It keeps pairs whose two chord errors plus
     * 0.01 px fit the budget, and picks the fewest sampled poses, breaking ties by the smaller
     * error. grid is (9+8*yaw)*(9+8*pitch): no inserts give 81, three on both give 1089. Radius
     * 200 gives about 15.2, 3.84, 1.71 and 0.96 px for 0 to 3 inserts, so a 1 px budget throws. A
     * zero radius always yields 81, since the budget is at least 0.01.
     */
    static Sampling sampling(double radius,double maximumError){if(!Double.isFinite(radius)||radius<0||!Double.isFinite(maximumError)||maximumError<0.01)throw new IllegalArgumentException("invalid interpolation sampling budget");Sampling best=null;for(int yaw=0;yaw<=INTERPOLATION.insertPointCount();yaw++)for(int pitch=0;pitch<=INTERPOLATION.insertPointCount();pitch++){double error=chordError(radius,yaw)+chordError(radius,pitch)+0.01;if(error>maximumError)continue;long grid=((long)KEYS.size()+(long)(KEYS.size()-1)*yaw)*((long)KEYS.size()+(long)(KEYS.size()-1)*pitch);if(best==null||grid<best.grid()||grid==best.grid()&&error<best.errorBoundPixels())best=new Sampling(new ParameterInterpolation(ParameterInterpolation.Method.ELLIPSE,yaw,1.0f),new ParameterInterpolation(ParameterInterpolation.Method.ELLIPSE,pitch,1.0f),grid,error);}if(best==null)throw new IllegalArgumentException("direct joint interpolation sampling budget exceeded");return best;}
    /**
     * Lists are copied; banks are the snapshots assemble verified, one per mesh in meshes order.
     */
    record Created(PartId partId, DeformerId rollId, List<ArtMeshId> meshes, List<ModelImageBinding> images, List<ArtMeshAuthoringSnapshot> banks) {public Created{meshes=List.copyOf(meshes);images=List.copyOf(images);banks=List.copyOf(banks);}}
    /**
     * Fits a camera to a 512 by 512 frame from the read surfaces and swaps only the request's
     * camera before taking the decoded path.
     */
    static Prepared prepareFramed(byte[] bytes,SurfaceImport.Request request,int maximumMeshes)throws IOException{List<GlbSurfaceReader.Surface> sources=GlbSurfaceReader.read(bytes);SurfaceProjection.Camera camera=SurfaceAutoCamera.fit(sources,512,512,400);return prepareDecoded(sources,new SurfaceImport.Request(request.name(),request.yaw(),request.pitch(),camera,request.yawLimit(),request.pitchLimit(),request.maxProjectedVertices(),request.roll(),request.labels()),maximumMeshes);}
    /**
     * Both limits must be exactly 180 and a roll present, because the pose tables cover the full
     * -180..180 key range; double-sided sources are refused.
     */
    static Prepared prepareDecoded(List<GlbSurfaceReader.Surface> sources,SurfaceImport.Request request,int maximumMeshes)throws IOException{if(request.roll().isEmpty()||request.yawLimit()!=180||request.pitchLimit()!=180)throw new IllegalArgumentException("direct projection requires XYZ full circle");if(sources.stream().anyMatch(GlbSurfaceReader.Surface::doubleSided))throw new IllegalArgumentException("direct partition projection requires source front-face culling");SurfaceVertexPlan.Plan geometry=SurfaceVertexPlan.compile(sources,maximumMeshes);return prepareGeometry(request,geometry,SurfaceWarpImagePlan.compileVertex(geometry,request.camera()));}
    /**
     * Same checks as prepareDecoded. The editable compile may rework the plan built with
     * originalMeshes under maximumEditableMeshes, so its returned geometry, not the first plan,
     * goes on with its images.
     */
    static Prepared prepareEditableDecoded(List<GlbSurfaceReader.Surface> sources,SurfaceImport.Request request,int originalMeshes,int maximumEditableMeshes)throws IOException{if(request.roll().isEmpty()||request.yawLimit()!=180||request.pitchLimit()!=180)throw new IllegalArgumentException("editable direct projection requires XYZ full circle");if(sources.stream().anyMatch(GlbSurfaceReader.Surface::doubleSided))throw new IllegalArgumentException("editable direct projection requires source front-face culling");SurfaceWarpImagePlan.EditableVertex editable=SurfaceWarpImagePlan.compileEditableVertex(SurfaceVertexPlan.compile(sources,originalMeshes),request.camera(),maximumEditableMeshes);return prepareGeometry(request,editable.geometry(),editable.images());}
    /**
     * Largest pivot-to-vertex distance scaled to pixels, used as the radius for chord error
     * bounds; a mesh without positions gives 0.
     */
    static double projectedRadius(SurfaceVertexPlan.Mesh mesh,SurfaceProjection.Camera camera){double radius=0;var pivot=camera.pivot();for(var v:mesh.positions())radius=Math.max(radius,camera.scale()*Math.sqrt(Math.pow(v.x()-pivot.x(),2)+Math.pow(v.y()-pivot.y(),2)+Math.pow(v.z()-pivot.z(),2)));return radius;}
    /**
     * The default allowance is twice the widest mesh's chord error at the INTERPOLATION insert
     * count, plus 0.01. That mesh then gets exactly that count on both axes, while smaller meshes
     * may use fewer. The checked overload rejects allowances above 5 px, which at three inserts
     * happens once the widest radius passes about 518 px.
     */
    private static Prepared prepareGeometry(SurfaceImport.Request request,SurfaceVertexPlan.Plan geometry,SurfaceWarpImagePlan.Plan images){double radius=geometry.meshes().stream().mapToDouble(m->projectedRadius(m,request.camera())).max().orElse(0);return prepareGeometry(request,geometry,images,2*chordError(radius,INTERPOLATION.insertPointCount())+0.01);}
    /**
     * Each mesh's grid times vertex count may not pass 32,000,000, and its vertex count may not
     * pass 25,000. Totals use exact arithmetic, so overflow throws ArithmeticException. Centers
     * average positions over the index list, so a shared vertex counts once per use. For each
     * yaw-major pose the centers are sorted by projected depth, largest first with ties broken by
     * mesh index. Ranks then spread evenly over 0..1000: three meshes get 0, 500 and 1000, and a
     * lone mesh gets 500.
     */
    static Prepared prepareGeometry(SurfaceImport.Request request,SurfaceVertexPlan.Plan geometry,SurfaceWarpImagePlan.Plan images,double maximumInterpolationErrorPixels){if(!Double.isFinite(maximumInterpolationErrorPixels)||maximumInterpolationErrorPixels<0.01||maximumInterpolationErrorPixels>5.0)throw new IllegalArgumentException("invalid combined interpolation allowance");var radii=new java.util.ArrayList<Double>();var camera=request.camera();for(var mesh:geometry.meshes())radii.add(projectedRadius(mesh,camera));var sampling=radii.stream().map(r->sampling(r,maximumInterpolationErrorPixels)).toList();double error=sampling.stream().mapToDouble(Sampling::errorBoundPixels).max().orElse(0.01);long cacheSlots=0;for(int i=0;i<geometry.meshes().size();i++){var source=geometry.meshes().get(i);long slots=source.positions().size(),grid=sampling.get(i).grid();cacheSlots=Math.addExact(cacheSlots,Math.multiplyExact(grid,slots));if(grid*slots>32_000_000L||80L*slots>2_000_000L)throw new IllegalArgumentException("direct mesh interpolation/batch budget exceeded");}if(cacheSlots>MAX_CACHE_SLOTS||geometry.repeatedSlots()*KEYS.size()*KEYS.size()>Math.min(6_000_000L,request.maxProjectedVertices()))throw new IllegalArgumentException("direct source/cache serialization budget exceeded");var centers=new java.util.ArrayList<SurfaceProjection.Vertex>();for(var mesh:geometry.meshes()){double x=0,y=0,z=0;for(int slot:mesh.indices()){var v=mesh.positions().get(slot);x+=v.x();y+=v.y();z+=v.z();}int n=mesh.indices().size();centers.add(new SurfaceProjection.Vertex(x/n,y/n,z/n));}var orders=new java.util.ArrayList<List<Integer>>();for(float yaw:KEYS)for(float pitch:KEYS){var depths=SurfaceProjection.project(centers,camera,new SurfaceProjection.Pose(yaw,pitch)).depths();var sorted=new java.util.ArrayList<Integer>();for(int i=0;i<centers.size();i++)sorted.add(i);sorted.sort(java.util.Comparator.comparingDouble((Integer i)->depths.get(i)).reversed().thenComparingInt(Integer::intValue));var ranks=new java.util.ArrayList<Integer>(java.util.Collections.nCopies(centers.size(),0));for(int i=0;i<sorted.size();i++)ranks.set(sorted.get(i),sorted.size()==1?500:(int)Math.round(1000.0*i/(sorted.size()-1)));orders.add(List.copyOf(ranks));}return new Prepared(request,geometry,images,List.copyOf(orders),error,sampling);}
    /**
     * assemble runs inside the transaction on whatever model the supplier yields at that moment.
     */
    static AuthoringTransactionResult<Created> apply(Prepared prepared,Supplier<CubismModel> current,AuthoringTransactionService transactions){return transactions.execute(AuthoringTransactionOptions.of("Import source vertices "+prepared.request().name()),()->assemble(current.get(),prepared));}
    /**
     * Throws before any change if any of the three rotation IDs already exists. Each mesh gets its
     * own patch part under the new root part, its neutral rank and culling, and its plan image.
     * The first mesh using an image index registers it, and later meshes bind that model image
     * again through registeredImages.
     */
    static Created assemble(CubismModel model,Prepared p){var request=p.request();var axes=List.of(request.yaw(),request.pitch(),request.roll().orElseThrow());if(model.parameters().all().stream().anyMatch(parameter->axes.contains(parameter.id())))throw new IllegalArgumentException("import parameter ID already exists");var part=model.parts().create(request.name(),null,-1);var ids=new java.util.ArrayList<ArtMeshId>();var images=new java.util.ArrayList<ModelImageBinding>();var patchParts=new java.util.ArrayList<PartId>();var registeredImages=new java.util.HashMap<Integer,ModelImageBinding>();int neutral=KEYS.indexOf(0f)*KEYS.size()+KEYS.indexOf(0f);for(int i=0;i<p.geometry().meshes().size();i++){var patchPart=model.parts().create(request.surfaceName(i),part,-1);patchParts.add(patchPart.id());var source=p.images().inputs.get(i);var mesh=model.drawables().createWithSourceGeometry(request.vertexMeshName(i),patchPart,-1,source.imageGeometry(),source.defaultLocal());mesh.setCulling(true);mesh.setDrawOrder(p.orders().get(neutral).get(i));ids.add(mesh.id());int imageIndex=p.images().meshImages.get(i);var registered=registeredImages.get(imageIndex);var binding=registered==null?model.textures().registerImageAndBind(p.images().newGrant(imageIndex),mesh.id()):model.textures().bindModelImage(registered.modelImageId(),mesh.id());if(registered==null)registeredImages.put(imageIndex,binding);images.add(binding);
            // These are written again after the texture call. The neutral rank set here must match
            // the order expected later for the 0,0 cell.
            mesh.setDrawOrder(p.orders().get(neutral).get(i));
            mesh.setCulling(true);
            // Texture binding must leave the mesh's UVs and topology exactly as the image plan
            // built them.
            if(!mesh.authoringSnapshot().sourceGeometry().equals(source.imageGeometry()))throw new IllegalStateException("source image registration changed source UV/topology");}
        // ox, oy is the pivot's canvas position with y flipped, and every form is written relative
        // to it. After parenting to the roll deformer, the single form must match the plan's
        // default positions within 0.001 px, measured as Euclidean distance. Nine keys per axis
        // must yield 81 cells and forms. Each cell gets the source projected at its pose plus its
        // rank, except 0,0, which keeps its current positions unedited. The expected bank is
        // compared with readback, then again after placement wrapping and after interpolation is
        // set.
        var roll=SurfaceRotationAuthoring.create(model,part,request);float ox=(float)(request.camera().centerX()+request.camera().scale()*request.camera().pivot().x());float oy=(float)(request.camera().centerY()-request.camera().scale()*request.camera().pivot().y());model.parameters().createMany(List.of(new ParameterDefinition(request.yaw(),request.rotationName("Y"),-180,0,180,ParameterType.NORMAL,false),new ParameterDefinition(request.pitch(),request.rotationName("X"),-180,0,180,ParameterType.NORMAL,false)));var banks=new java.util.ArrayList<ArtMeshAuthoringSnapshot>();for(int i=0;i<ids.size();i++){var mesh=model.drawables().find(ids.get(i));var source=p.geometry().meshes().get(i);var image=p.images().inputs.get(i);var before=mesh.authoringSnapshot();mesh.setTargetDeformer(Optional.of(roll.id()));var parented=mesh.authoringSnapshot();if(!mesh.parentPartId().equals(Optional.of(patchParts.get(i))))throw new IllegalStateException("Roll parenting changed local patch refresh scope");if(!before.sourceGeometry().equals(parented.sourceGeometry())||parented.forms().size()!=1)throw new IllegalStateException("Roll parenting changed source UV/topology");var defaultLocal=local(image.defaultLocal(),ox,oy);checkPositions(defaultLocal,parented.forms().get(0).positions(),1e-3);for(var axis:List.of(request.yaw(),request.pitch())){var points=new java.util.ArrayList<ParameterBindingPoint>();for(int k=0;k<KEYS.size();k++)points.add(new ParameterBindingPoint(new ParameterBindingPointId("VERTEX_"+i+"_"+axis.value()+"_"+k),KEYS.get(k)));model.parameterBindings(axis).bind(ParameterBindingTarget.artMesh(mesh.id()),points);}var bound=mesh.authoringSnapshot();if(bound.forms().size()!=KEYS.size()*KEYS.size()||bound.cells().size()!=KEYS.size()*KEYS.size()||bound.axes().size()!=2)throw new IllegalStateException("complete direct source form grid required");var yaw=bound.axes().stream().filter(a->a.parameterId().equals(request.yaw())).findFirst().orElseThrow();var pitch=bound.axes().stream().filter(a->a.parameterId().equals(request.pitch())).findFirst().orElseThrow();var edits=new java.util.ArrayList<ArtMeshKeyformPositions>();var orderEdits=new java.util.ArrayList<ArtMeshKeyformDrawOrder>();var desired=new java.util.HashMap<String,List<Point2>>();var desiredOrder=new java.util.HashMap<String,Integer>();for(var cell:bound.cells()){float y=cell.coordinates().stream().filter(c->c.parameterGuid().equals(yaw.parameterGuid())).findFirst().orElseThrow().value(),x=cell.coordinates().stream().filter(c->c.parameterGuid().equals(pitch.parameterGuid())).findFirst().orElseThrow().value();var positions=local(SurfaceProjection.project(source.positions(),request.camera(),new SurfaceProjection.Pose(y,x)).positions(),ox,oy);int order=p.orders().get(KEYS.indexOf(y)*KEYS.size()+KEYS.indexOf(x)).get(i);if(y==0&&x==0)positions=bound.forms().stream().filter(f->f.formGuid().equals(cell.formGuid())).findFirst().orElseThrow().positions();else{edits.add(new ArtMeshKeyformPositions(cell.coordinates(),cell.formGuid(),positions));orderEdits.add(new ArtMeshKeyformDrawOrder(cell.coordinates(),cell.formGuid(),order));}if(desired.put(cell.formGuid(),positions)!=null)throw new IllegalStateException("shared direct form");desiredOrder.put(cell.formGuid(),order);}mesh.setOrdinaryKeyformPositions(bound,edits);var positioned=mesh.authoringSnapshot();mesh.setOrdinaryKeyformDrawOrders(positioned,orderEdits);var expected=new ArtMeshAuthoringSnapshot(bound.artMeshId(),bound.sourceGuid(),bound.sourceGeometry(),bound.axes(),bound.cells(),bound.forms().stream().map(f->new ArtMeshAuthoringSnapshot.Form(f.formGuid(),desired.get(f.formGuid()),desiredOrder.get(f.formGuid()))).toList(),bound.morphKeys());if(!expected.equals(mesh.authoringSnapshot()))throw new IllegalStateException("direct source form readback changed");var texture=model.textures().textureInput(mesh.id()).orElseThrow();if(!texture.modelImageId().equals(Optional.of(images.get(i).modelImageId())))throw new IllegalStateException("direct source texture changed");banks.add(expected);}SurfacePlacementAuthoring.wrap(model,part,request,roll);for(int i=0;i<ids.size();i++)if(!banks.get(i).equals(model.drawables().find(ids.get(i)).authoringSnapshot()))throw new IllegalStateException("placement changed direct source banks");for(int i=0;i<ids.size();i++){var mesh=model.drawables().find(ids.get(i));var density=p.sampling().get(i);model.parameterBindings(request.yaw()).setInterpolation(ParameterBindingTarget.artMesh(mesh.id()),density.yaw());model.parameterBindings(request.pitch()).setInterpolation(ParameterBindingTarget.artMesh(mesh.id()),density.pitch());if(!banks.get(i).equals(mesh.authoringSnapshot()))throw new IllegalStateException("interpolation changed source banks");if(!mesh.parentPartId().equals(Optional.of(patchParts.get(i))))throw new IllegalStateException("interpolation changed local patch refresh scope");}return new Created(part.id(),roll.id(),ids,images,banks);}private static List<Point2> local(List<Point2> world,float x,float y){return world.stream().map(v->new Point2(v.x()-x,v.y()-y)).toList();}private static void checkPositions(List<Point2> a,List<Point2> b,double tolerance){if(a.size()!=b.size())throw new IllegalStateException("direct vertex count changed");for(int i=0;i<a.size();i++)if(Math.hypot(a.get(i).x()-b.get(i).x(),a.get(i).y()-b.get(i).y())>tolerance)throw new IllegalStateException("direct parent pixel drift exceeds budget");}
}
